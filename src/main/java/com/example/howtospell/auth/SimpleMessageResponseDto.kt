/*
 * Plain response body holding a success flag and a message text.
 */
package com.example.howtospell.auth

data class SimpleMessageResponseDto(
    val success: Boolean,
    val message: String
)
