package com.example.howtospell.main

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.example.howtospell.DictWebNavigator

/**
 * Opens anchorText on click. The fixed underline and colour replace the theme's link styling.
 */
class ChineseAnchorSpan(
    private val anchorText: String
) : ClickableSpan() {
    override fun onClick(widget: View) {
        DictWebNavigator.openChineseWithProvider(widget.context, anchorText)
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = true
        ds.color = Color.parseColor("#186BB6")
    }
}
