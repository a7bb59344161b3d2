/*
 * Immutable value holding a dictionary type, key, foreign word and Chinese text.
 */
package com.example.howtospell.wordbook

data class AddFavoriteBody(
    val dictType: String,
    val key: String,
    val foreign: String,
    val zh: String
)
