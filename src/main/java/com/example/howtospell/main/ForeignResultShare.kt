/*
 * Fetches a share link for a foreign-language result and passes it to the activity's share flow,
 * or shows an error snackbar. Any exception from the fetch becomes null, so a failed request and a
 * blank URL end in the same snackbar.
 */
package com.example.howtospell.main

import com.example.howtospell.ShareLinkDto
import com.example.howtospell.ui.showSnack

internal suspend fun MainResultRenderer.shareForeignResult(
    shareType: String,
    finalZh: String,
    displayEnBig: String,
    singleForeignAudio: String?
) {
    val link: ShareLinkDto? = try {
        ShareLinkFetcher.fetchDictShareLink(
            type = shareType,
            query = if (shareType == "ZH") finalZh.trim() else displayEnBig,
            foreign = displayEnBig,
            zh = finalZh.trim(),
            audio = singleForeignAudio
        )
    } catch (e: Exception) {
        null
    }

    val url = link?.shareUrl?.takeIf { it.isNotBlank() }
    // A missing or blank cover falls back to a fixed image, used as both poster and thumbnail.
    val imageUrl = link?.coverUrl?.takeIf { it.isNotBlank() }
        ?: "https://www.share-host.example/share.png"

    if (!url.isNullOrBlank()) {
        activity.shareWordContent(
            webpageUrl = url,
            posterUrl = imageUrl,
            title = displayEnBig,
            description = "【${dictShareLabel(shareType)}⇋中文】${finalZh.trim()}",
            thumbImageUrl = imageUrl
        )
    } else {
        showSnack(activity.rootLayout, "分享链接生成失败，请稍后重试")
    }
}
