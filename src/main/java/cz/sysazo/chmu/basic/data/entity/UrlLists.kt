/*
 * Holds a version string and the nested UrlListsData decoded from JSON.
 */
package cz.sysazo.chmu.basic.data.entity

import com.squareup.moshi.Json

data class UrlLists(
		@JvmField @Json(name = "verze") val version: String? = null,
		@JvmField @Json(name = "ciselniky") val lists: UrlListsData? = null
)
