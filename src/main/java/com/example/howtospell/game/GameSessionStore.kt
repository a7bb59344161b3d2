/*
 * Holds in-memory sets of correctly answered word keys, grouped by dictionary type.
 */
package com.example.howtospell.game

/**
 * 游戏的答对记录（内存）：
 * - 按词库类型记录本次应用运行中已答对的单词 key
 *
 * 这里仅存内存，不持久化。
 */
object GameSessionStore {
    val correctKeysThisAppByType: MutableMap<String, MutableSet<String>> = mutableMapOf()
}
