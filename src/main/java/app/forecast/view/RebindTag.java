package app.forecast.view;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * One shared instance. invoke() always returns the same fixed text.
 */
public final class RebindTag extends Lambda<Object> implements Function0<Object> {
    public static final RebindTag INSTANCE = new RebindTag();

    @Override
    public final Object invoke() {
        return "ForecastWeekPageFragment.rebindData";
    }

    public RebindTag() {
        super(0);
    }
}
