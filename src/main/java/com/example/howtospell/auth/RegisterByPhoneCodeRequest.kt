/*
 * Request body for registering with a phone number, password and SMS code.
 */
package com.example.howtospell.auth

data class RegisterByPhoneCodeRequest(
    val phone: String,
    val password: String,
    val code: String
)
