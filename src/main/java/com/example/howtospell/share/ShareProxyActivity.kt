/*
 * Sets no content view. It takes an image URL, an optional target package and a chooser title from
 * the intent made by buildIntent, downloads the image into the app cache, and shares it as a
 * FileProvider content URI. The download runs on a worker thread, and the result returns to the
 * main thread through runOnUiThread, which first checks that the activity is still alive. Every
 * path after the blank-URL check ends in finish().
 */
package com.example.howtospell.share

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * 轻量代理页：
 * 接收业务页传入的图片URL参数，下载后通过系统分享面板或指定应用分享。
 */
class ShareProxyActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val imageUrl = intent.getStringExtra(EXTRA_IMAGE_URL)?.trim().orEmpty()
        // A blank package is treated as none, which sends the share through the chooser.
        val targetPackage = intent.getStringExtra(EXTRA_PACKAGE_NAME)?.trim()
            ?.takeIf { it.isNotBlank() }
        val chooserTitle = intent.getStringExtra(EXTRA_CHOOSER_TITLE)?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: "分享"

        if (imageUrl.isBlank()) {
            Toast.makeText(this, "分享失败，请稍后重试", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Network I/O must stay off the main thread. Any exception from the download, including a
        // non-2xx status, becomes a null URI and the failure toast.
        thread {
            val shareUri = try {
                downloadToShareUri(imageUrl)
            } catch (_: Exception) {
                null
            }

            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread

                if (shareUri == null) {
                    Toast.makeText(this, "海报生成失败，请稍后重试", Toast.LENGTH_SHORT).show()
                    finish()
                    return@runOnUiThread
                }

                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    // 同时通过 EXTRA_STREAM 与 ClipData 提供 URI，并授予读权限。
                    setDataAndType(shareUri, "image/png")
                    putExtra(Intent.EXTRA_STREAM, shareUri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    clipData = ClipData.newUri(contentResolver, "share_image", shareUri)
                    targetPackage?.let { setPackage(it) }
                }

                try {
                    // An explicit grant to the named package, alongside the intent's grant flag.
                    if (targetPackage != null) {
                        // 先手动授权再启动目标应用。
                        grantUriPermission(
                            targetPackage,
                            shareUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                        )
                        startActivity(shareIntent)
                    } else {
                        startActivity(Intent.createChooser(shareIntent, chooserTitle))
                    }
                } catch (_: ActivityNotFoundException) {
                    shareIntent.setPackage(null)
                    startActivity(Intent.createChooser(shareIntent, chooserTitle))
                } finally {
                    // Runs whether the launch succeeded or threw, so this activity never stays
                    // open.
                    finish()
                }
            }
        }
    }

    /**
     * Every earlier file in the directory is deleted first, so a URI from a previous share no
     * longer resolves.
     */
    private fun downloadToShareUri(imageUrl: String): Uri {
        val dir = File(cacheDir, "shared_images")
        if (!dir.exists()) dir.mkdirs()

        // 每次分享前清理历史文件，避免cache持续堆积；失败不影响本次分享。
        dir.listFiles()?.forEach { oldFile ->
            if (oldFile.isFile) {
                runCatching { oldFile.delete() }
            }
        }

        // The millisecond timestamp keeps names distinct between successive shares.
        val outFile = File(dir, "share_${System.currentTimeMillis()}.png")
        // 15000 ms each for connecting and reading, so a stalled server fails after about 15
        // seconds per phase.
        val conn = (URL(imageUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000
            readTimeout = 15000
            instanceFollowRedirects = true
            useCaches = false
            // 明确声明优先图片类型。
            setRequestProperty("Accept", "image/png,image/*,*/*;q=0.8")
        }
        conn.connect()
        val code = conn.responseCode
        if (code !in 200..299) {
            conn.disconnect()
            throw IllegalStateException("download failed: ${conn.responseCode}")
        }
        conn.inputStream.use { inputStream ->
            FileOutputStream(outFile).use { outputStream ->
                inputStream.copyTo(outputStream)
            }
        }
        conn.disconnect()
        // Needs a FileProvider declared with this authority whose paths cover cache/shared_images.
        // Otherwise getUriForFile throws, and the caller shows the failure toast.
        return FileProvider.getUriForFile(
            this,
            "${packageName}.fileprovider",
            outFile
        )
    }

    companion object {
        private const val EXTRA_IMAGE_URL = "image_url"
        private const val EXTRA_PACKAGE_NAME = "package_name"
        private const val EXTRA_CHOOSER_TITLE = "chooser_title"

        /**
         * A null packageName is stored as a null extra, which onCreate reads back as no target and
         * answers with the chooser.
         */
        fun buildIntent(
            activity: Activity,
            imageUrl: String,
            packageName: String? = null,
            chooserTitle: String = "分享"
        ): Intent = Intent(activity, ShareProxyActivity::class.java).apply {
            putExtra(EXTRA_IMAGE_URL, imageUrl)
            putExtra(EXTRA_PACKAGE_NAME, packageName)
            putExtra(EXTRA_CHOOSER_TITLE, chooserTitle)
        }
    }
}
