/*
 * Holds the string under JSON key lokality, nested in UrlLists.lists.
 */
package cz.sysazo.chmu.basic.data.entity

import com.squareup.moshi.Json

data class UrlListsData(
		@JvmField @Json(name = "lokality") val locality: String? = null
)
