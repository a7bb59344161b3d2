package com.example.howtospell.game

/**
 * Body for getLevelQuizzes: one level of one dictType.
 */
data class LevelGameRequest(
    val dictType: String,
    val levelName: String,
)
