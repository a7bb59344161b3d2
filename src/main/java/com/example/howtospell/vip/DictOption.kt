package com.example.howtospell.vip

/**
 * 词典选项
 */
data class DictOption(
    val key: String,
    val title: String
)
