/*
 * Covers two signed-in flows against the stub: sending feedback through a VipFeedbackCoordinator
 * bound to plain views, and creating, syncing and deleting a personal voice. Outcomes are read
 * from the stub's records or from AppPrefs. They are polled with waitUntil because the app
 * finishes the work after the call that starts it returns.
 */
package com.example.howtospell.api

import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import com.example.howtospell.ApiClient
import com.example.howtospell.StubBackedTest
import com.example.howtospell.prefs.AppPrefs
import com.example.howtospell.signUp
import com.example.howtospell.speech.PersonalVoiceDeleteRequest
import com.example.howtospell.speech.PersonalVoiceSync
import com.example.howtospell.vip.VipFeedbackCoordinator
import com.example.howtospell.waitUntil
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FeedbackVoiceApiTest : StubBackedTest() {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun feedbackIsFiledUnderTheSender() {
        val phone = stub.signUp(ctx, paid = false).phone
        val tips = mutableListOf<Pair<String, Boolean>>()
        val et = EditText(ctx)
        val btn = Button(ctx)
        // The trailing lambda records every (message, ok) pair the coordinator reports;
        // bindSendFeedback hooks sending to btn's click.
        VipFeedbackCoordinator(ctx, ScrollView(ctx), et, btn, "VipActivity", { "EN" }) { m, ok -> tips += m to ok }.bindSendFeedback()
        // Leading and trailing spaces are typed on purpose: the stored entry is expected trimmed.
        et.setText("  发音太快了  ")
        btn.performClick()

        waitUntil { tips.isNotEmpty() }
        assertEquals(true, tips.single().second)
        assertEquals("", et.text.toString())
        // The stub keeps feedback from earlier tests in the same sandbox, so the entry is picked
        // by this test's unique phone.
        val entry = stub.feedback.last { it.phone == phone }
        assertEquals("发音太快了", entry.content)
        assertEquals("VipActivity", entry.page)
    }

    @Test fun personalVoiceCreateSyncAndDelete() {
        stub.signUp(ctx, paid = true)
        val voice = ApiClient.personalVoiceApi
        val text = "text/plain; charset=utf-8".toMediaType()
        // The recording is 3200 zero bytes, sent as the multipart part named audio with file name
        // rec.wav.
        val audio = MultipartBody.Part.createFormData("audio", "rec.wav", ByteArray(3200).toRequestBody("application/octet-stream".toMediaType()))
        val created = voice.createPersonalVoice("用户".toRequestBody(text), "HowToSpell".toRequestBody(text), "zh-CN".toRequestBody(text), audio)
            .execute().body()!!
        assertTrue(voice.getSampleStatus(created.speakerProfileId).execute().body()!!.exists)

        PersonalVoiceSync.syncPersonalVoiceProfile(ctx)
        // Sync finishes in the background, so the prefs are polled until they hold the new profile
        // id.
        waitUntil { AppPrefs.getZhSpeakerProfileId(ctx) == created.speakerProfileId }
        assertEquals(created.speakerProfileId, AppPrefs.getZhSpeakerProfileId(ctx))
        assertEquals("DragonLatestNeural#embed", AppPrefs.getVoiceNameZH(ctx))

        with(created) { voice.deletePersonalVoice(PersonalVoiceDeleteRequest(speakerProfileId, personalVoiceId, consentId, projectId)).execute() }
        PersonalVoiceSync.syncPersonalVoiceProfile(ctx)
        // After deletion the next sync clears the stored profile id and, as asserted below, sets
        // the Chinese voice name back to zh-CN-XiaoxiaoNeural.
        waitUntil { AppPrefs.getZhSpeakerProfileId(ctx).isBlank() }
        assertEquals("", AppPrefs.getZhSpeakerProfileId(ctx))
        assertEquals("zh-CN-XiaoxiaoNeural", AppPrefs.getVoiceNameZH(ctx))
    }
}
