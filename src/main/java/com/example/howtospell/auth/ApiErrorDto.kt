/*
 * Nullable fields read from a JSON error body; any may be missing.
 */
package com.example.howtospell.auth

data class ApiErrorDto(
    val success: Boolean? = null,
    val code: Int? = null,
    val message: String? = null,
    val path: String? = null,
    val timestamp: String? = null
)
