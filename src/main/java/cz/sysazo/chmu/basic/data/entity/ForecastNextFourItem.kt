/*
 * One entry of that list: date must be present, while weatherIcon and temperature become null when
 * the JSON omits them.
 */
package cz.sysazo.chmu.basic.data.entity

import com.squareup.moshi.Json
import java.util.Date

data class ForecastNextFourItem(

        @Json(name = "datum")
        @JvmField
        val date: Date,

        @Json(name = "ikonaPocasi")
        @JvmField
        val weatherIcon: Int? = null,

        @Json(name = "teplota")
        @JvmField
        val temperature: Int? = null

)
