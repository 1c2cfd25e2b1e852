/*
 * Wraps a fixed notice that notifications are disabled in a Kotlin no-argument function object, so
 * callers can pass it wherever a Function0 is expected.
 */
package app.location;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class NotificationsDisabledAction extends Lambda<Object> implements Function0<Object> {
    /**
     * Shared instance; invoke() always returns the same fixed message.
     */
    public static final NotificationsDisabledAction INSTANCE = new NotificationsDisabledAction();

    public NotificationsDisabledAction() {
        // Arity zero matches Function0, which takes no arguments.
        super(0);
    }

    @Override
    public final Object invoke() {
        return "Notifications are disabled.";
    }
}
