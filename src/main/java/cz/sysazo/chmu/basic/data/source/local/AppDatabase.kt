/*
 * Keeps one Room database of localities and brings it to schema version 2, both on a fresh install
 * and on upgrade. getInstance builds the database once and attaches the creation callback and the
 * 1→2 migration. The callback swaps Room's locality table for a hand-written one and then runs
 * that same migration, so both paths end up with the same indexes and full-text table.
 */
package cz.sysazo.chmu.basic.data.source.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import app.data.locality.dao.LocalityDao
import cz.sysazo.chmu.basic.data.entity.LocalityItem
import mu.KLogging

@Database(entities = [LocalityItem::class], version = 2)
abstract class AppDatabase : RoomDatabase() {

    abstract fun localityDao(): LocalityDao

    companion object : KLogging() {
        /**
         * Read and written only inside the synchronized getInstance, so the builder runs at most
         * once per process.
         */
        private var instance: AppDatabase? = null

        @Synchronized
        fun getInstance(context: Context): AppDatabase {
            if (instance == null) {
                // applicationContext is passed so that the cached instance does not hold on to an
                // activity or service.
                instance = Room.databaseBuilder(
                        context.applicationContext,
                        AppDatabase::class.java,
                        "chmu_db"
                )
                        .addCallback(createCallback)
                        .addMigrations(migration1To2)
                        .build()
            }
            return instance!!
        }

        private val createCallback = object : RoomDatabase.Callback() {
            override fun onCreate(db: SupportSQLiteDatabase) {
                logger.info("Database - create")
                // Drops the table Room has just created from the entity so that its columns can be
                // declared again with COLLATE LOCALIZED, which sorts names, villages and districts
                // by locale.
                db.execSQL("DROP TABLE `locality` ")
                db.execSQL("CREATE TABLE `locality` ( `id` INTEGER, `type` INTEGER, `name` TEXT COLLATE LOCALIZED,  `name_norm` TEXT,  `row_index` INTEGER, `col_index` INTEGER, `csu_code` INTEGER, `village` TEXT COLLATE LOCALIZED,  `village_norm` TEXT,  `district` TEXT COLLATE LOCALIZED,  PRIMARY KEY(`id`))")
                db.execSQL("CREATE INDEX `index_locality_type_name` ON `locality` (`type`, `name`)")
                db.execSQL("CREATE INDEX `index_locality_name_norm` ON `locality` (`name_norm`)")
                db.execSQL("CREATE INDEX `index_locality_village_norm` ON `locality` (`village_norm`)")
                // A freshly created database is brought to the current schema right away
                migration1To2.migrate(db)
            }
        }

        private val migration1To2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                logger.info("Database - migrate from 1 to 2 version")
                db.execSQL("DROP INDEX `index_locality_type_name`")
                db.execSQL("DROP INDEX `index_locality_name_norm`")
                db.execSQL("DROP INDEX `index_locality_village_norm`")
                db.execSQL("CREATE INDEX `index_locality_type_village_name` ON `locality` (`type`, `village`, `name`)")
                // This is an external-content FTS4 table. It indexes locality's name_norm and
                // village_norm but keeps no copy of them, and later writes to locality do not
                // update it. The 'rebuild' command below fills it from the current rows.
                db.execSQL("CREATE VIRTUAL TABLE fts_locality USING fts4 (content='locality', name_norm, village_norm)")
                db.execSQL("INSERT INTO fts_locality(fts_locality) VALUES('rebuild')")
            }
        }
    }
}
