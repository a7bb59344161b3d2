/*
 * Shows a share dialog with a poster preview and five share targets, and sends each choice to a
 * WeChat helper, to ShareProxyActivity, or to the system chooser. shareCurrent and shareWordResult
 * both go through showPosterShareDialog, which takes one callback per target. The app-wide share
 * uses fixed URLs built from shareBaseUrl, while word results pass their own URLs. WeChat chat
 * shares try a web page first, then the poster image, then the system chooser. Timeline shares try
 * the image first, then the chooser.
 */
package com.example.howtospell.main

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import com.example.howtospell.R
import com.example.howtospell.ServerConfig
import com.example.howtospell.WxShareHelper
import com.example.howtospell.share.ShareProxyActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MainShareHelper(
    private val activity: Activity,
    private val etSearch: EditText
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling later ones. Dispatchers.Main lets the
     * launched block call startActivity directly.
     */
    private val shareScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Lazy, so WxShareHelper is only built when a WeChat option is first tapped.
     */
    private val wxShareHelper by lazy { WxShareHelper(activity) }
    // 推广域名; the local setting points it at ServerConfig's local server.
    private val shareBaseUrl = if (ServerConfig.CURRENT_ENV == ServerConfig.Env.LOCAL) ServerConfig.BASE_HTTP_URL.trimEnd('/')
        else "https://www.dictshare.example"
    /**
     * The share URL is shareBaseUrl with a trailing slash. The landing URL is the same value.
     */
    private val appShareUrl = "${shareBaseUrl}/"
    private val appShareLandingUrl = appShareUrl
    private val appShareTitle = "推荐你一个很好用的学习词典:夯词词典：查得快，也记得住"
    private val appShareDescription = "支持语音、文字、拍照输入，内容精简清晰、可自动播报，让“查询”变成“记住”。"
    private val appShareImageUrl = "${shareBaseUrl}/share/icon"
    private val appSharePosterUrl = "${shareBaseUrl}/share.png"

    /**
     * trimIndent strips the shared leading indentation, so the landing URL sits alone on the last
     * line of the text.
     */
    private val appShareText = """
        推荐你一个很好用的学习词典：夯词词典：查得快，也记得住。
        支持语音、文本、拍照输入，内容精简清晰并可自动播报；结合汉字笔顺、组词详解、英语等多语种查词和学习功能，把“查询”变成“记住”。
        $appShareLandingUrl
    """.trimIndent()

    /**
     * dictType is not read. Every call opens the app-wide poster share dialog.
     */
    fun shareCurrent(dictType: DictionaryType) {
        shareAppPage()
    }

    private fun shareHanziPage() {
        // Null text or whitespace-only input ends up blank, and a prompt is shared instead of a
        // link.
        val query = etSearch.text?.toString()?.trim().orEmpty()
        if (query.isBlank()) {
            sharePlainText("请输入要分享的汉字")
            return
        }

        // Only the first character of the query is sent: for example, "你好" becomes "你".
        val token = query.first().toString()
        shareScope.launch {
            val shareUrl = try {
                // The current time in milliseconds is sent as the version, so each request carries
                // a different value. A thrown exception and a null link both lead to the failure
                // message below.
                val shareLink = ShareLinkFetcher.fetchHanziShareLink(
                    hanzi = token,
                    provider = "hanyuguoxue",
                    version = System.currentTimeMillis().toString()
                )
                shareLink?.shareUrl
            } catch (e: Exception) {
                null
            }

            // A non-blank link is shared as plain text through the system chooser.
            if (!shareUrl.isNullOrBlank()) {
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, shareUrl)
                }
                activity.startActivity(Intent.createChooser(shareIntent, "分享"))
            } else {
                sharePlainText("分享链接生成失败，请稍后重试")
            }
        }
    }
    /**
     * The app's fixed title, description, icon and poster URLs feed the same fallback chain that
     * shareWordResult uses with its own values.
     */
    private fun shareAppPage() {
        showPosterShareDialog(
            posterUrl = appSharePosterUrl,
            onShareWechat = {
                // 网页分享失败时改发海报图片，再失败则走系统分享
                wxShareHelper.shareWebPageToSession(
                    webpageUrl = appShareUrl,
                    title = appShareTitle,
                    description = appShareDescription,
                    thumbImageUrl = appShareImageUrl,
                    onError = { e ->
                        wxShareHelper.shareImageToSession(
                            imageUrl = appSharePosterUrl,
                            onError = { e -> shareSystemPoster(appSharePosterUrl) }
                        )
                    }
                )
            },
            onShareTimeline = {
                wxShareHelper.shareImageToTimeline(
                    imageUrl = appSharePosterUrl,
                    onError = { e -> shareSystemPoster(appSharePosterUrl) }
                )
            },
            onShareXhs = {
                sharePosterToPackage("com.xingin.xhs", appSharePosterUrl)
            },
            onShareQq = {
                sharePosterToPackage("com.tencent.mobileqq", appSharePosterUrl)
            },
            onShareMore = {
                shareSystemPoster(appSharePosterUrl)
            }
        )
    }

    fun shareWordResult(
        webpageUrl: String,
        posterUrl: String,
        title: String,
        description: String,
        thumbImageUrl: String? = null
    ) {
        // A null or blank thumbnail falls back to the poster. For example, thumbImageUrl "" gives
        // thumbUrl equal to posterUrl.
        val thumbUrl = if (thumbImageUrl.isNullOrBlank()) posterUrl else thumbImageUrl
        showPosterShareDialog(
            posterUrl = posterUrl,
            onShareWechat = {
                wxShareHelper.shareWebPageToSession(
                    webpageUrl = webpageUrl,
                    title = title,
                    description = description,
                    thumbImageUrl = thumbUrl,
                    onError = { e ->
                        wxShareHelper.shareImageToSession(
                            imageUrl = posterUrl,
                            onError = { e -> shareSystemPoster(posterUrl) }
                        )
                    }
                )
            },
            onShareTimeline = {
                wxShareHelper.shareImageToTimeline(
                    imageUrl = posterUrl,
                    onError = { e -> shareSystemPoster(posterUrl) }
                )
            },
            onShareXhs = {
                sharePosterToPackage("com.xingin.xhs", posterUrl)
            },
            onShareQq = {
                sharePosterToPackage("com.tencent.mobileqq", posterUrl)
            },
            onShareMore = {
                shareSystemPoster(posterUrl)
            }
        )
    }

    private fun showPosterShareDialog(
        posterUrl: String,
        onShareWechat: () -> Unit,
        onShareTimeline: () -> Unit,
        onShareXhs: () -> Unit,
        onShareQq: () -> Unit,
        onShareMore: () -> Unit
    ) {
        // The view is inflated without a parent. The dialog window's size is set after the dialog
        // is shown.
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_share_preview, null)
        val ivPoster = dialogView.findViewById<ImageView>(R.id.ivPosterPreview)
        val btnClose = dialogView.findViewById<ImageButton>(R.id.btnCloseShare)
        val itemWechat = dialogView.findViewById<LinearLayout>(R.id.itemShareWechat)
        val itemTimeline = dialogView.findViewById<LinearLayout>(R.id.itemShareTimeline)
        val itemXhs = dialogView.findViewById<LinearLayout>(R.id.itemShareXhs)
        val itemQq = dialogView.findViewById<LinearLayout>(R.id.itemShareQq)
        val itemMore = dialogView.findViewById<LinearLayout>(R.id.itemShareMore)

        // Glide loads the poster into the preview asynchronously, tied to the activity, so the
        // dialog can appear before the image does.
        Glide.with(activity).load(posterUrl).into(ivPoster)

        // show() creates the dialog, so dialog.window is available for the settings that follow.
        val dialog = AlertDialog.Builder(activity)
            .setView(dialogView)
            .show()
        // The transparent background lets the layout's own background show, and the window fills
        // the screen width.
        dialog.window?.let { window ->
            window.setBackgroundDrawableResource(android.R.color.transparent)
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        btnClose.setOnClickListener { dialog.dismiss() }
        // Each item closes the dialog before running its callback, so the dialog is gone by the
        // time the share screen opens.
        itemWechat.setOnClickListener {
            dialog.dismiss()
            onShareWechat()
        }
        itemTimeline.setOnClickListener {
            dialog.dismiss()
            onShareTimeline()
        }
        itemXhs.setOnClickListener {
            dialog.dismiss()
            onShareXhs()
        }
        itemQq.setOnClickListener {
            dialog.dismiss()
            onShareQq()
        }
        itemMore.setOnClickListener {
            dialog.dismiss()
            onShareMore()
        }
    }

    private fun sharePosterToPackage(packageName: String, posterUrl: String) {
        // The poster URL and target package go into ShareProxyActivity's intent. The same method
        // serves both package names used above.
        val intent = ShareProxyActivity.buildIntent(
            activity = activity,
            imageUrl = posterUrl,
            packageName = packageName,
            chooserTitle = "分享"
        )
        activity.startActivity(intent)
    }

    /**
     * No package name is given here, unlike sharePosterToPackage. This is the last step of every
     * fallback chain.
     */
    private fun shareSystemPoster(posterUrl: String) {
        val intent = ShareProxyActivity.buildIntent(
            activity = activity,
            imageUrl = posterUrl,
            chooserTitle = "分享"
        )
        activity.startActivity(intent)
    }

    /**
     * Wrapping the intent in createChooser makes the system show its picker with the "分享" title.
     */
    private fun sharePlainText(content: String) {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, content)
        }
        activity.startActivity(Intent.createChooser(shareIntent, "分享"))
    }
}
