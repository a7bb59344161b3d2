package com.example.howtospell.ocr

data class OcrResultDto(
    val words: List<OcrWordDto>,
    val lines: List<OcrLineDto>
)
