/*
 * Moshi-mapped forecast response: publication time plus daily items, both null when missing from
 * the JSON.
 */
package cz.sysazo.chmu.basic.data.entity

import com.squareup.moshi.Json
import java.util.Date

data class ForecastFirstTwo(

        @Json(name = "publikovano")
        @JvmField
        val published: Date? = null,

        @Json(name = "denniPredpoved")
        @JvmField
        val dayForecast: List<ForecastFirstTwoItem>? = null

)
