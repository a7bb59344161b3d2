/*
 * Incoming OCR word whose nullable lineText the mapper replaces with an empty string.
 */
package com.example.howtospell.ocr

data class OcrWordDto(
    val text: String,
    val polygon: List<OcrPointDto>,
    val confidence: Float,
    val lineText: String?
)
