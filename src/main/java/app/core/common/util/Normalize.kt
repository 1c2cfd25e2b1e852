/*
 * NFD splits accented letters into a base letter and combining marks, which the regex deletes;
 * null stays null.
 */
@file:JvmName("Normalize")

package app.core.common.util

import java.text.Normalizer

private val accents = Regex("\\p{Mn}+")

/**
 * Removes the accents, so "Černá Hora" becomes "Cerna Hora"; the search compares names in this
 * form.
 */
fun String?.normalize(): String? =
	this?.let { Normalizer.normalize(it, Normalizer.Form.NFD).replace(accents, "") }

