/*
 * Retrofit interface of suspend calls to the game endpoints, so callers must run them inside
 * coroutines. Config and drill headwords are fetched by GET with query parameters. The drill,
 * flash and level rounds are posted as JSON bodies, and each returns a GameRoundDto.
 */
package com.example.howtospell.game

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface GameApi {
    @GET("api/game/config")
    suspend fun getConfig(@Query("dictType") dictType: String): GameConfig

    @POST("api/game/drill")
    suspend fun getDrillQuizzes(@Body request: DrillEntriesRequest): GameRoundDto

    @GET("api/game/drill-words")
    suspend fun getDrillWords(
        @Query("dictType") dictType: String,
        @Query("levelName") levelName: String,
    ): DrillHeadwords

    @POST("api/game/flash")
    suspend fun getFlashQuizzes(@Body request: FlashGameRequest): GameRoundDto

    @POST("api/game/level-round")
    suspend fun getLevelQuizzes(@Body request: LevelGameRequest): GameRoundDto
}
