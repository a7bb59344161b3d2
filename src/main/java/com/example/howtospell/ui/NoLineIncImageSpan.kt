package com.example.howtospell.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan

/**
 * Inline icon that leaves the line height to the text: the drawable is vertically centred on the
 * line and drawn after [startGapPx] of empty space.
 */
class NoLineIncImageSpan(
    drawable: Drawable,
    private val startGapPx: Int = 0
) : ImageSpan(drawable) {

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        return startGapPx + drawable.bounds.right
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence?,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {
        val d = drawable
        val fm = paint.fontMetricsInt
        val iconTop = y + (fm.ascent + fm.descent - d.bounds.height()) / 2
        canvas.save()
        canvas.translate(x + startGapPx, iconTop.toFloat())
        d.draw(canvas)
        canvas.restore()
    }
}
