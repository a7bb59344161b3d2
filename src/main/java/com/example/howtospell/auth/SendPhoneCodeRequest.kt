/*
 * Request body for sending a code; type names its purpose, e.g. PHONE_RESET_PASSWORD.
 */
package com.example.howtospell.auth

data class SendPhoneCodeRequest(
    val phone: String,
    val type: String
)
