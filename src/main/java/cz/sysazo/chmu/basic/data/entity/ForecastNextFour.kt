package cz.sysazo.chmu.basic.data.entity

import com.squareup.moshi.Json
import java.util.Date

/**
 * Same shape as ForecastFirstTwo, but the list holds ForecastNextFourItem entries.
 */
data class ForecastNextFour(

        @Json(name = "publikovano")
        val published: Date? = null,

        @Json(name = "denniPredpoved")
        val dayForecast: List<ForecastNextFourItem>? = null

)
