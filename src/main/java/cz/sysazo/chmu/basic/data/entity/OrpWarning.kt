/*
 * Maps JSON orp_id to csuCode, named like LocalityItem.csuCode, alongside an integer warning
 * value.
 */
package cz.sysazo.chmu.basic.data.entity

import com.squareup.moshi.Json

data class OrpWarning(
		@JvmField @Json(name = "orp_id") val csuCode: Int? = null,
		@JvmField @Json(name = "vystraha") val warning: Int? = null
)
