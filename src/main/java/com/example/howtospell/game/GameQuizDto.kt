/*
 * Holds one quiz item, filled from JSON by Gson.
 */
package com.example.howtospell.game

import com.google.gson.annotations.SerializedName

/**
 * The JSON key "foreign" fills en; level and groupWords may be null.
 */
data class GameQuizDto(
    @SerializedName("foreign") val en: String,
    val correctZh: String,
    val wrongZh: String,
    val fullZh: String,
    val level: String? = null,
    val groupWords: String? = null
)
