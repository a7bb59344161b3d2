/*
 * Same six fields as FavoriteWord, with the foreign word named foreign.
 */
package com.example.howtospell.wordbook

data class FavoriteDto(
    val id: Long,
    val dictType: String,
    val key: String,
    val foreign: String,
    val zh: String,
    val createdAt: Long
)
