/*
 * Per-dictionary game settings: level names and the modes that apply.
 */
package com.example.howtospell.game

data class GameConfig(
    val dictType: String,
    val levelNames: List<String>,
    val supportsLevel: Boolean,
    val supportsDrill: Boolean,
)
