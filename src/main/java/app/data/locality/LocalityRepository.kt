/*
 * Keeps the list of selected localities and answers locality lookups from the app database.
 * Selected ids live as a JSON array in preferences: saveSelectionIds writes the array and
 * loadSelectedSynchronously reads it back. loadSelectedSynchronously then fetches matching rows
 * through the Room DAO's database on the IO dispatcher and orders them to match the saved ids.
 * Area lookups and list saving hand their work to separate suspend helpers run on the IO
 * dispatcher.
 */
package app.data.locality

import android.content.Context
import android.database.Cursor
import androidx.room.RoomSQLiteQuery
import androidx.room.util.CursorUtil
import androidx.room.util.DBUtil
import androidx.room.util.StringUtil
import app.data.prefs.LocalityPrefs
import app.data.locality.dao.LocalityDaoImpl
import cz.sysazo.chmu.basic.data.entity.LocalityItem
import cz.sysazo.chmu.basic.data.source.local.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.util.Collections
import java.util.concurrent.Executor

class LocalityRepository(@JvmField val appContext: Context, @JvmField val executor: Executor){

    /**
     * The application context under the name the search view model reads.
     */
    @JvmField
    val context: Context = appContext

    /**
     * Preference wrapper whose prefs hold the `locality_selected` key shared by saveSelectionIds
     * and loadSelectedSynchronously.
     */
    private val selectionPrefs : LocalityPrefs = LocalityPrefs(appContext)

    /**
     * Returns null when every pass finds nothing.
     */
    suspend fun loadFirstByAreaIndex(rowIndex: Int, colIndex: Int): LocalityItem? {
        // widen the searched square around the given indexes by one step until a locality is found, at most 5 steps
        var baseAreaSize = 0
        var foundLocality : LocalityItem? = null
        // baseAreaSize runs from 0 to 5, so at most six queries are made; for row 10, column 20,
        // pass 0 searches only 10..10 by 20..20, and pass 2 searches rows 8..12 by columns 18..22.
        while(foundLocality == null && baseAreaSize <= 5){
            val minRowIndex = rowIndex - baseAreaSize
            val maxRowIndex = rowIndex + baseAreaSize
            val minColIndex = colIndex - baseAreaSize
            val maxColIndex = colIndex + baseAreaSize
            // Each pass switches to the IO dispatcher separately, and the loop stops at the first
            // non-null result.
            foundLocality = withContext(Dispatchers.IO) { LoadFirstByAreaIndexRange(this@LocalityRepository, minRowIndex, maxRowIndex, minColIndex, maxColIndex, null).invokeSuspend(Unit) as LocalityItem? }
            baseAreaSize++
        }
        return foundLocality
    }

    suspend fun loadSelectedSynchronously(): List<LocalityItem>? {
        // Returns null, without reading preferences, when there is no database instance or DAO.
        val localityDao = getLocalityDao() ?: return null

        val selectedLocalityIds = arrayListOf<Int>()
        // A missing key falls back to an empty array; a stored value that is not a JSON array of
        // integers makes JSONArray or getInt throw.
        val ids = JSONArray(selectionPrefs.prefs.getString("locality_selected", "[]"))
        for (i in 0 until ids.length()) {
            selectedLocalityIds.add(ids.getInt(i))
        }
        // The current-location id is placed first when absent, so it sorts to the front; if
        // already stored it keeps its stored position.
        if(!selectedLocalityIds.contains(LocalityItem.CURRENT_LOCALITY_ID)){
            selectedLocalityIds.add(0, LocalityItem.CURRENT_LOCALITY_ID)
        }
        val selectedLocalityItems = withContext(Dispatchers.IO) {
            val localityDaoImpl = localityDao as LocalityDaoImpl
            // With ids [current, 7, 3] this builds `SELECT * FROM locality WHERE id IN (?,?,?)`
            // with three bound arguments.
            val builder = StringBuilder().append("SELECT ").append("*").append(" FROM locality WHERE id IN (")
            val size = selectedLocalityIds.size
            StringUtil.appendPlaceholders(builder, size)
            val query = RoomSQLiteQuery.acquire(builder.append(")").toString(), size)
            // query arguments are 1-based
            var argIndex = 1
            for (id: Int? in selectedLocalityIds) {
                if (id == null) {
                    query.bindNull(argIndex)
                } else {
                    query.bindLong(argIndex, id.toLong())
                }
                argIndex++
            }
            // Room check made before running a blocking query on this thread.
            localityDaoImpl.database.assertNotSuspendingTransaction()
            val cursor: Cursor = DBUtil.query(localityDaoImpl.database, query, false, null)
            try {
                // Each lookup throws if the locality table lacks that column, so the schema must
                // keep these names.
                val idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id")
                val typeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "type")
                val nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name")
                val nameNormIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name_norm")
                val rowIndexIndex = CursorUtil.getColumnIndexOrThrow(cursor, "row_index")
                val colIndexIndex = CursorUtil.getColumnIndexOrThrow(cursor, "col_index")
                val csuCodeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "csu_code")
                val villageIndex = CursorUtil.getColumnIndexOrThrow(cursor, "village")
                val villageNormIndex = CursorUtil.getColumnIndexOrThrow(cursor, "village_norm")
                val districtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "district")
                // The rows come back in the order the database returns them, not in the saved
                // order; the sort below fixes the order.
                val result = ArrayList<LocalityItem>(cursor.count)
                while (cursor.moveToNext()) {
                    val item = LocalityItem()
                    item.id = if (cursor.isNull(idIndex)) null else cursor.getInt(idIndex)
                    val typeValue = if (cursor.isNull(typeIndex)) null else cursor.getInt(typeIndex)
                    // The stored integer, or null, is turned into the item's type by the DAO's
                    // converter.
                    item.type = localityDaoImpl.typeConverter.toLocalityType(typeValue)
                    item.name = cursor.getString(nameIndex)
                    item.nameNorm = cursor.getString(nameNormIndex)
                    item.rowIndex = if (cursor.isNull(rowIndexIndex)) null else cursor.getInt(rowIndexIndex)
                    item.colIndex = if (cursor.isNull(colIndexIndex)) null else cursor.getInt(colIndexIndex)
                    item.csuCode = if (cursor.isNull(csuCodeIndex)) null else cursor.getInt(csuCodeIndex)
                    item.village = cursor.getString(villageIndex)
                    item.villageNorm = cursor.getString(villageNormIndex)
                    item.district = cursor.getString(districtIndex)
                    result.add(item)
                }
                result
            } finally {
                cursor.close()
                query.release()
            }
        }

        // A bare item with the current-location id is always added after the query, whatever rows
        // the query returned.
        selectedLocalityItems.add(LocalityItem(LocalityItem.CURRENT_LOCALITY_ID))
        withContext(Dispatchers.Unconfined){
            // Orders items by the position of their id in selectedLocalityIds; with ids [current,
            // 7, 3] and rows 3, 7, then current, the result is current, 7, 3. Items with equal ids
            // keep their relative order.
            Collections.sort(selectedLocalityItems) { o1, o2 ->
                selectedLocalityIds.indexOf(o1.id).compareTo(
                    selectedLocalityIds.indexOf(
                        o2.id
                    )
                )
            }
        }

        return selectedLocalityItems
    }

    /**
     * The saved selection, as [loadSelectedSynchronously] reads it.
     */
    suspend fun loadSelected(): List<LocalityItem>? = loadSelectedSynchronously()

    /**
     * Stores the ids of the selected localities, in their order, as the JSON array that
     * [loadSelectedSynchronously] reads from `locality_selected`.
     */
    fun saveSelectionIds(ids: List<Int>) {
        // apply() stores the value asynchronously. The order of the list is kept, and it sets the
        // order loadSelectedSynchronously returns.
        selectionPrefs.prefs.edit().putString("locality_selected", JSONArray(ids).toString()).apply()
    }

    /**
     * Replaces the stored localities with the list and rebuilds the full-text index on the IO
     * dispatcher; false when the database is missing or the save failed.
     */
    suspend fun saveLocalityList(localities: List<LocalityItem>): Boolean =
        withContext(Dispatchers.IO) { SaveLocalityList(this@LocalityRepository, localities, null).invokeSuspend(Unit) as Boolean }

    /**
     * Null when AppDatabase.getInstance yields no instance for this context.
     */
    private fun getLocalityDao() = AppDatabase.getInstance(appContext)?.localityDao()

}
