package app.widget2;

import b.w.b.a;
import b.w.c.l_2;

public final class UpdateAllWidgetsAction extends l_2<Object> implements a<Object> {
    /**
     * Shared instance; e() always returns the same fixed string.
     */
    public static final UpdateAllWidgetsAction INSTANCE = new UpdateAllWidgetsAction();

    public UpdateAllWidgetsAction() {
        super(0);
    }

    @Override
    public final Object e() {
        return "updateAllWidgets";
    }
}
