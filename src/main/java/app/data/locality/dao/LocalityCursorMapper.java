/*
 * Turns rows of a locality query into LocalityItem objects for a paged list. LimitOffsetDataSource
 * runs the query one page at a time and hands each page's cursor to convertRows, which builds one
 * item per row. The mapper keeps the factory that created it so the mapping can reach the DAO's
 * type converter. The factory passes the locality table name, so changes to that table invalidate
 * this source.
 */
package app.data.locality.dao;

import android.database.Cursor;

import cz.sysazo.chmu.basic.data.entity.LocalityItem;

import androidx.room.RoomDatabase;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementuje mapper z kurzoru do kolekce elementů, hlavně pro použití v rámci stránkování<br></br>
 */
public class LocalityCursorMapper extends LimitOffsetDataSource<LocalityItem> {
    /**
     * Read on every row to get the DAO and its type converter; it is set once, when the factory's
     * create makes this mapper.
     */
    public final LocalityDataSourceFactory factory;

    public LocalityCursorMapper(LocalityDataSourceFactory factory, RoomDatabase database, SupportSQLiteQuery sqLiteQuery,
            boolean inTransaction, String... entities) {
        super(database, sqLiteQuery, inTransaction, entities);
        this.factory = factory;
    }

    @Override
    public List<LocalityItem> convertRows(Cursor cursor) {
        // Sized to the row count of the page cursor, so adding the items never has to grow the
        // list.
        ArrayList<LocalityItem> result = new ArrayList<>(cursor.getCount());

        // Mapovat data z kurzoru do entit...
        while (cursor.moveToNext()) {
            LocalityDaoImpl dao = factory.dao;
            // A column missing from the query gives index -1, and its field is then left unset
            // rather than read.
            int idIndex = cursor.getColumnIndex("id");
            int typeIndex = cursor.getColumnIndex("type");
            int nameIndex = cursor.getColumnIndex("name");
            int nameNormIndex = cursor.getColumnIndex("name_norm");
            int rowIndex = cursor.getColumnIndex("row_index");
            int colIndex = cursor.getColumnIndex("col_index");
            int csuCodeIndex = cursor.getColumnIndex("csu_code");
            int villageIndex = cursor.getColumnIndex("village");
            int villageNormIndex = cursor.getColumnIndex("village_norm");
            int districtIndex = cursor.getColumnIndex("district");
            LocalityItem item = new LocalityItem();
            if (idIndex != -1) {
                // Integer columns are checked with isNull first, so an SQL NULL stays null in the
                // boxed field instead of becoming a number.
                item.id = cursor.isNull(idIndex) ? null : Integer.valueOf(cursor.getInt(idIndex));
            }
            if (typeIndex != -1) {
                Integer typeValue = cursor.isNull(typeIndex) ? null : Integer.valueOf(cursor.getInt(typeIndex));
                // A stored value n becomes the n-th LocalityType constant, e.g. 1 gives
                // values()[0]; NULL stays null.
                item.type = dao.typeConverter.toLocalityType(typeValue);
            }
            if (nameIndex != -1) {
                item.name = cursor.getString(nameIndex);
            }
            if (nameNormIndex != -1) {
                item.nameNorm = cursor.getString(nameNormIndex);
            }
            if (rowIndex != -1) {
                item.rowIndex = cursor.isNull(rowIndex) ? null : Integer.valueOf(cursor.getInt(rowIndex));
            }
            if (colIndex != -1) {
                item.colIndex = cursor.isNull(colIndex) ? null : Integer.valueOf(cursor.getInt(colIndex));
            }
            if (csuCodeIndex != -1) {
                item.csuCode = cursor.isNull(csuCodeIndex) ? null : Integer.valueOf(cursor.getInt(csuCodeIndex));
            }
            if (villageIndex != -1) {
                item.village = cursor.getString(villageIndex);
            }
            if (villageNormIndex != -1) {
                item.villageNorm = cursor.getString(villageNormIndex);
            }
            if (districtIndex != -1) {
                item.district = cursor.getString(districtIndex);
            }
            result.add(item);
        }
        return result;
    }
}
