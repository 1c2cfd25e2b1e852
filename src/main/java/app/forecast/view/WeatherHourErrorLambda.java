/*
 * Captures an hourly weather item and a night flag in a zero-argument function. The error text is
 * assembled only when invoke is called, so a caller that never evaluates it pays nothing for the
 * string building.
 */
package app.forecast.view;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import cz.sysazo.chmu.basic.data.entity.WeatherTodayHourItem;

/**
 * Builds a log message lazily. For example, icon 5 by day yields "ERROR ICON: 5, false".
 */
public final class WeatherHourErrorLambda extends Lambda<Object> implements Function0<Object> {
    public final WeatherTodayHourItem weatherItem;
    public final boolean isNight;

    public WeatherHourErrorLambda(WeatherTodayHourItem weatherItem, boolean isNight) {
        // The arity passed to Lambda is 0, which matches the Function0 interface.
        super(0);
        this.weatherItem = weatherItem;
        this.isNight = isNight;
    }

    @Override public final Object invoke() {
        StringBuilder sb = new StringBuilder();
        sb.append("ERROR ICON: ");
        // The item is read at call time, not at construction, so later changes to its icon show in
        // the message.
        sb.append(this.weatherItem.weatherIcon);
        sb.append(", ");
        sb.append(this.isNight);
        return sb.toString();
    }
}
