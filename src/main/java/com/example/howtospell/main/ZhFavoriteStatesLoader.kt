/*
 * Marks each reading key found in a character's dictionary text as favorited or not, then redraws
 * the explanation view with its stars.
 */
package com.example.howtospell.main

import android.widget.TextView
import androidx.core.text.HtmlCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainResultRenderer.fillZhFavoriteStates(
    dictHtml: String,
    character: String,
    explainView: TextView,
    starStates: MutableMap<String, Boolean>,
    explainWithStarsBuilder: MainResultRenderer.ZhExplainWithStarsBuilder,
) {
    try {
        val html = MainTextUtils.md2Html(dictHtml)
        // Reading positions are searched in the rendered plain text, not in the markup.
        val plainText = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
        val positions = MainTextUtils.collectZhReadingPositions(plainText, character)
        val keys = positions.map { it.key }.distinct()
        val existsMap = withContext(Dispatchers.IO) {
            loadZhExistsMap(keys)
        }
        for (key in keys) {
            // Keys missing from the result count as not favorited.
            starStates[key] = existsMap[key] == true
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    // Runs even after a failure, so the view is rebuilt with whatever star states exist.
    explainView.text = explainWithStarsBuilder.build()
}
