/*
 * An immutable value holding what a forecast widget shows for one locality. It carries three
 * temperature values, an icon value, night and dark-theme flags, and a warning value. equals,
 * hashCode and toString each cover all eight fields in declaration order. copy builds a changed
 * instance, where a bit mask picks which fields keep the source's values.
 */
package app.widget;

import cz.sysazo.chmu.basic.data.entity.LocalityItem;

import kotlin.jvm.internal.Intrinsics;

public final class ForecastWidgetItem {
    /**
     * This is the only reference field. Both the constructor and copy reject null for it.
     */
    public final LocalityItem localityItem;
    public final int temperatureNow;
    public final int temperatureFirst;
    public final int temperatureSecond;
    public final int weatherIcon;
    public final boolean isNight;
    public final boolean darkTheme;
    public final int warning;


    public ForecastWidgetItem(LocalityItem localityItem, int temperatureNow, int temperatureFirst, int temperatureSecond, int weatherIcon, boolean isNight, boolean darkTheme, int warning) {
        // Throws at construction if localityItem is null, so later methods can dereference it
        // without a check.
        Intrinsics.checkNotNullParameter(localityItem, "localityItem");
        this.localityItem = localityItem;
        this.temperatureNow = temperatureNow;
        this.temperatureFirst = temperatureFirst;
        this.temperatureSecond = temperatureSecond;
        this.weatherIcon = weatherIcon;
        this.isNight = isNight;
        this.darkTheme = darkTheme;
        this.warning = warning;
    }

    // Each set bit of mask takes the matching value from the given item instead of the argument.
    public static ForecastWidgetItem copy(ForecastWidgetItem forecastWidgetItem, LocalityItem localityItem, int temperatureNow, int temperatureFirst, int temperatureSecond, int weatherIcon, boolean isNight, boolean darkTheme, int warning, int mask) {
        // Bits 1 through 128 map to the eight fields in declaration order. For example, mask 3
        // keeps the source's localityItem and temperatureNow and takes every other field from the
        // arguments. Mask 255 yields a copy equal to the source.
        if ((mask & 1) != 0) {
            localityItem = forecastWidgetItem.localityItem;
        }
        // This check runs after the mask is applied, so a null argument is accepted when bit 1
        // supplies the source's item.
        Intrinsics.checkNotNullParameter(localityItem, "localityItem");
        return new ForecastWidgetItem(localityItem, (mask & 2) != 0 ? forecastWidgetItem.temperatureNow : temperatureNow, (mask & 4) != 0 ? forecastWidgetItem.temperatureFirst : temperatureFirst, (mask & 8) != 0 ? forecastWidgetItem.temperatureSecond : temperatureSecond, (mask & 16) != 0 ? forecastWidgetItem.weatherIcon : weatherIcon, (mask & 32) != 0 ? forecastWidgetItem.isNight : isNight, (mask & 64) != 0 ? forecastWidgetItem.darkTheme : darkTheme, (mask & 128) != 0 ? forecastWidgetItem.warning : warning);
    }


    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ForecastWidgetItem)) {
            return false;
        }
        ForecastWidgetItem forecastWidgetItem = (ForecastWidgetItem) other;
        // areEqual is null-safe and otherwise defers to LocalityItem.equals.
        if (!Intrinsics.areEqual(this.localityItem, forecastWidgetItem.localityItem)) {
            return false;
        }
        if (this.temperatureNow != forecastWidgetItem.temperatureNow) {
            return false;
        }
        if (this.temperatureFirst != forecastWidgetItem.temperatureFirst) {
            return false;
        }
        if (this.temperatureSecond != forecastWidgetItem.temperatureSecond) {
            return false;
        }
        if (this.weatherIcon != forecastWidgetItem.weatherIcon) {
            return false;
        }
        if (this.isNight != forecastWidgetItem.isNight) {
            return false;
        }
        if (this.darkTheme != forecastWidgetItem.darkTheme) {
            return false;
        }
        return this.warning == forecastWidgetItem.warning;
    }


    @Override
    public int hashCode() {
        // Folds the fields with multiplier 31 in declaration order. Int overflow simply wraps,
        // which does no harm to a hash.
        int result = ((((this.localityItem.hashCode() * 31 + this.temperatureNow) * 31 + this.temperatureFirst) * 31 + this.temperatureSecond) * 31 + this.weatherIcon) * 31;
        // Each boolean contributes 1 or 0. For example, isNight true adds 1 before the next
        // multiplication by 31.
        int night = this.isNight ? 1 : 0;
        int withNight = (result + night) * 31;
        int dark = this.darkTheme ? 1 : 0;
        return ((withNight + dark) * 31) + this.warning;
    }


    @Override
    public String toString() {
        // Output looks like ForecastWidgetItem(localityItem=..., temperatureNow=..., ...,
        // warning=...), with the fields in declaration order.
        StringBuilder sb = new StringBuilder();
        sb.append("ForecastWidgetItem(localityItem=");
        sb.append(this.localityItem);
        sb.append(", temperatureNow=");
        sb.append(this.temperatureNow);
        sb.append(", temperatureFirst=");
        sb.append(this.temperatureFirst);
        sb.append(", temperatureSecond=");
        sb.append(this.temperatureSecond);
        sb.append(", weatherIcon=");
        sb.append(this.weatherIcon);
        sb.append(", isNight=");
        sb.append(this.isNight);
        sb.append(", darkTheme=");
        sb.append(this.darkTheme);
        sb.append(", warning=");
        sb.append(this.warning);
        sb.append(')');
        return sb.toString();
    }

}
