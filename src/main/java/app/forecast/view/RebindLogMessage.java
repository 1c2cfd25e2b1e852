/*
 * Supplies the fixed debug text logged when the today page re-binds its last weather value; the
 * logger calls invoke on the single shared instance to get the text.
 */
package app.forecast.view;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class RebindLogMessage extends Lambda<Object> implements Function0<Object> {
    public static final RebindLogMessage INSTANCE = new RebindLogMessage();

    public RebindLogMessage() {
        super(0);
    }

    @Override
    public final Object invoke() {
        return "TodayPageFragment.rebindData - any hour";
    }
}
