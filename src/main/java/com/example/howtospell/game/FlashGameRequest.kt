/*
 * Body for a flash round: a dictionary type plus the favorite words.
 */
package com.example.howtospell.game

data class FlashGameRequest(
    val dictType: String,
    val favorites: List<FavoriteWordForGame>,
)
