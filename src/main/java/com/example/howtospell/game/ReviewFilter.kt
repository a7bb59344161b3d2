package com.example.howtospell.game

/** 复习筛选：全部 / 仅对 / 仅错 */
enum class ReviewFilter {
    ALL,
    CORRECT,
    WRONG
}
