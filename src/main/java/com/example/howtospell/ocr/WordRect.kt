/*
 * Pairs a text string with the axis-aligned RectF rectangle it belongs to.
 */
package com.example.howtospell.ocr

import android.graphics.RectF

data class WordRect(
    val rect: RectF,
    val text: String
)
