/*
 * Declares the Room database over seven entity tables, hands out its DAOs, and upgrades older
 * files through two migrations. Room chains migrations by version, so a version-1 file runs
 * MIGRATION_1_2 and then MIGRATION_2_3. Each migration's SQL must reproduce the entity definitions
 * exactly, because Room validates the resulting schema when it opens the database. get() lazily
 * builds one shared instance from builder(), using the application context.
 */
package com.dalrono.signal.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Raising version requires a new Migration ending at that number in builder(); otherwise Room
 * fails to open older databases.
 */
@Database(
    entities = [DeviceEntity::class, NicknameEntity::class, RuleEntity::class, RssiSample::class,
        PlaceEntity::class, SightingEntity::class, PairEntity::class],
    version = 3,
    exportSchema = false,
)
abstract class SignalDb : RoomDatabase() {
    abstract fun devices(): DeviceDao
    abstract fun nicknames(): NicknameDao
    abstract fun rules(): RuleDao
    abstract fun samples(): SampleDao
    abstract fun intel(): IntelDao

    companion object {
        /** Adds the nicknames and rssi_samples tables. */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `nicknames` (" +
                        "`key` TEXT NOT NULL, `nickname` TEXT NOT NULL, " +
                        "`updatedAt` INTEGER NOT NULL, PRIMARY KEY(`key`))")
                db.execSQL("CREATE TABLE IF NOT EXISTS `rssi_samples` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`key` TEXT NOT NULL, `ts` INTEGER NOT NULL, " +
                        "`rssi` INTEGER NOT NULL)")
                // The index name and column order match the Index on RssiSample, which Room names
                // index_rssi_samples_key_ts.
                db.execSQL("CREATE INDEX IF NOT EXISTS " +
                        "`index_rssi_samples_key_ts` ON `rssi_samples` (`key`, `ts`)")
            }
        }

        /** Adds devices.rid and the places, sightings and pairs tables. */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The DEFAULT is required because SQLite rejects adding a NOT NULL column without
                // one; existing rows take that value.
                db.execSQL("ALTER TABLE `devices` ADD COLUMN " +
                        "`rid` TEXT NOT NULL DEFAULT ''")
                // A plain INTEGER id without AUTOINCREMENT matches PlaceEntity, whose key is
                // supplied by the caller.
                db.execSQL("CREATE TABLE IF NOT EXISTS `places` (" +
                        "`id` INTEGER NOT NULL, `cell` TEXT NOT NULL, " +
                        "`anchors` TEXT NOT NULL, `firstSeen` INTEGER NOT NULL, " +
                        "`lastSeen` INTEGER NOT NULL, `visits` INTEGER NOT NULL, " +
                        "`dwellMs` INTEGER NOT NULL, `visitStart` INTEGER NOT NULL, " +
                        "`learnedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                // The composite primary key mirrors SightingEntity's primaryKeys, keeping one row
                // per key and place.
                db.execSQL("CREATE TABLE IF NOT EXISTS `sightings` (" +
                        "`key` TEXT NOT NULL, `placeId` INTEGER NOT NULL, " +
                        "`firstSeen` INTEGER NOT NULL, `lastSeen` INTEGER NOT NULL, " +
                        "`windows` INTEGER NOT NULL, `rssiMax` INTEGER NOT NULL, " +
                        "`rssiSum` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`key`, `placeId`))")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_sightings_placeId` " +
                        "ON `sightings` (`placeId`)")
                db.execSQL("CREATE TABLE IF NOT EXISTS `pairs` (" +
                        "`a` TEXT NOT NULL, `b` TEXT NOT NULL, " +
                        "`windows` INTEGER NOT NULL, `firstSeen` INTEGER NOT NULL, " +
                        "`lastSeen` INTEGER NOT NULL, `places` TEXT NOT NULL, " +
                        "PRIMARY KEY(`a`, `b`))")
            }
        }

        fun builder(ctx: Context, name: String = "signal.db") =
            Room.databaseBuilder(ctx.applicationContext, SignalDb::class.java, name)
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3)

        @Volatile private var inst: SignalDb? = null
        /**
         * Double-checked locking: the volatile read skips the lock once the instance is built, and
         * the second check inside the lock stops two threads from building separate instances.
         */
        fun get(ctx: Context): SignalDb =
            inst ?: synchronized(this) {
                inst ?: builder(ctx).build().also { inst = it }
            }
    }
}
