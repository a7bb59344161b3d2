/*
 * A clickable span that toggles whether one token of a foreign-language result is in the current
 * dictionary's word list, then rebuilds the link text. On click it checks permission, disables the
 * text view, and runs the toggle on the IO dispatcher inside the activity's scope. It then writes
 * the returned state into the favStates slot at idx, re-renders every token through
 * MainResultRenderer.render and shows a snackbar. The same favStates array is passed back into
 * render, so the rebuilt spans read the updated value.
 */
package com.example.howtospell.main

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.example.howtospell.ui.FavoriteUiHelper
import com.example.howtospell.ui.showSnack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 收藏区
 */
class ForeignFavoriteLinkSpan(
    private val renderer: MainResultRenderer,
    private val linksView: TextView,
    private val favStates: BooleanArray,
    private val idx: Int,
    private val cardDictType: String,
    private val token: String,
    private val finalZh: String,
    private val tokens: List<String>,
    private val joiner: String,
    private val cardDictEnum: DictionaryType,
    private val linkColor: Int
) : ClickableSpan() {

    override fun onClick(widget: View) {
        // If the helper reports no favorite permission, nothing else runs and the view stays
        // enabled.
        if (!FavoriteUiHelper.requireFavoritePermissionOrShowDialog(renderer.activity)) return

        // A disabled TextView ignores further taps on its spans, so a second click cannot toggle
        // again from the same stale favStates[idx] while the request is pending.
        linksView.isEnabled = false

        renderer.activity.activityScope.launch {
            try {

                // The current state tells the activity whether to add or remove, and the returned
                // Boolean becomes the new state: for example, false goes in and true comes back
                // after an add.
                val newState = withContext(Dispatchers.IO) {
                    renderer.activity.toggleForeignFavorite(
                        dictType = cardDictType,
                        token = token,
                        finalZh = finalZh,
                        currentlyExists = favStates[idx]
                    )
                }

                // This is stored before re-rendering so that the rebuilt span for this token sees
                // the new state.
                favStates[idx] = newState

                linksView.isEnabled = true
                // The whole token list is rebuilt into the same view rather than just this span,
                // because render creates the spans.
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
                showSnack(
                    renderer.activity.rootLayout,
                    if (newState) "已加入当前词典的生词本"
                    else "已从当前词典的生词本移除"
                )
            } catch (e: Exception) {
                // On failure favStates keeps its old value, and the lambda handed to the helper
                // re-enables the view.
                FavoriteUiHelper.handleFavoriteException(
                    activity = renderer.activity,
                    anchorView = renderer.activity.rootLayout,
                    e = e
                ) {
                    linksView.isEnabled = true
                }
            }
        }
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = false
        // The link is drawn in the view's own text colour with no underline, so it looks like
        // plain text.
        ds.color = linksView.currentTextColor
    }
}
