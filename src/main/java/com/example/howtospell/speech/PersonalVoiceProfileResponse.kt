/*
 * Profile reply whose speakerProfileId is nullable, so callers must handle its absence.
 */
package com.example.howtospell.speech

data class PersonalVoiceProfileResponse(
  val speakerProfileId: String?
)
