package com.example.howtospell.ocr

import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface OcrApi {
    @POST("api/ocr/read")
    fun readOcr(@Body image: RequestBody): Call<OcrResultDto>
}
