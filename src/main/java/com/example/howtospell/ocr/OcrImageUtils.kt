package com.example.howtospell.ocr

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import android.util.Log
import android.widget.ImageView
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.max
import kotlin.math.min

object OcrImageUtils {

    private const val TAG = "OcrImageUtils"

    /**
     * The rect the drawable occupies inside the ImageView, in view coordinates.
     * Null while the view is not laid out or has no sized drawable.
     */
    fun getDisplayedImageRect(imageView: ImageView): RectF? {
        val d = imageView.drawable ?: return null
        if (d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0) return null
        if (imageView.width <= 0 || imageView.height <= 0) return null
        val rect = RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
        imageView.imageMatrix.mapRect(rect)
        rect.offset(imageView.paddingLeft.toFloat(), imageView.paddingTop.toFloat())
        return rect
    }

    /**
     * View coordinates -> drawable (bitmap) coordinates, through the inverse of the image matrix.
     */
    fun mapPointsViewToBitmap(imageView: ImageView, viewPoints: List<PointF>): List<PointF>? {
        if (imageView.drawable == null) return null
        val inverse = Matrix()
        if (!imageView.imageMatrix.invert(inverse)) return null
        val pts = FloatArray(viewPoints.size * 2)
        for (i in viewPoints.indices) {
            pts[2 * i] = viewPoints[i].x - imageView.paddingLeft
            pts[2 * i + 1] = viewPoints[i].y - imageView.paddingTop
        }
        inverse.mapPoints(pts)
        return viewPoints.indices.map { PointF(pts[2 * it], pts[2 * it + 1]) }
    }

    /**
     * Crops the quad's bounds out of the source photo, scales the long side down to targetLongSide
     * and compresses to JPEG. bitmapW/bitmapH is the size the quad was measured in (the displayed
     * drawable); the decoded photo may differ from it, so the quad is rescaled first.
     */
    fun prepareUploadPayloadUsingBitmapSpaceQuad(
        sourceFile: File,
        quadBitmapSpace: List<PointF>,
        bitmapW: Int,
        bitmapH: Int,
        targetLongSide: Int,
        jpegQuality: Int,
        roiDisplayRect: RectF
    ): UploadPayload? {
        return try {
            val decoded = BitmapFactory.decodeFile(sourceFile.absolutePath) ?: return null
            val source = rotateByExif(sourceFile, decoded)

            val sx = source.width.toFloat() / bitmapW
            val sy = source.height.toFloat() / bitmapH
            val left = (quadBitmapSpace.minOf { it.x } * sx).toInt().coerceIn(0, source.width - 1)
            val top = (quadBitmapSpace.minOf { it.y } * sy).toInt().coerceIn(0, source.height - 1)
            val right = (quadBitmapSpace.maxOf { it.x } * sx).toInt().coerceIn(left + 1, source.width)
            val bottom = (quadBitmapSpace.maxOf { it.y } * sy).toInt().coerceIn(top + 1, source.height)
            val cropW = right - left
            val cropH = bottom - top

            val scale = min(1f, targetLongSide.toFloat() / max(cropW, cropH))
            val m = Matrix().apply { setScale(scale, scale) }
            val upload = Bitmap.createBitmap(source, left, top, cropW, cropH, m, true)

            val out = ByteArrayOutputStream()
            upload.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out)
            UploadPayload(
                bytes = out.toByteArray(),
                uploadWidth = upload.width,
                uploadHeight = upload.height,
                roiDisplayRect = roiDisplayRect
            )
        } catch (e: Exception) {
            Log.e(TAG, "prepare upload failed", e)
            null
        }
    }

    // ImageView shows the photo upright, so the decoded pixels are turned the same way.
    private fun rotateByExif(file: File, bitmap: Bitmap): Bitmap {
        val degrees = try {
            ExifInterface(file.absolutePath).rotationDegrees
        } catch (_: Exception) {
            0
        }
        if (degrees == 0) return bitmap
        val m = Matrix().apply { postRotate(degrees.toFloat()) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, true)
    }
}
