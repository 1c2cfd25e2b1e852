/*
 * Holds one locality decoded by Moshi from the JSON keys named in the annotations, and makes it
 * Parcelable so it can be passed between Android components. writeToParcel and
 * CREATOR.createFromParcel must handle the ten fields in the same order. Nullable Int and enum
 * fields carry a leading 0/1 presence flag. Strings are written directly, since Parcel stores null
 * strings itself.
 */
package cz.sysazo.chmu.basic.data.entity

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import cz.sysazo.chmu.common.LocalityType
import com.squareup.moshi.Json

@SuppressLint("ParcelCreator")
data class LocalityItem(
		@JvmField @Json(name = "id") var id: Int? = null,
		@JvmField @Json(name = "typ") var type: LocalityType? = null,
		@JvmField @Json(name = "lokalita") var name: String? = null,
		@JvmField
		var nameNorm: String? = null,
		@JvmField @Json(name = "radek") var rowIndex: Int? = null,
		@JvmField @Json(name = "sloupec") var colIndex: Int? = null,
		@JvmField @Json(name = "kodCsu") var csuCode: Int? = null,
		@JvmField @Json(name = "obec") var village: String? = null,
		@JvmField
		var villageNorm: String? = null,
		@JvmField @Json(name = "okres") var district: String? = null
) : Parcelable {

	companion object {
		/**
		 * Sentinel id checked by isCurrentLocality, which marks an item with id -97 apart from
		 * ordinary listed localities.
		 */
		const val CURRENT_LOCALITY_ID = -97

		@JvmField
		val CREATOR = object : Parcelable.Creator<LocalityItem> {
			// Reads in exactly the order writeToParcel writes. For a flagged field, a 0 gives
			// null; otherwise the next int is the value, so ints 1, 5 give id 5. The type is
			// rebuilt with valueOf, which throws on a name not in LocalityType.
			override fun createFromParcel(parcel: Parcel) = LocalityItem(
					if (parcel.readInt() == 0) null else parcel.readInt(),
					if (parcel.readInt() == 0) null else LocalityType.valueOf(parcel.readString()!!),
					parcel.readString(),
					parcel.readString(),
					if (parcel.readInt() == 0) null else parcel.readInt(),
					if (parcel.readInt() == 0) null else parcel.readInt(),
					if (parcel.readInt() == 0) null else parcel.readInt(),
					parcel.readString(),
					parcel.readString(),
					parcel.readString()
			)

			override fun newArray(size: Int) = arrayOfNulls<LocalityItem>(size)
		}
	}

	val isCurrentLocality: Boolean
		get() = id == CURRENT_LOCALITY_ID

	override fun describeContents() = 0

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		// Nullable values are written with a presence flag before the value
		val id = id
		val type = type
		val rowIndex = rowIndex
		val colIndex = colIndex
		val csuCode = csuCode
		with(parcel) {
			if (id == null) writeInt(0) else {
				writeInt(1)
				writeInt(id)
			}
			if (type == null) writeInt(0) else {
				writeInt(1)
				writeString(type.name)
			}
			writeString(name)
			writeString(nameNorm)
			if (rowIndex == null) writeInt(0) else {
				writeInt(1)
				writeInt(rowIndex)
			}
			if (colIndex == null) writeInt(0) else {
				writeInt(1)
				writeInt(colIndex)
			}
			if (csuCode == null) writeInt(0) else {
				writeInt(1)
				writeInt(csuCode)
			}
			writeString(village)
			writeString(villageNorm)
			writeString(district)
		}
	}
}
