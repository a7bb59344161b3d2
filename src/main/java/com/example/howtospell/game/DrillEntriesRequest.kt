/*
 * Body for a drill round request; both nullable fields may be omitted.
 */
package com.example.howtospell.game

data class DrillEntriesRequest(
    val dictType: String,
    val levelName: String,
    val startForeign: String? = null,
    val fromNext: Boolean? = null,
)
