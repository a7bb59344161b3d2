/*
 * One saved word, with its Chinese gloss and creation timestamp.
 */
package com.example.howtospell.game

data class FavoriteWordForGame(
    val key: String,
    val foreign: String,
    val zh: String,
    val createdAt: Long,
)
