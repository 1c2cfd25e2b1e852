package app.forecast.view;

import b.w.b.a;
import b.w.c.l_2;

/**
 * One shared instance. e() always returns the same fixed text.
 */
public final class RebindTag extends l_2<Object> implements a<Object> {
    public static final RebindTag INSTANCE = new RebindTag();

    @Override
    public final Object e() {
        return "ForecastWeekPageFragment.rebindData";
    }

    public RebindTag() {
        super(0);
    }
}
