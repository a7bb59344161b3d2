/*
 * Headword list for one dictionary type and level name.
 */
package com.example.howtospell.game

data class DrillHeadwords(
    val dictType: String,
    val levelName: String,
    val words: List<String>,
)
