package cz.sysazo.chmu.basic.data.entity

import g.c.a.k_2

/**
 * Both fields are nullable, so a parsed entry may lack either.
 */
data class OrpWarning(
		@k_2(name = "orp_id") val csuCode: Int? = null,
		@k_2(name = "vystraha") val warning: Int? = null
)
