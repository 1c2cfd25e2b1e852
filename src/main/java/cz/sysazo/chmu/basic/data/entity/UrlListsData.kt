package cz.sysazo.chmu.basic.data.entity

import g.c.a.k_2

/**
 * locality is a plain string, not a parsed LocalityList, and may be null.
 */
data class UrlListsData(
		@k_2(name = "lokality") val locality: String? = null
)
