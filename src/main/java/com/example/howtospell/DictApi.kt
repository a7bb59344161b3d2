/*
 * Declares the Retrofit endpoints for dictionary lookup, single-item English TTS, and building
 * share links for dictionary results and single characters; each method returns a Call that the
 * caller must run. Optional parameters default to null, and Retrofit leaves null query parameters
 * out of the URL, so the server sees only the values the caller sets.
 */
package com.example.howtospell

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface DictApi {
    @GET("api/dict/lookup")
    fun lookup(
        @Query("type") type: String,
        @Query("query") query: String,
        @Query("engine") engine: String? = null,
        @Query("pinyin") pinyin: String? = null,
        @Query("fromLocale") fromLocale: String? = null,
        @Query("voice") voice: String? = null
    ): Call<DictResultDto>

    @GET("api/english-tts/single")
    fun englishTtsSingle(
        @Query("type") type: String,
        @Query("query") query: String,
        @Query("voice") voice: String? = null
    ): Call<EnglishTtsSingleDto>

    @GET("share/dict-link")
    fun buildDictShareLink(
        @Query("type") type: String,
        @Query("query") query: String,
        @Query("engine") engine: String? = null,
        @Query("foreign") foreign: String? = null,
        @Query("zh") zh: String? = null,
        @Query("audio") audio: String? = null
    ): retrofit2.Call<ShareLinkDto>

    /**
     * Kotlin names differ from the query names here: pinyin is sent as py and version as v.
     */
    @GET("share/hanzi-link")
    fun buildHanziShareLink(
        @Query("ch") ch: String,
        @Query("provider") provider: String? = null,
        @Query("py") pinyin: String? = null,
        @Query("v") version: String? = null,
        @Query("words") words: String? = null
    ): retrofit2.Call<ShareLinkDto>
}
