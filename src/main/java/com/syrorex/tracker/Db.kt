/*
 * Room database over the fixes table, reached through one lazily built instance per process. get
 * builds it on the first call and registers the 1→2 migration, so an existing version 1 file is
 * upgraded in place.
 */
package com.syrorex.tracker

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [Fix::class], version = 2, exportSchema = false)
abstract class Db : RoomDatabase() {
    abstract fun fixes(): FixDao

    companion object {
        @Volatile private var inst: Db? = null

        // v1 → v2 adds the src, sats, hdop and fixq columns. Rows stored
        // before this version keep nulls for them.
        private val M1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE fixes ADD COLUMN src TEXT")
                db.execSQL("ALTER TABLE fixes ADD COLUMN sats INTEGER")
                db.execSQL("ALTER TABLE fixes ADD COLUMN hdop REAL")
                db.execSQL("ALTER TABLE fixes ADD COLUMN fixq INTEGER")
            }
        }

        fun get(ctx: Context): Db = inst ?: synchronized(this) {
            inst ?: Room.databaseBuilder(ctx.applicationContext, Db::class.java, "syrorex.db")
                .addMigrations(M1_2)
                .build().also { inst = it }
        }
    }
}
