package cz.sysazo.chmu.basic.data.entity

import g.c.a.k_2

/**
 * Either field may be null, so check lists before reading locality.
 */
data class UrlLists(
		@k_2(name = "verze") val version: String? = null,
		@k_2(name = "ciselniky") val lists: UrlListsData? = null
)
