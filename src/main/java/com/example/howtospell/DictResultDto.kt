/*
 * Holds one dictionary lookup result: query, foreign and Chinese text, access flags and optional
 * audio.
 */
package com.example.howtospell

/**
 * Omitted audio fields default to none.
 */
data class DictResultDto(
    val type: String,
    val query: String,
    val foreign: String,
    val zh: String,
    val canUse: Boolean,
    val vipRequired: Boolean,
    val reason: String?,
    val membershipLevel: String?,

    // 是否服务端预生成了 TTS
    val prebuiltTts: Boolean = false,

    // 多段音频
    val audioSegments: List<String> = emptyList(),

    // 单条音频 url
    val singleForeignAudio: String? = null,
    val singleNativeAudio: String? = null
)
