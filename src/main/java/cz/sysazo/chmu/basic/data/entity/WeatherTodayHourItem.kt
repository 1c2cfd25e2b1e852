/*
 * One forecast entry decoded from JSON. Only time has neither a default nor a nullable type; every
 * other value is optional and defaults to null.
 */
package cz.sysazo.chmu.basic.data.entity

import com.squareup.moshi.Json
import java.util.Date

data class WeatherTodayHourItem(
		@JvmField @Json(name = "cas") val time: Date,
		@JvmField @Json(name = "teplota") val temperature: Int? = null,
		@JvmField @Json(name = "srazky") val falls: Float? = null,
		@JvmField @Json(name = "oblacnost") val cloudiness: Int? = null,
		@JvmField @Json(name = "rychlostVetru") val windSpeed: Int? = null,
		@JvmField @Json(name = "ikonaPocasi") val weatherIcon: Int? = null,
		@JvmField @Json(name = "ikonaVitr") val windIcon: WindIcon? = null
)
