package com.example.howtospell.game

/** 复习详情显示档位 */
enum class ReviewDetailMode {
    /** 只显示单词 */
    WORD_ONLY,

    /** 显示单词+释义 */
    WORD_AND_MEANING,

    /** 显示单词+释义+选项（"你选的" vs "正确"） */
    WORD_MEANING_AND_CHOICE
}
