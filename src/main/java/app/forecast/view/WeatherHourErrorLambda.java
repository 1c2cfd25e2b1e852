package app.forecast.view;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import cz.sysazo.chmu.basic.data.entity.WeatherTodayHourItem;

/**
 * Builds a log message lazily. For example, icon 5 with false yields "ERROR ICON: 5, false".
 */
public final class WeatherHourErrorLambda extends Lambda<Object> implements Function0<Object> {
    public final WeatherTodayHourItem weatherItem;
    public final boolean showWeatherIcon;

    public WeatherHourErrorLambda(WeatherTodayHourItem weatherItem2, boolean showWeatherIcon2) {
        super(0);
        this.weatherItem = weatherItem2;
        this.showWeatherIcon = showWeatherIcon2;
    }

    @Override public final Object invoke() {
        StringBuilder sb = new StringBuilder();
        sb.append("ERROR ICON: ");
        sb.append(this.weatherItem.weatherIcon);
        sb.append(", ");
        sb.append(this.showWeatherIcon);
        return sb.toString();
    }
}
