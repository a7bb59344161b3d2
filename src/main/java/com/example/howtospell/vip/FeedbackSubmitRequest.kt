/*
 * Body for the feedback call: the message text plus page, dictionary, app and device details, with
 * buildCode allowed to be null.
 */
package com.example.howtospell.vip

data class FeedbackSubmitRequest(
    val content: String,
    val page: String,
    val dictType: String,
    val platform: String,
    val appVersion: String,
    val buildCode: Long?,
    val osVersion: String,
    val sdkInt: Int,
    val packageName: String,
    val locale: String,
    val timestamp: Long
)
