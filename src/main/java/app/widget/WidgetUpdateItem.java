/*
 * Pairs a WeatherToday with an OrpWarning as one immutable value, and the constructor requires
 * both to be non-null. equals, hashCode and toString combine both fields. Two items are therefore
 * equal only when both parts are equal by their own equals.
 */
package app.widget;

import cz.sysazo.chmu.basic.data.entity.OrpWarning;
import cz.sysazo.chmu.basic.data.entity.WeatherToday;

import kotlin.jvm.internal.Intrinsics;

public final class WidgetUpdateItem {
    public final WeatherToday weatherToday;
    public final OrpWarning warning;


    public WidgetUpdateItem(WeatherToday weatherToday, OrpWarning warning) {
        Intrinsics.checkNotNullParameter(weatherToday, "weatherToday");
        Intrinsics.checkNotNullParameter(warning, "warning");
        this.weatherToday = weatherToday;
        this.warning = warning;
    }


    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof WidgetUpdateItem)) {
            return false;
        }
        WidgetUpdateItem widgetUpdateItem = (WidgetUpdateItem) other;
        if (!Intrinsics.areEqual(this.weatherToday, widgetUpdateItem.weatherToday)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.warning, widgetUpdateItem.warning)) {
            return false;
        }
        return true;
    }


    @Override
    public int hashCode() {
        // Neither field can be null, so no null check is needed here. For example, a weather hash
        // of 2 and a warning hash of 5 give 2 * 31 + 5 = 67.
        return (this.weatherToday.hashCode() * 31) + this.warning.hashCode();
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("WidgetUpdateItem(weatherToday=");
        sb.append(this.weatherToday);
        sb.append(", warning=");
        sb.append(this.warning);
        sb.append(')');
        return sb.toString();
    }

}
