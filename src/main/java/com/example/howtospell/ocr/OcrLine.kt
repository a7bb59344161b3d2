package com.example.howtospell.ocr

import android.graphics.PointF

data class OcrLine(
    val text: String,
    val polygon: List<PointF>
)
