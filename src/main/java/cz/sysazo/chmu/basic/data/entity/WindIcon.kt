/*
 * Sixteen constants for WeatherTodayHourItem.windIcon, decoded by Moshi from JSON strings equal to
 * a constant name.
 */
package cz.sysazo.chmu.basic.data.entity

enum class WindIcon {
	S, SSV, SV, VSV, V, VJV, JV, JJV, J, JJZ, JZ, ZJZ, Z, ZSZ, SZ, SSZ;
}
