/*
 * Room database over the favorites table at schema version 2, built lazily as one shared instance.
 * getInstance registers the real 1→2 migration, and when no migration path covers a version change
 * Room falls back to dropping and recreating the tables. Because these exist side by side, data
 * from version 1 survives only through MIGRATION_1_2.
 */
package com.example.howtospell.wordbook

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [FavoriteWord::class], version = 2, exportSchema = true)
abstract class AppDb : RoomDatabase() {
    abstract fun favDao(): FavoriteDao

    companion object {
        /**
         * Volatile so that a value written inside the synchronized block is seen by threads that
         * read it without taking the lock.
         */
        @Volatile private var INSTANCE: AppDb? = null

        /** 1 → 2 迁移：
         * - 如果没有 dictType 列，则添加并默认 'EN'
         * - 删除旧索引
         * - 创建唯一联合索引 (dictType, key)
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // 1) 是否存在 dictType 列
                var hasDictType = false
                db.query("PRAGMA table_info(`favorites`)").use { cur ->
                    val nameIdx = cur.getColumnIndex("name")
                    while (cur.moveToNext()) {
                        val colName = cur.getString(nameIdx)
                        if (colName.equals("dictType", ignoreCase = true)) {
                            hasDictType = true
                            break
                        }
                    }
                }
                if (!hasDictType) {
                    db.execSQL("ALTER TABLE `favorites` ADD COLUMN `dictType` TEXT NOT NULL DEFAULT 'EN'")
                }

                // 2) 删除可能存在的旧索引（不同版本可能不存在）
                db.execSQL("DROP INDEX IF EXISTS `idx_fav_key`")
                // Creating the unique index fails if existing rows already share a dictType and
                // key pair.
                db.execSQL("DROP INDEX IF EXISTS `idx_fav_type_key`")

                // 3) Room 自动生成的索引名与库一致：index_<table>_<col1>_<col2>
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_favorites_dictType_key` ON `favorites` (`dictType`, `key`)")
            }
        }

        /**
         * Double-checked locking: the outer check skips the lock once the database is built. The
         * inner check stops a thread that waited on the lock from building it a second time.
         */
        fun getInstance(context: Context): AppDb =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDb::class.java,
                    "howtospell_room.db"
                )
                    .addMigrations(MIGRATION_1_2) // 升级到 v2 用真实迁移
                    .fallbackToDestructiveMigration() // 缺少迁移时的兜底
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
