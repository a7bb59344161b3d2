/*
 * Converts an OCR result DTO into app-side models by mapping its words and its lines separately,
 * turning each DTO point into an android PointF, and returns both lists together as a pair.
 */
package com.example.howtospell.ocr

import android.graphics.PointF

object OcrResultMapper {
    fun mapOcrDtos(dto: OcrResultDto): Pair<List<OcrWord>, List<OcrLine>> {
        // Words keep the order and count of dto.words, and a null lineText becomes an empty
        // string.
        val words = dto.words.map { ow ->
            OcrWord(
                text = ow.text,
                polygon = ow.polygon.map { PointF(it.x, it.y) },
                confidence = ow.confidence,
                lineText = ow.lineText ?: ""
            )
        }
        val lines = dto.lines.map { ol ->
            OcrLine(
                text = ol.text,
                polygon = ol.polygon.map { PointF(it.x, it.y) }
            )
        }
        return words to lines
    }
}
