/*
 * Three display modes, each a fixed enum constant with a stable ordinal.
 */
package com.example.howtospell.wordbook

enum class DisplayMode { EN_ONLY, EN_PINYIN, EN_PINYIN_GROUP }
