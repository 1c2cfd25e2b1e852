package app.data.locality.dao;

import cz.sysazo.chmu.basic.data.entity.LocalityItem;
import cz.sysazo.chmu.common.LocalityType;

import app.locality.convert.LocalityTypeConverter;

import e.v.g_2;
import e.v.k_2;
import e.x.a.f.f_2;

/**
 * Holds the insert and delete statements for the locality table.
 */
public final class LocalityDaoImpl implements LocalityDao {
    public final g_2 database;

    public final e.v.b_2<LocalityItem> insertAdapter;
    public final k_2 deleteAdapter;
    public final LocalityTypeConverter typeConverter;

    /**
     * The converter is created here because the cursor mapper reads it through this object.
     */
    public LocalityDaoImpl(final g_2 database) {
        this.typeConverter = new LocalityTypeConverter();
        this.database = database;
        this.insertAdapter = new e.v.b_2(database) {
            @Override
            public String b() {
                // OR ABORT makes a constraint violation, such as a duplicate key, fail the
                // statement instead of replacing the row.
                return "INSERT OR ABORT INTO `locality` (`id`,`type`,`name`,`name_norm`,`row_index`,`col_index`,`csu_code`,`village`,`village_norm`,`district`) VALUES (?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void d(final f_2 f_2, final Object item) {
                final LocalityItem localityItem = (LocalityItem) item;
                if (localityItem.id == null) {
                    f_2.n.bindNull(1);
                } else {
                    f_2.n.bindLong(1, (long) localityItem.id.intValue());
                }
                // Typ lokality se ukládá jako číselná hodnota
                final LocalityType type = localityItem.type;
                // The type is stored as its field n, so a null type and a null n both give NULL in
                // column 2.
                Integer typeValue = null;
                if (type != null) {
                    typeValue = type.n;
                }
                if (typeValue == null) {
                    f_2.n.bindNull(2);
                } else {
                    f_2.n.bindLong(2, (long) typeValue.intValue());
                }
                if (localityItem.name == null) {
                    f_2.n.bindNull(3);
                } else {
                    f_2.n.bindString(3, localityItem.name);
                }
                if (localityItem.nameNorm == null) {
                    f_2.n.bindNull(4);
                } else {
                    f_2.n.bindString(4, localityItem.nameNorm);
                }
                if (localityItem.rowIndex == null) {
                    f_2.n.bindNull(5);
                } else {
                    f_2.n.bindLong(5, (long) localityItem.rowIndex.intValue());
                }
                if (localityItem.colIndex == null) {
                    f_2.n.bindNull(6);
                } else {
                    f_2.n.bindLong(6, (long) localityItem.colIndex.intValue());
                }
                if (localityItem.csuCode == null) {
                    f_2.n.bindNull(7);
                } else {
                    f_2.n.bindLong(7, (long) localityItem.csuCode.intValue());
                }
                if (localityItem.village == null) {
                    f_2.n.bindNull(8);
                } else {
                    f_2.n.bindString(8, localityItem.village);
                }
                if (localityItem.villageNorm == null) {
                    f_2.n.bindNull(9);
                } else {
                    f_2.n.bindString(9, localityItem.villageNorm);
                }
                if (localityItem.district == null) {
                    f_2.n.bindNull(10);
                } else {
                    f_2.n.bindString(10, localityItem.district);
                }
            }
        };
        // Deletes every row of the locality table, because there is no WHERE clause.
        this.deleteAdapter = new k_2(database) {
            @Override
            public String b() {
                return "DELETE FROM locality";
            }
        };
    }
}
