package cz.sysazo.chmu.basic.data.entity

import com.squareup.moshi.Json
import java.util.Date

/**
 * Only time is non-null with no default; every other field becomes null when missing from the
 * JSON.
 */
data class ForecastFirstTwoItem(

        @Json(name = "cas")
        val time: Date,

        @Json(name = "teplotaDen")
        val temperatureDay: Int? = null,

        @Json(name = "teplotaNoc")
        val temperatureNight: Int? = null,

        @Json(name = "srazky")
        val falls: Float? = null,

        @Json(name = "rychlostVetru")
        val windSpeed: Int? = null,

        @Json(name = "ikonaPocasiDen")
        val weatherIconDay: Int? = null,

        @Json(name = "ikonaPocasiNoc")
        val weatherIconNight: Int? = null,

        @Json(name = "ikonaVitr")
        val windIcon: WindIcon? = null
)
