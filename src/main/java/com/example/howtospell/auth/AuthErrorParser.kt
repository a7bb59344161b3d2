/*
 * Extracts a readable message from an HTTP error body and returns an empty string when none can be
 * found.
 */
package com.example.howtospell.auth

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParser
import okhttp3.ResponseBody

object AuthErrorParser {
    private const val TAG = "AuthErrorParser"
    private val gson = Gson()

    /**
     * Reading consumes the body, so it can be read only once. The method tries the DTO message
     * first, then a raw message field, then an error field. A blank body, non-object JSON or any
     * parse exception yields an empty string.
     */
    fun parseMessage(errorBody: ResponseBody?): String {
        return try {
            val raw = errorBody?.string().orEmpty()
            // The full raw body is written to the error log on every call.
            Log.e(TAG, "raw error body = $raw")
            if (raw.isBlank()) return ""

            val dto = gson.fromJson(raw, ApiErrorDto::class.java)
            val fromDto = dto?.message?.trim().orEmpty()
            if (fromDto.isNotBlank()) return fromDto

            val jsonObj = JsonParser.parseString(raw).asJsonObject
            when {
                jsonObj.has("message") && !jsonObj.get("message").isJsonNull && jsonObj.get("message").asString.isNotBlank() ->
                    jsonObj.get("message").asString.trim()
                jsonObj.has("error") && !jsonObj.get("error").isJsonNull ->
                    jsonObj.get("error").asString.trim()
                else -> ""
            }
        } catch (e: Exception) {
            Log.e(TAG, "parse error body failed", e)
            ""
        }
    }
}
