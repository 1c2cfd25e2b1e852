package cz.sysazo.chmu.common

/**
 * Kind of a locality in the locality list; [id] is the 1-based number the list and the database
 * use for it.
 */
enum class LocalityType(@JvmField val id: Int) {
	/** A municipality. */
	OBEC(1),
	/** A part of a municipality, shown with its village. */
	CAST_OBCE(2);

	/** The value stored in the `type` column. */
	@JvmField
	val storedValue: Int? = id
}
