package cz.sysazo.chmu.basic.data.entity

import g.c.a.k_2

/**
 * Both a null list and an empty list are possible; callers must handle each.
 */
data class LocalityList(
		@k_2(name = "lokality") val list: List<LocalityItem>? = null
)
