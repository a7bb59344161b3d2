/*
 * Replaces its characters with a star drawable sized from the paint's font metrics. getSize
 * reserves the icon width plus padding and copies the paint's own metrics so the line height stays
 * unchanged. draw repeats the same size calculation and places the icon so its centre sits midway
 * between ascent and descent around the baseline.
 */
package com.example.howtospell.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ReplacementSpan
import androidx.core.content.ContextCompat

/**
 * Inline star icon sized to the text line height scaled by [sizeRatio], vertically centered on the line.
 * Draws [solidResId] when [selected], otherwise [outlineResId]; optional [rightPaddingPx] for spacing between stars.
 */
class CenteredStarSpan(
    private val context: Context,
    private val outlineResId: Int,
    private val solidResId: Int,
    private val selected: Boolean,
    private val sizeRatio: Float = 0.95f,
    private val rightPaddingPx: Int = 0,
) : ReplacementSpan() {
    private var spanWidth: Int = 0
    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        val fm2 = paint.fontMetricsInt
        // Example: ascent -20 and descent 5 give 25 × 0.95 = 23.75, truncated to 23 px; never
        // below 1.
        val px = ((fm2.descent - fm2.ascent) * sizeRatio).toInt().coerceAtLeast(1)
        val resId = if (selected) solidResId else outlineResId
        val d = ContextCompat.getDrawable(context, resId)!!.mutate()
        d.setBounds(0, 0, px, px)
        spanWidth = px + rightPaddingPx
        // fm is null when only the width is asked for.
        fm?.let {
            it.ascent = fm2.ascent
            it.descent = fm2.descent
            it.top = fm2.top
            it.bottom = fm2.bottom
        }
        return spanWidth
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {
        val fm = paint.fontMetricsInt
        val px = ((fm.descent - fm.ascent) * sizeRatio).toInt().coerceAtLeast(1)
        val resId = if (selected) solidResId else outlineResId
        val d = ContextCompat.getDrawable(context, resId)!!
        // Example with baseline 100, ascent -20, descent 5, icon 23: 100 + (-38)/2 = 81, so the
        // icon spans 81 to 104 and its centre 92.5 matches the text's.
        val iconTop = y + (fm.ascent + fm.descent - px) / 2
        d.setBounds(0, 0, px, px)
        canvas.save()
        // Translating leaves the bounds at the origin; save and restore undo it for whatever is
        // drawn next.
        canvas.translate(x, iconTop.toFloat())
        d.draw(canvas)
        canvas.restore()
    }
}
