/*
 * Request body for the delete call, carrying the four ids the create call returns.
 */
package com.example.howtospell.speech

data class PersonalVoiceDeleteRequest(
  val speakerProfileId: String,
  val personalVoiceId: String,
  val consentId: String,
  val projectId: String
)
