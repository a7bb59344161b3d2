/*
 * Clickable span that opens its stored Chinese text through DictWebNavigator on tap and draws as
 * underlined text in linkColor.
 */
package com.example.howtospell.main

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.example.howtospell.DictWebNavigator

class ChineseAnchorSpan(
    private val chStr: String,
    private val linkColor: Int
) : ClickableSpan() {
    /**
     * Uses a fixed default link color when only the text is given.
     */
    constructor(anchorText: String) : this(anchorText, Color.parseColor("#186BB6"))

    override fun onClick(widget: View) {
        val ctx = widget.context
        DictWebNavigator.openChineseWithProvider(ctx, chStr)
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = true
        ds.color = linkColor
    }
}
