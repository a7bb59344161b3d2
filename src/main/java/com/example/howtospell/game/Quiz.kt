/*
 * Holds one question: a word with correct, distractor and full meanings.
 */
package com.example.howtospell.game

data class Quiz(
    val en: String,
    val correctZh: String,
    val wrongZh: String,
    val fullZh: String,
    val groupWords: String? = null
)
