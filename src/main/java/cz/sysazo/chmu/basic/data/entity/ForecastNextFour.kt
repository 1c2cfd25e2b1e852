/*
 * Moshi-mapped response with a publication time and a list of ForecastNextFourItem entries, each
 * null when missing.
 */
package cz.sysazo.chmu.basic.data.entity

import com.squareup.moshi.Json
import java.util.Date

data class ForecastNextFour(

        @Json(name = "publikovano")
        @JvmField
        val published: Date? = null,

        @Json(name = "denniPredpoved")
        @JvmField
        val dayForecast: List<ForecastNextFourItem>? = null

)
