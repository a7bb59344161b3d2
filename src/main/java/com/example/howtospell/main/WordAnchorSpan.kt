/*
 * Clickable span that sends the tapped word to DictWebNavigator's Chinese lookup and draws as
 * underlined text in linkColor.
 */
package com.example.howtospell.main

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.example.howtospell.DictWebNavigator

class WordAnchorSpan(
    private val word: String,
    private val linkColor: Int
) : ClickableSpan() {
    override fun onClick(widget: View) {
        val ctx = widget.context
        // Uses the same Chinese lookup as ChineseAnchorSpan.
        DictWebNavigator.openChineseWithProvider(ctx, word)
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = true
        ds.color = linkColor
    }
}
