/*
 * Asks the activity's favorite repository in one batch call which keys exist under one dictionary
 * type; the caller chooses the thread.
 */
package com.example.howtospell.main

class ExistsMapLoader(
    private val renderer: MainResultRenderer,
    private val cardDictType: String,
    private val keys: List<String>
) {
    suspend fun load(): Map<String, Boolean> {
        return renderer.activity.favoriteRepository.existsBatch(
            dictType = cardDictType,
            keys = keys
        )
    }
}
