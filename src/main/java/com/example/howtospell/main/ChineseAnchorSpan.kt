package com.example.howtospell.main

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.example.howtospell.DictWebNavigator

class ChineseAnchorSpan(
    private val chStr: String,
    private val linkColor: Int
) : ClickableSpan() {
    override fun onClick(widget: View) {
        val ctx = widget.context
        DictWebNavigator.openChineseWithProvider(ctx, chStr)
    }

    /**
     * Underlined and tinted with the given colour so the span reads as a link.
     */
    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = true
        ds.color = linkColor
    }
}
