/*
 * Loads the favorite state of every token in one batch on the IO dispatcher and stores it by index
 * in favStates. It then renders the tokens as links into linksView.
 */
package com.example.howtospell.main

import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ForeignFavoriteLinks(
    private val tokens: List<String>,
    private val cardDictEnum: DictionaryType,
    private val renderer: MainResultRenderer,
    private val cardDictType: String,
    private val favStates: BooleanArray,
    private val linksView: TextView,
    private val joiner: String,
    private val finalZh: String,
    private val linkColor: Int
) {
    suspend fun execute() {
        try {
            // Each token maps to its dictionary-specific favorite key; duplicate tokens share a
            // key and so get the same state.
            val lookupKeys = tokens.map { MainTextUtils.favoriteKeyFor(cardDictEnum, it) }
            val exists = withContext(Dispatchers.IO) {
                ExistsMapLoader(renderer, cardDictType, lookupKeys).load()
            }
            tokens.forEachIndexed { idx, token ->
                val lookupKey = MainTextUtils.favoriteKeyFor(cardDictEnum, token)
                // A key missing from the result counts as not favorited; favStates must be at
                // least as long as tokens.
                favStates[idx] = exists[lookupKey] == true
            }
        } catch (e: Exception) {
            // On failure favStates keeps whatever values it already held, and rendering still
            // happens below.
            e.printStackTrace()
        }

        // Render even if the favorite lookup failed
        MainResultRenderer.render(
            tokens = tokens,
            targetView = linksView,
            renderer = renderer,
            favStates = favStates,
            joiner = joiner,
            cardDictType = cardDictType,
            finalZh = finalZh,
            cardDictEnum = cardDictEnum,
            linkColor = linkColor
        )
    }
}
