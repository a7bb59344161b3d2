/*
 * Request body for a password reset: the phone, the six-digit code and the new password.
 */
package com.example.howtospell.auth

data class ResetPasswordByPhoneCodeRequest(
    val phone: String,
    val code: String,
    val newPassword: String
)
