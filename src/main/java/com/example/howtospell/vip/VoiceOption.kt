package com.example.howtospell.vip

/**
 * 音色选项
 */
data class VoiceOption(
    val key: String,
    val label: String
)
