/*
 * Shares web pages and images to WeChat through its open SDK. Each public share method first
 * checks that WeChat is installed. It then starts a new background thread that downloads the image
 * and draws a 360×189 thumbnail with white margins. The thumbnail is JPEG-compressed towards 32 KB
 * and placed in a SendMessageToWX request, which goes out through the lazily created API. Failures
 * after the install check reach the optional onError callback on that background thread, not on
 * the caller's thread.
 */
package com.example.howtospell

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.Log
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class WxShareHelper(private val context: Context) {

    /**
     * Created on first access, and registerApp runs once at that point, so every later call reuses
     * the same registered instance.
     */
    private val api: IWXAPI by lazy {
        WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true).apply {
            registerApp("YOUR_WECHAT_APP_ID")
        }
    }

    /**
     * The first call also creates and registers the lazy API.
     */
    fun isWechatInstalled(): Boolean = api.isWXAppInstalled

    /**
     * Sends a link card to a single chat; if the thumbnail cannot be downloaded, the whole share
     * is abandoned and reported through onError.
     */
    fun shareWebPageToSession(
        webpageUrl: String,
        title: String,
        description: String,
        thumbImageUrl: String,
        onError: ((String) -> Unit)? = null
    ) {
        // This check runs on the caller's thread, so only this error reaches onError
        // synchronously.
        if (!isWechatInstalled()) {
            onError?.invoke("未检测到微信客户端")
            return
        }

        // Android does not allow network access on the main thread, so downloading, encoding and
        // sending all happen here, and the callbacks below fire on this thread.
        thread {
            try {
                // Throws IllegalStateException when the download fails; the catch below turns that
                // exception into the error message.
                val thumbData = downloadAndCompressThumb(thumbImageUrl)
                val webpage = WXWebpageObject().apply {
                    this.webpageUrl = webpageUrl
                }
                val msg = WXMediaMessage(webpage).apply {
                    this.title = title
                    this.description = description
                    this.thumbData = thumbData
                }
                val req = SendMessageToWX.Req().apply {
                    transaction = buildTransaction("webpage")
                    message = msg
                    scene = SendMessageToWX.Req.WXSceneSession
                }
                // A false result is reported as a failure; a true result returns silently with
                // nothing further observed here.
                val ok = api.sendReq(req)
                if (!ok) {
                    onError?.invoke("调用微信分享失败")
                }
            } catch (e: Exception) {
                Log.e("WxShareHelper", "shareWebPageToSession error", e)
                // A null exception message falls back to the generic unknown-error text.
                onError?.invoke("微信分享失败：${e.message ?: "未知错误"}")
            }
        }
    }

    /**
     * Uses the same pipeline as the timeline variant; only the scene and the log and error labels
     * differ.
     */
    fun shareImageToSession(imageUrl: String, onError: ((String) -> Unit)? = null) {
        shareImage(
            imageUrl = imageUrl,
            scene = SendMessageToWX.Req.WXSceneSession,
            actionName = "shareImageToSession",
            errorPrefix = "微信图片分享失败",
            onError = onError
        )
    }

    fun shareImageToTimeline(imageUrl: String, onError: ((String) -> Unit)? = null) {
        shareImage(
            imageUrl = imageUrl,
            scene = SendMessageToWX.Req.WXSceneTimeline,
            actionName = "shareImageToTimeline",
            errorPrefix = "微信朋友圈分享失败",
            onError = onError
        )
    }

    /**
     * Appends the millisecond clock to the type, giving "image" followed by the current millis;
     * two requests of one type in the same millisecond get the same id.
     */
    private fun buildTransaction(type: String): String {
        return "${type}${System.currentTimeMillis()}"
    }

    /**
     * Shared by both image-share entry points: scene picks chat or timeline, actionName labels the
     * log entry, and errorPrefix starts the message passed to onError.
     */
    private fun shareImage(
        imageUrl: String,
        scene: Int,
        actionName: String,
        errorPrefix: String,
        onError: ((String) -> Unit)? = null
    ) {
        if (!isWechatInstalled()) {
            onError?.invoke("未检测到微信客户端")
            return
        }

        thread {
            try {
                val bitmap = downloadBitmap(imageUrl)
                // A non-200 response or undecodable data yields null, which is reported directly
                // without throwing.
                if (bitmap == null) {
                    onError?.invoke("图片下载失败")
                    return@thread
                }
                // The full downloaded bitmap is sent as the image; only the thumbnail is scaled
                // and compressed.
                val wxImage = WXImageObject(bitmap)
                val msg = WXMediaMessage().apply {
                    mediaObject = wxImage
                    val thumbBitmap = createWechatThumbBitmap(bitmap)
                    thumbData = compressBitmap(thumbBitmap, 32 * 1024)
                }
                val req = SendMessageToWX.Req().apply {
                    transaction = buildTransaction("image")
                    message = msg
                    this.scene = scene
                }
                val ok = api.sendReq(req)
                if (!ok) {
                    onError?.invoke("调用微信图片分享失败")
                }
            } catch (e: Exception) {
                Log.e("WxShareHelper", "$actionName error", e)
                onError?.invoke("$errorPrefix：${e.message ?: "未知错误"}")
            }
        }
    }

    /**
     * Any download failure becomes an exception, so a web-page share aborts instead of sending
     * without a thumbnail.
     */
    private fun downloadAndCompressThumb(imageUrl: String): ByteArray {
        val original = downloadBitmap(imageUrl) ?: throw IllegalStateException("缩略图下载失败")
        val scaled = createWechatThumbBitmap(original)
        return compressBitmap(scaled, 32 * 1024)
    }

    /**
     * Fits src inside the canvas with at least a 10 px margin, keeps the aspect ratio and centres
     * it on white; a 1000×500 source gives scaleX 0.34 and scaleY 0.338, so it is drawn at 338×169
     * with left 11 and top 10.
     */
    private fun createWechatThumbBitmap(src: Bitmap): Bitmap {
        val targetWidth = 360
        val targetHeight = 189
        val canvasBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(canvasBitmap)
        canvas.drawColor(Color.WHITE)

        val scaleX = (targetWidth - 20).toFloat() / src.width
        val scaleY = (targetHeight - 20).toFloat() / src.height
        // The smaller scale keeps the whole image visible; small sources are enlarged, since the
        // scale can exceed 1.
        val scale = minOf(scaleX, scaleY)

        // coerceAtLeast(1) keeps a very thin source from producing a zero-width or zero-height
        // destination rect.
        val dstWidth = (src.width * scale).toInt().coerceAtLeast(1)
        val dstHeight = (src.height * scale).toInt().coerceAtLeast(1)
        val left = (targetWidth - dstWidth) / 2
        val top = (targetHeight - dstHeight) / 2

        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        canvas.drawBitmap(src, null, Rect(left, top, left + dstWidth, top + dstHeight), paint)
        return canvasBitmap
    }

    /**
     * Returns null for any status other than 200; connection and read errors throw and are left to
     * the caller's catch block.
     */
    private fun downloadBitmap(imageUrl: String): Bitmap? {
        val conn = (URL(imageUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 10_000
            instanceFollowRedirects = true
            doInput = true
            useCaches = false
            setRequestProperty("Accept", "image/*,*/*;q=0.8")
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("Pragma", "no-cache")
        }

        try {
            conn.connect()
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                return null
            }

            val input = conn.inputStream
            val bitmap = BitmapFactory.decodeStream(input)
            input.close()
            return bitmap
        } finally {
            // Runs on every path, including the early null return and thrown exceptions.
            conn.disconnect()
        }
    }

    /**
     * Re-encodes as JPEG at falling quality until the result fits maxBytes, starting at 92 and
     * dropping by 6 (92, 86, … 26, 20); at most 13 encodes run, and the last one is returned even
     * if it is still larger than maxBytes.
     */
    private fun compressBitmap(
        bitmap: Bitmap,
        maxBytes: Int
    ): ByteArray {
        var quality = 92
        var bytes: ByteArray
        do {
            val output = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)
            bytes = output.toByteArray()
            quality -= 6
        } while (bytes.size > maxBytes && quality >= 20)
        return bytes
    }
}
