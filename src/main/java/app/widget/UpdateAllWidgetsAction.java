/*
 * Wraps the fixed string "updateAllWidgets" in a Kotlin no-argument function object, shared
 * through one static instance.
 */
package app.widget;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class UpdateAllWidgetsAction extends Lambda<Object> implements Function0<Object> {
    /**
     * Shared instance; invoke() always returns the same fixed string.
     */
    public static final UpdateAllWidgetsAction INSTANCE = new UpdateAllWidgetsAction();

    public UpdateAllWidgetsAction() {
        // Arity zero matches Function0's no-argument invoke.
        super(0);
    }

    @Override
    public final Object invoke() {
        return "updateAllWidgets";
    }
}
