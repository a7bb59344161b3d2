package com.example.howtospell.wordbook

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface WordBookApi {
    @GET("api/wordbook/list")
    fun list(@Query("type") type: String, @Query("fromMillis") fromMillis: Long?): Call<List<FavoriteDto>>

    @POST("api/wordbook/add")
    fun add(@Body body: AddFavoriteBody): Call<FavoriteDto>

    @DELETE("api/wordbook/delete")
    fun deleteByKey(@Query("type") type: String, @Query("key") key: String): Call<Void>

    @GET("api/wordbook/exists")
    fun exists(@Query("type") type: String, @Query("key") key: String): Call<ExistsResponse>
}
