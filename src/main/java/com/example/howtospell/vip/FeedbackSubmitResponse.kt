/*
 * Result of a feedback submit; both fields default to false and empty.
 */
package com.example.howtospell.vip

data class FeedbackSubmitResponse(
    val success: Boolean = false,
    val message: String = ""
)
