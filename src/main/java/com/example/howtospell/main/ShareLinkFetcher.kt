package com.example.howtospell.main

import com.example.howtospell.ApiClient
import com.example.howtospell.ShareLinkDto
import retrofit2.awaitResponse

/**
 * Thin wrapper around DictApi share-link endpoints.
 * Returns the response body, or null when the response is not successful.
 */
internal object ShareLinkFetcher {

    suspend fun fetchHanziShareLink(hanzi: String, provider: String = "", pinyin: String? = null, version: String? = null): ShareLinkDto? {
        val resp = ApiClient.dictApi.buildHanziShareLink(hanzi, provider, pinyin, version).awaitResponse()
        return if (resp.isSuccessful) resp.body() else null
    }

    suspend fun fetchDictShareLink(type: String, query: String, engine: String? = null, foreign: String? = null, zh: String? = null, audio: String? = null): ShareLinkDto? {
        val resp = ApiClient.dictApi.buildDictShareLink(type, query, engine, foreign, zh, audio).awaitResponse()
        return if (resp.isSuccessful) resp.body() else null
    }
}
