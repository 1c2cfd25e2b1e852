/*
 * Holds the Room statements that write the locality table and the converter that reads its type
 * column back. The insert adapter binds each LocalityItem field to one of ten parameters, in the
 * column order of its INSERT. The shared delete statement clears the whole table. The paging
 * factory reads the database field, and the cursor mapper reads the converter field.
 */
package app.data.locality.dao;

import cz.sysazo.chmu.basic.data.entity.LocalityItem;
import cz.sysazo.chmu.common.LocalityType;

import app.locality.convert.LocalityTypeConverter;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class LocalityDaoImpl implements LocalityDao {
    public final RoomDatabase database;

    public final EntityInsertionAdapter<LocalityItem> insertAdapter;
    public final SharedSQLiteStatement deleteAllStatement;
    /**
     * LocalityCursorMapper uses this to turn the stored number back into a LocalityType. A type
     * written as storedValue n reads back as values()[n-1], so the two agree only when each
     * constant's storedValue is its position plus one.
     */
    public final LocalityTypeConverter typeConverter;

    public LocalityDaoImpl(final RoomDatabase database) {
        this.typeConverter = new LocalityTypeConverter();
        this.database = database;
        this.insertAdapter = new EntityInsertionAdapter(database) {
            @Override
            public String createQuery() {
                // OR ABORT makes a row that breaks a constraint, such as a repeated id, stop this
                // statement with an error instead of replacing the existing row.
                return "INSERT OR ABORT INTO `locality` (`id`,`type`,`name`,`name_norm`,`row_index`,`col_index`,`csu_code`,`village`,`village_norm`,`district`) VALUES (?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(final SupportSQLiteStatement statement, final Object item) {
                // The adapter is raw-typed, so the item arrives as Object, and anything other than
                // a LocalityItem fails this cast.
                final LocalityItem localityItem = (LocalityItem) item;
                // Every parameter from 1 to 10 is bound on each call, in the same order as the
                // columns listed in createQuery, and a null field is bound as SQL NULL.
                if (localityItem.id == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, localityItem.id.intValue());
                }
                // Typ lokality se ukládá jako číselná hodnota
                final LocalityType type = localityItem.type;
                // A null type and a type whose storedValue is null both store NULL.
                Integer typeValue = null;
                if (type != null) {
                    typeValue = type.storedValue;
                }
                if (typeValue == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindLong(2, typeValue.intValue());
                }
                if (localityItem.name == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, localityItem.name);
                }
                if (localityItem.nameNorm == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, localityItem.nameNorm);
                }
                if (localityItem.rowIndex == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, localityItem.rowIndex.intValue());
                }
                if (localityItem.colIndex == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindLong(6, localityItem.colIndex.intValue());
                }
                if (localityItem.csuCode == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindLong(7, localityItem.csuCode.intValue());
                }
                if (localityItem.village == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, localityItem.village);
                }
                if (localityItem.villageNorm == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, localityItem.villageNorm);
                }
                if (localityItem.district == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, localityItem.district);
                }
            }
        };
        // Takes no parameters and deletes every locality row; SharedSQLiteStatement lets repeated
        // calls share one compiled statement.
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM locality";
            }
        };
    }
}
