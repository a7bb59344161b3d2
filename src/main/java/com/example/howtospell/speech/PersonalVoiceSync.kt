/*
 * Pulls the signed-in user's personal voice profile from the server and mirrors it into local
 * preferences. The request is an asynchronous Retrofit call, so the preferences change later, on
 * the callback. A returned profile id is stored and the Chinese voice is switched to the embed
 * voice. An empty result clears the id and moves off a dragon or embed voice. Network failures and
 * non-2xx responses are only logged and leave the preferences as they were.
 */
package com.example.howtospell.speech

import android.content.Context
import android.util.Log
import com.example.howtospell.ApiClient
import com.example.howtospell.prefs.AppPrefs
import com.example.howtospell.prefs.AuthPrefs
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object PersonalVoiceSync {
    private const val TAG = "PersonalVoiceSync"

    /**
     * Both entry points check login, so calling either one while logged out does nothing.
     */
    fun syncPersonalVoiceProfileIfNeeded(context: Context) {
        if (AuthPrefs.isLoggedIn(context)) {
            syncPersonalVoiceProfile(context)
        }
    }

    fun syncPersonalVoiceProfile(context: Context) {
        if (!AuthPrefs.isLoggedIn(context)) return
        ApiClient.personalVoiceApi.getProfile().enqueue(object : Callback<PersonalVoiceProfileResponse> {
            override fun onResponse(
                call: Call<PersonalVoiceProfileResponse>,
                response: Response<PersonalVoiceProfileResponse>
            ) {
                // A 401 gets its own log line but, like any other failure, changes no stored
                // setting.
                if (response.code() == 401) {
                    Log.w(TAG, "sync failed: unauthorized")
                    return
                }
                if (!response.isSuccessful) {
                    Log.w(TAG, "sync failed: code=${response.code()}")
                    return
                }
                // A null body, a null id and a whitespace-only id all become an empty string and
                // take the clearing branch.
                val profileId = response.body()?.speakerProfileId?.trim().orEmpty()
                if (profileId.isNotEmpty()) {
                    AppPrefs.setZhSpeakerProfileId(context, profileId)
                    AppPrefs.setVoiceNameZH(context, "DragonLatestNeural#embed")
                    Log.d(TAG, "synced personal voice profile and set voiceNameZH=DragonLatestNeural#embed")
                } else {
                    AppPrefs.clearZhSpeakerProfileId(context)
                    val currentZh = AppPrefs.getVoiceNameZH(context)
                    // Only a voice whose name mentions dragon or embed is reset, so a standard
                    // voice the user picked is kept; "DragonLatestNeural#embed" becomes the
                    // Xiaoxiao voice.
                    if (currentZh.contains("dragon", ignoreCase = true) || currentZh.contains("embed", ignoreCase = true)) {
                        AppPrefs.setVoiceNameZH(context, "zh-CN-XiaoxiaoNeural")
                    }
                    Log.d(TAG, "no personal voice profile for current user")
                }
            }

            override fun onFailure(call: Call<PersonalVoiceProfileResponse>, t: Throwable) {
                Log.w(TAG, "sync failed: ${t.localizedMessage}")
            }
        })
    }
}
