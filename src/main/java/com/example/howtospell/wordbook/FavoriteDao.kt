/*
 * Room queries on favorites. Every lookup or delete except deleteById filters on dictType, and the
 * lists come newest first by createdAt.
 */
package com.example.howtospell.wordbook

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface FavoriteDao {
    @Query("SELECT * FROM favorites WHERE dictType = :type ORDER BY createdAt DESC")
    fun listByType(type: String): List<FavoriteWord>

    @Query("SELECT * FROM favorites WHERE dictType = :type AND createdAt >= :from ORDER BY createdAt DESC")
    fun listByTypeFrom(type: String, from: Long): List<FavoriteWord>

    /**
     * Returns 1 if the key and type pair is stored, or 0 otherwise.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM favorites WHERE key = :k AND dictType = :type)")
    fun exists(k: String, type: String): Int

    @Query("SELECT EXISTS(SELECT 1 FROM favorites WHERE dictType = :type)")
    fun existsAnyByType(type: String): Int  // 0/1

    @Query("SELECT EXISTS(SELECT 1 FROM favorites WHERE dictType = :dictType AND key = :key)")
    suspend fun existsBool(dictType: String, key: String): Boolean

    /**
     * REPLACE deletes any row clashing on the unique (dictType, key) index and then inserts. The
     * function returns the new rowid.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(item: FavoriteWord): Long

    /**
     * IGNORE leaves an existing (dictType, key) row untouched and returns -1, so a duplicate can
     * be told apart from a new insert.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertIgnore(item: FavoriteWord): Long

    /**
     * Returns 0 or 1, since the unique index allows at most one matching row.
     */
    @Query("DELETE FROM favorites WHERE key = :k AND dictType = :type")
    fun deleteByKey(k: String, type: String): Int

    @Query("DELETE FROM favorites WHERE id = :id")
    fun deleteById(id: Long): Int
}
