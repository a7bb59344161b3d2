/*
 * Ids returned by the create call; the delete request carries the same four fields.
 */
package com.example.howtospell.speech

data class PersonalVoiceCreateResponse(
  val speakerProfileId: String,
  val personalVoiceId: String,
  val consentId: String,
  val projectId: String
)
