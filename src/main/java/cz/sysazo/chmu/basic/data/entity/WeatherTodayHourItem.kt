package cz.sysazo.chmu.basic.data.entity

import g.c.a.k_2
import java.util.Date

/**
 * Only time is required and non-null; every other field may be null.
 */
data class WeatherTodayHourItem(
		@k_2(name = "cas") val time: Date,
		@k_2(name = "teplota") val temperature: Int? = null,
		@k_2(name = "srazky") val falls: Float? = null,
		@k_2(name = "oblacnost") val cloudiness: Int? = null,
		@k_2(name = "rychlostVetru") val windSpeed: Int? = null,
		@k_2(name = "ikonaPocasi") val weatherIcon: Int? = null,
		@k_2(name = "ikonaVitr") val windIcon: WindIcon? = null
)
