/*
 * Toggles one Chinese reading's favorite through the activity and returns the resulting state,
 * without touching builder.starStates.
 */
package com.example.howtospell.main

internal class ZhStarsNewState(
    private val builder: MainResultRenderer.ZhExplainWithStarsBuilder,
    private val pos: MainTextUtils.ZhReadingPos
) {
    suspend fun execute(): Boolean {
        // A key absent from starStates counts as not favorited.
        val oldFav = builder.starStates[pos.key] == true
        return builder.activity.toggleZhFavorite(
            starKey = pos.key,
            character = builder.character,
            rawPy = pos.rawPy,
            dictHtml = builder.dictHtml,
            currentlyExists = oldFav,
        )
    }
}
