/*
 * Fetches a share link for one Chinese character and passes it to the activity's share flow, or
 * shows the failure snackbar. The request names the provider and sends the top reading's pinyin
 * and the version. Any exception becomes null, which, like a blank URL, leads to the snackbar.
 */
package com.example.howtospell.main

import com.example.howtospell.ShareLinkDto
import com.example.howtospell.ui.showSnack

internal suspend fun MainResultRenderer.shareZhGif(
    character: String,
    topReadingPinyin: String?,
    version: String,
    dictHtml: String,
    title: String
) {
    val link: ShareLinkDto? = try {
        ShareLinkFetcher.fetchHanziShareLink(
            hanzi = character,
            provider = "hanyuguoxue",
            pinyin = topReadingPinyin,
            version = version
        )
    } catch (e: Exception) {
        null
    }

    val url = link?.shareUrl?.takeIf { it.isNotBlank() }
    val imageUrl = link?.coverUrl?.takeIf { it.isNotBlank() } ?: "https://www.share-host.example/share.png"
    // The description is built from the character and its dictionary HTML before the URL check,
    // but it is only used when sharing goes ahead.
    val detail = buildZhShareDescription(character, dictHtml)

    if (!url.isNullOrBlank()) {
        activity.shareWordContent(
            webpageUrl = url,
            posterUrl = imageUrl,
            title = title,
            description = detail.toString(),
            thumbImageUrl = imageUrl
        )
    } else {
        showSnack(activity.rootLayout, "分享链接生成失败，请稍后重试")
    }
}
