/*
 * Declares the Retrofit calls for the personal voice feature: reading the profile, checking
 * whether a speaker's sample exists, uploading audio with name, company and locale parts to create
 * a voice, and deleting a voice by the four ids that creation returns. Each method returns an
 * unexecuted Call.
 */
package com.example.howtospell.speech

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface PersonalVoiceApi {
  @GET("/api/personal-voice/profile")
  fun getProfile(): Call<PersonalVoiceProfileResponse>

  @GET("/api/personal-voice/sample/status")
  fun getSampleStatus(@Query("speakerProfileId") speakerProfileId: String): Call<PersonalVoiceSampleStatusResponse>

  @Multipart
  @POST("/api/personal-voice/create")
  fun createPersonalVoice(
    @Part("voiceTalentName") voiceTalentName: RequestBody,
    @Part("companyName") companyName: RequestBody,
    @Part("locale") locale: RequestBody,
    @Part audio: MultipartBody.Part
  ): Call<PersonalVoiceCreateResponse>

  @POST("/api/personal-voice/delete")
  fun deletePersonalVoice(@Body body: PersonalVoiceDeleteRequest): Call<Void>
}
