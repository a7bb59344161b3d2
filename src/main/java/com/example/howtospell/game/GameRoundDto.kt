package com.example.howtospell.game

// 👉 本场 round
data class GameRoundDto(
    val quizzes: List<GameQuizDto>
)
