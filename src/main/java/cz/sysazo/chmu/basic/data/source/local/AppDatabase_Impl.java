/*
 * createOpenHelper wraps the delegate below in a RoomOpenHelper and hands it to the configured
 * SQLite helper factory, so createAllTables runs on a new file, dropAllTables on a destructive
 * migration and onOpen on every open. onOpen stores the database and starts change tracking before
 * the app's callbacks run; clearAllTables and localityDao then work on that open database.
 */
package cz.sysazo.chmu.basic.data.source.local;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.data.locality.dao.LocalityDao;
import app.data.locality.dao.LocalityDaoImpl;

import java.util.HashMap;
import java.util.Set;

/**
 * The implementation of {@link AppDatabase} that Room's builder looks up by name ("AppDatabase_Impl"),
 * written the way Room's annotation processor would write it: it creates the `locality` table of
 * LocalityItem at schema version 2, runs the database's callbacks, tracks changes of `locality`
 * and hands out one LocalityDaoImpl.
 */
public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Identifies the schema below (the MD5 of its CREATE TABLE statement); Room stores it in
     * room_master_table and refuses to open a database written with another schema.
     */
    private static final String IDENTITY_HASH = "556453a74c398d4083f4292136512025";

    /**
     * volatile lets the unlocked first check in localityDao see a DAO built by another thread.
     */
    private volatile LocalityDao _localityDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // 2 is the schema version that RoomOpenHelper compares with the file's to decide between
        // create, migration and plain open.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("CREATE TABLE IF NOT EXISTS `locality` (`id` INTEGER, `type` INTEGER, `name` TEXT, `name_norm` TEXT, `row_index` INTEGER, `col_index` INTEGER, `csu_code` INTEGER, `village` TEXT, `village_norm` TEXT, `district` TEXT, PRIMARY KEY(`id`))");
                _db.execSQL(RoomMasterTable.CREATE_QUERY);
                // Later opens check the hash stored here against IDENTITY_HASH.
                _db.execSQL(RoomMasterTable.createInsertQuery(IDENTITY_HASH));
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `locality`");
                // Runs after the drop, so callbacks see a database without the locality table.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // mDatabase is set before the tracker is initialised and before the callbacks run,
                // so they find the open database in place.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }
        }, IDENTITY_HASH);
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // The empty maps mean no shadow tables and no views; only locality is observed.
        return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), "locality");
    }

    @Override
    public void clearAllTables() {
        // Throws on the main thread, where the DELETE and VACUUM would block the UI, unless
        // main-thread queries were allowed.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `locality`");
            super.setTransactionSuccessful();
        } finally {
            // endTransaction runs in finally, so a failed DELETE still ends the transaction, which
            // then rolls back.
            super.endTransaction();
            // The checkpoint moves write-ahead log pages into the main file, and VACUUM, which
            // cannot run inside a transaction, then shrinks it.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public LocalityDao localityDao() {
        if (_localityDao != null) {
            return _localityDao;
        } else {
            // Double-checked locking: only the first callers synchronize, and exactly one
            // LocalityDaoImpl is built.
            synchronized (this) {
                if (_localityDao == null) {
                    _localityDao = new LocalityDaoImpl(this);
                }
                return _localityDao;
            }
        }
    }
}
