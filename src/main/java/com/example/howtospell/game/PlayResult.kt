/*
 * Holds one played answer: the English word, correct and distractor meanings, the nullable choice,
 * correctness and a millisecond time.
 */
package com.example.howtospell.game

data class PlayResult(
    val en: String,            // 英文单词
    val correctZh: String,     // 正确中文释义
    val wrongZh: String,       // 干扰项
    val chosenZh: String?,     // 用户选择（可为空）
    val isCorrect: Boolean,
    val timeMillis: Long,
    val fullZh: String,        // 完整释义
    val groupWords: String? = null
)
