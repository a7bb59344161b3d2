package com.example.howtospell.speech

/**
 * Reports whether a sample exists for the queried speakerProfileId.
 */
data class PersonalVoiceSampleStatusResponse(
  val exists: Boolean
)
