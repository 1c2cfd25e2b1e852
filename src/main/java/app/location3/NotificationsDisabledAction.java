package app.location3;

import b.w.b.a;
import b.w.c.l_2;

public final class NotificationsDisabledAction extends l_2<Object> implements a<Object> {
    /**
     * Shared instance; e() always returns the same fixed message.
     */
    public static final NotificationsDisabledAction INSTANCE = new NotificationsDisabledAction();

    public NotificationsDisabledAction() {
        super(0);
    }

    @Override
    public final Object e() {
        return "Notifications are disabled.";
    }
}
