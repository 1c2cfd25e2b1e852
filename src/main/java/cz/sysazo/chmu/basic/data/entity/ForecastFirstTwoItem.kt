/*
 * Holds one day's values, parsed by Moshi from the daily forecast list. Only time has no default,
 * so every item must carry it. temperatureDay, temperatureNight, falls, windSpeed and the icon
 * fields fall back to null when the JSON leaves them out.
 */
package cz.sysazo.chmu.basic.data.entity

import com.squareup.moshi.Json
import java.util.Date

data class ForecastFirstTwoItem(

        @Json(name = "cas")
        @JvmField
        val time: Date,

        @Json(name = "teplotaDen")
        @JvmField
        val temperatureDay: Int? = null,

        @Json(name = "teplotaNoc")
        @JvmField
        val temperatureNight: Int? = null,

        @Json(name = "srazky")
        @JvmField
        val falls: Float? = null,

        @Json(name = "rychlostVetru")
        @JvmField
        val windSpeed: Int? = null,

        @Json(name = "ikonaPocasiDen")
        @JvmField
        val weatherIconDay: Int? = null,

        @Json(name = "ikonaPocasiNoc")
        @JvmField
        val weatherIconNight: Int? = null,

        @Json(name = "ikonaVitr")
        @JvmField
        val windIcon: WindIcon? = null
)
