package app.widget

import cz.sysazo.chmu.basic.data.entity.LocalityItem

/**
 * Kotlin callers' copy of a [ForecastWidgetItem]: the values named at the call replace the item's,
 * every other one is kept (what the item's static `copy` does with its field mask).
 */
fun ForecastWidgetItem.copy(
    localityItem: LocalityItem = this.localityItem,
    temperatureNow: Int = this.temperatureNow,
    temperatureFirst: Int = this.temperatureFirst,
    temperatureSecond: Int = this.temperatureSecond,
    weatherIcon: Int = this.weatherIcon,
    isNight: Boolean = this.isNight,
    darkTheme: Boolean = this.darkTheme,
    warning: Int = this.warning
): ForecastWidgetItem = ForecastWidgetItem(
    localityItem, temperatureNow, temperatureFirst, temperatureSecond, weatherIcon, isNight, darkTheme, warning
)
