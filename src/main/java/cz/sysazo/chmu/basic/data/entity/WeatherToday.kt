/*
 * Holds a publication Date and two WeatherTodayHourItem lists, summary and hourly. Moshi has no
 * built-in Date adapter, so one must be registered for decoding.
 */
package cz.sysazo.chmu.basic.data.entity

import com.squareup.moshi.Json
import java.util.Date

data class WeatherToday(
		@JvmField @Json(name = "publikovano") val published: Date? = null,
		@JvmField @Json(name = "souhrnnaPredpoved") val summaryForecast: List<WeatherTodayHourItem>? = null,
		@JvmField @Json(name = "hodinovaPredpoved") val hourForecast: List<WeatherTodayHourItem>? = null
)
