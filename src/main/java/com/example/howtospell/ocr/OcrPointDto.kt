package com.example.howtospell.ocr

data class OcrPointDto(
    val x: Float,
    val y: Float
)
