package com.example.howtospell.ocr

data class OcrLineDto(
    val text: String,
    val polygon: List<OcrPointDto>
)
