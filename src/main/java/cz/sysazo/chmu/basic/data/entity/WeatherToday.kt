package cz.sysazo.chmu.basic.data.entity

import g.c.a.k_2
import java.util.Date

/**
 * Summary and hourly forecasts share WeatherTodayHourItem; either list may be null.
 */
data class WeatherToday(
		@k_2(name = "publikovano") val published: Date? = null,
		@k_2(name = "souhrnnaPredpoved") val summaryForecast: List<WeatherTodayHourItem>? = null,
		@k_2(name = "hodinovaPredpoved") val hourForecast: List<WeatherTodayHourItem>? = null
)
