/*
 * Pairs a hit flag with a nullable audio URL.
 */
package com.example.howtospell

data class EnglishTtsSingleDto(
    val hit: Boolean,
    val audioUrl: String?
)
