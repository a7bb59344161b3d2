/*
 * Queries the favorite repository in one batch for which keys exist under "ZH".
 */
package com.example.howtospell.main

internal suspend fun MainResultRenderer.loadZhExistsMap(keys: List<String>): Map<String, Boolean> {
    return activity.favoriteRepository.existsBatch("ZH", keys)
}
