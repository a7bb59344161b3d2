/*
 * Handles a star tap on a Chinese reading. The toggle runs on the IO dispatcher; the new state is
 * then stored, the explanation text is rebuilt, and a snackbar reports whether the reading was
 * added or removed.
 */
package com.example.howtospell.main

import com.example.howtospell.ui.FavoriteUiHelper
import com.example.howtospell.ui.showSnack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ZhStarsOnClick(
    private val builder: MainResultRenderer.ZhExplainWithStarsBuilder,
    private val pos: MainTextUtils.ZhReadingPos
) {
    suspend fun execute() {
        try {
            val newState = withContext(Dispatchers.IO) {
                ZhStarsNewState(builder, pos).execute()
            }
            // starStates changes only on success; on failure it keeps the old value.
            builder.starStates[pos.key] = newState
            builder.explainView.isEnabled = true
            builder.explainView.text = builder.build()
            showSnack(
                builder.activity.rootLayout,
                if (newState) "已加入汉语词典的生字本" else "已从汉语词典的生字本移除"
            )
        } catch (e: Exception) {
            // The handler gets a callback that re-enables explainView, as the success path does.
            FavoriteUiHelper.handleFavoriteException(builder.activity, builder.activity.rootLayout, e) {
                builder.explainView.isEnabled = true
            }
        }
    }
}

internal suspend fun toggleZhFavorite(
    builder: MainResultRenderer.ZhExplainWithStarsBuilder,
    pos: MainTextUtils.ZhReadingPos
) = ZhStarsOnClick(builder, pos).execute()
