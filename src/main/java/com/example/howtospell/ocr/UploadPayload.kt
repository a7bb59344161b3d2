/*
 * Bundles image bytes with their upload width and height and a display-space RectF region.
 */
package com.example.howtospell.ocr

import android.graphics.RectF

data class UploadPayload(
    val bytes: ByteArray,
    val uploadWidth: Int,
    val uploadHeight: Int,
    val roiDisplayRect: RectF
)
