/*
 * Share link with optional cover and GIF URLs, null by default.
 */
package com.example.howtospell

data class ShareLinkDto(
    val shareUrl: String,     // 分享链接
    val coverUrl: String? = null,
    val gifUrl: String? = null
)
