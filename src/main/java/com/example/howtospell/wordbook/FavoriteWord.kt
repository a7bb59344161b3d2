/*
 * Room entity for the favorites table. Its unique index lets each key appear at most once per
 * dictType.
 */
package com.example.howtospell.wordbook

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 生词实体（复合唯一：dictType + key）
 * - enRaw：存入 Room 的外文原词
 * - zh：中文释义
 */
@Entity(
    tableName = "favorites",
    indices = [Index(value = ["dictType", "key"], unique = true)]
)
/**
 * An id of 0 lets Room generate the id on insert.
 */
data class FavoriteWord(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val dictType: String,
    val key: String,
    val enRaw: String,
    val zh: String,
    val createdAt: Long
)
