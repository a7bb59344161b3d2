/*
 * Holds a login or registration result that can be written to AuthPrefs.
 */
package com.example.howtospell.auth

import android.content.Context
import com.example.howtospell.prefs.AuthPrefs

data class AuthResponseDto(
    val token: String,
    val userId: Long,
    val phone: String,
    val vipLevel: Int,
    val vipExpireAt: String?,
    val trialEndAt: String?,
    val membershipLevel: String
) {
    fun saveToPrefs(context: Context) {
        // Arguments are passed by position, so their order must match the parameter list of
        // saveLogin.
        AuthPrefs.saveLogin(
            context,
            token,
            phone,
            membershipLevel,
            userId,
            trialEndAt,
            vipExpireAt
        )
    }
}
