/*
 * App-side OCR word holding its text, its outline points, its confidence and a non-null lineText.
 */
package com.example.howtospell.ocr

import android.graphics.PointF

data class OcrWord(
    val text: String,
    val polygon: List<PointF>,
    val confidence: Float,
    val lineText: String
)
