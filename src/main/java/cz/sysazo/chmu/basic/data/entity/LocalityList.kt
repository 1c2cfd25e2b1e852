/*
 * Wraps the JSON array under key lokality so Moshi can decode the locality list.
 */
package cz.sysazo.chmu.basic.data.entity

import com.squareup.moshi.Json

data class LocalityList(
		@JvmField @Json(name = "lokality") val list: List<LocalityItem>? = null
)
