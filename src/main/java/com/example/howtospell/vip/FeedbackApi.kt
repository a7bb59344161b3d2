/*
 * Retrofit call that posts a FeedbackSubmitRequest to api/feedback; callers read the status from
 * the returned Response.
 */
package com.example.howtospell.vip

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface FeedbackApi {
    @POST("api/feedback")
    suspend fun submitFeedback(
        @Body request: FeedbackSubmitRequest
    ): Response<FeedbackSubmitResponse>
}
