/*
 * Exercises the VIP settings page for each dictionary type under Robolectric. It covers voice
 * choice and preview, welcome sound in builtin, TTS and recorded modes, the web dictionary
 * provider, the translation engine, feedback, and the dialogs that a guest or an expired user gets
 * instead. Playback is observed through Robolectric shadows rather than heard: every MediaPlayer
 * created is collected in played, and bytes written to any AudioTrack are summed in pcmBytes.
 * Choices are read back through AppPrefs, and outgoing requests through stub.takeRequest.
 */
package com.example.howtospell.vip

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.example.howtospell.DictWebNavigator
import com.example.howtospell.R
import com.example.howtospell.StubBackedTest
import com.example.howtospell.VipActivity
import com.example.howtospell.VipPayActivity
import com.example.howtospell.auth.LoginActivity
import com.example.howtospell.lookUp
import com.example.howtospell.main.DictionaryType
import com.example.howtospell.prefs.AppPrefs
import com.example.howtospell.signUp
import com.example.howtospell.snackTexts
import com.example.howtospell.speech.TtsVoiceSelector
import com.example.howtospell.speech.WelcomeAudioPlayer
import com.example.howtospell.startMainScreen
import com.example.howtospell.ui.WebViewActivity
import com.example.howtospell.waitUntil
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class VipSettingsJobsTest : StubBackedTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Key for the welcome-mode preference lookups. The player calls below take DictionaryType.EN
     * instead.
     */
    private val EN = AppPrefs.DictType.EN
    /**
     * Filled by the create listener in devices(), in creation order, so last() is the most recent
     * player.
     */
    private val played = ArrayList<ShadowMediaPlayer>()
    private val spoken = ArrayList<String>()
    /**
     * Atomic so that audio written from a background thread is visible to the polling check in the
     * test.
     */
    private val pcmBytes = AtomicInteger()
    /**
     * Adds the length of each buffer written. Only whether the total is above zero is asserted.
     */
    private val pcm = ShadowAudioTrack.OnAudioDataWrittenListener { _, b, _ -> pcmBytes.addAndGet(b.size) }

    @Before fun devices() {
        // Every data source gets 200 ms duration and zero preparation delay. Without a provider,
        // ShadowMediaPlayer rejects sources it has no info for.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        ShadowMediaPlayer.setCreateListener { _, s -> played += s }
        // The listener is registered statically on ShadowAudioTrack, so removeListener must
        // unregister it after each test.
        ShadowAudioTrack.addAudioDataListener(pcm)
    }

    @After fun removeListener() = ShadowAudioTrack.removeAudioDataListener(pcm)

    private fun vip(type: String) = Robolectric.buildActivity(VipActivity::class.java, Intent(app, VipActivity::class.java).putExtra("dict_type", type)).setup().get()
    private fun VipActivity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * A MotionEvent at (1, 1) with zero down and event times, dispatched straight to the view so
     * its touch handling sees DOWN and UP separately.
     */
    private fun touch(v: View, action: Int) = v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
    /**
     * Reads the private audioCoordinator field by reflection to learn the file the recording goes
     * to. The !! fails the test if no path is set yet.
     */
    private fun VipActivity.recordedPath() =
        (VipActivity::class.java.getDeclaredField("audioCoordinator").apply { isAccessible = true }.get(this) as VipAudioCoordinator).getRecordedPath()!!
    /**
     * Checks that the newest dialog has the given title and is showing, then clicks the button.
     * Idling the main looper lets work posted by the click run before the caller asserts.
     */
    private fun press(title: String, which: Int) {
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(title, shadowOf(d).title.toString())
        assertTrue(d.isShowing)
        d.getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun job22_voiceListPreviewAndSavePerDictionary() {
        stub.signUp(app, paid = true)
        val a = vip("EN")
        // For EN the four buttons are British male and female, then American male and female, in
        // this order.
        val rbs = listOf(R.id.rbVoiceGbMale, R.id.rbVoiceGbFemale, R.id.rbVoiceUsMale, R.id.rbVoiceUsFemale).map { a.findViewById<RadioButton>(it) }
        assertEquals(listOf("英式英语-男声", "英式英语-女声", "美式英语-男声", "美式英语-女声"), rbs.map { it.text.toString() })
        assertTrue(rbs[0].isChecked)
        rbs[3].performClick()
        // Picking a voice plays its bundled preview resource at once, seen as the source of the
        // last player created.
        assertEquals(R.raw.preview_en_us_female, played.last().sourceResId)
        assertFalse(rbs[0].isChecked)
        a.click(R.id.btnVoicePreview)
        // After btnVoicePreview the stored EN voice is the American female one. The confirming
        // snackbar may come later, hence waitUntil.
        assertEquals("en-US-EmmaMultilingualNeural", AppPrefs.getVoiceNameEN(app))
        assertTrue(waitUntil { "已设置为该音色" in a.snackTexts() })

        // For JA the second row is hidden, the second button is checked, and the JA voice stays
        // independent of the EN choice made above.
        val ja = vip("JA")
        assertEquals(View.GONE, ja.findViewById<View>(R.id.rgVoiceRow2).visibility)
        assertTrue(ja.findViewById<RadioButton>(R.id.rbVoiceGbFemale).isChecked)
        assertEquals("ja-JP-NanamiNeural", AppPrefs.getVoiceNameJA(app))
    }

    @Test fun job23_welcomeSoundBuiltinTtsOrRecording() {
        stub.signUp(app, paid = true)
        val a = vip("EN")
        // The speak callback only appends the text to spoken, so TTS welcome playback can be
        // checked without a synthesizer.
        val player = WelcomeAudioPlayer(app, { false }, { text, _, _ -> spoken += text }, TtsVoiceSelector(app))
        a.click(R.id.btnBuiltinPlay)
        assertEquals(R.raw.welcome_en, played.last().sourceResId)
        a.click(R.id.btnBuiltinUse)
        assertEquals("builtin", AppPrefs.getWelcomeMode(app, EN))

        a.click(R.id.rbWelcomeTts)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.panelTts).visibility)
        a.findViewById<EditText>(R.id.etWelcomeText).setText("欢迎回来")
        a.click(R.id.btnWelcomeTtsPreview)
        // The TTS preview counts as played once any PCM bytes reach an AudioTrack.
        assertTrue(waitUntil { pcmBytes.get() > 0 })
        a.click(R.id.btnWelcomeTtsSave)
        assertEquals("tts", AppPrefs.getWelcomeMode(app, EN))
        player.playWelcomeAudioForDict(DictionaryType.EN)
        // The player reads the saved tts mode and speaks exactly the saved text.
        assertEquals(listOf("欢迎回来"), spoken)

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        a.click(R.id.rbWelcomeRecorded)
        val hold = a.findViewById<Button>(R.id.btnRecordHold)
        val status = a.findViewById<TextView>(R.id.tvRecordStatus)
        touch(hold, MotionEvent.ACTION_DOWN)
        // Advances fake time 400 ms after the press so that any posted start of recording runs
        // before the status is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals("录音中...", status.text.toString())
        val path = a.recordedPath()
        // The file is filled before release, so anything the page checks at ACTION_UP finds 4096
        // bytes.
        File(path).writeBytes(ByteArray(4096)) // what the microphone recorded
        touch(hold, MotionEvent.ACTION_UP)
        assertEquals("录音完成", status.text.toString())
        a.click(R.id.btnRecordPlay)
        assertEquals(DataSource.toDataSource(path), played.last().dataSource)
        a.click(R.id.btnRecordSave)
        assertEquals("recorded", AppPrefs.getWelcomeMode(app, EN))
        player.playWelcomeAudioForDict(DictionaryType.EN)
        // With the recorded mode saved, the player plays the same file the page recorded to.
        assertEquals(DataSource.toDataSource(path), played.last().dataSource)
    }

    @Test fun job25_webDictionaryProviderPerDictionary() {
        stub.signUp(app, paid = true)
        val a = vip("EN")
        val first = a.findViewById<RadioButton>(R.id.rbDictIciba)
        // The button with id rbDictIciba is labelled Cambridge; the id and the label differ.
        assertTrue(first.text.startsWith("Cambridge"))
        first.performClick()
        assertEquals("cambridge", AppPrefs.getDictProviderEN(app))
        // Choosing an EN provider leaves the JA provider as it was.
        assertEquals("youdao", AppPrefs.getDictProviderJA(app))
        DictWebNavigator.openEnglishWithProvider(a, "apple")
        val open = shadowOf(a).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, open.component!!.className)
        assertEquals("https://dictionary.cambridge.org/dictionary/english-chinese-simplified/apple", open.getStringExtra("url"))
        // The page opens in WebViewActivity, with an iciba address passed as fallback_url next to
        // the Cambridge one.
        assertEquals("https://www.iciba.com/word?w=apple", open.getStringExtra("fallback_url"))
    }

    @Test fun job26_translationEngineIsSentWithTheLookup() {
        stub.signUp(app, paid = true)
        val a = vip("EN")
        a.click(R.id.rbTransGpt)
        assertEquals("gpt", AppPrefs.getTranslatorEngine(app))
        // Drains requests made so far, such as the sign-up, so the later sequence holds only
        // requests from the lookup.
        while (stub.takeRequest() != null) Unit
        startMainScreen("EN").lookUp("apple")
        // generateSequence stops at the first null from takeRequest. Only lookup requests are
        // kept, and the last one must carry engine=gpt.
        val lookups = generateSequence { stub.takeRequest() }.filter { it.requestUrl?.encodedPath == "/api/dict/lookup" }.toList()
        assertEquals("gpt", lookups.last().requestUrl!!.queryParameter("engine"))
    }

    @Test fun job27_sendFeedback() {
        val phone = stub.signUp(app).phone
        val a = vip("EN")
        val et = a.findViewById<EditText>(R.id.etFeedbackContent)
        et.setText("  发音很清楚  ")
        a.click(R.id.btnFeedback)
        assertTrue(waitUntil { et.text.isEmpty() })
        val got = stub.feedback.last()
        // The padded text arrives trimmed, together with the page name, dictionary type and the
        // signed-up phone. The cleared field is the sign that sending finished.
        assertEquals(listOf("发音很清楚", "vipActivity", "EN", phone), listOf(got.content, got.page, got.dictType, got.phone))
    }

    @Test fun guestGetsTheLoginDialogAndExpiredUserThePayDialog() {
        val g = vip("EN")
        g.click(R.id.btnWelcomeTtsSave)
        press("未登录", DialogInterface.BUTTON_POSITIVE)
        assertEquals(LoginActivity::class.java.name, shadowOf(g).nextStartedActivity.component!!.className)
        // Declining to log in leaves the welcome mode at builtin.
        assertEquals("builtin", AppPrefs.getWelcomeMode(app, EN))

        stub.signUp(app)
        val a = vip("EN")
        a.click(R.id.rbVoiceUsFemale)
        a.click(R.id.btnVoicePreview)
        // An expired user who tries to save a voice gets the trial-ended dialog. Its positive
        // button opens the pay page.
        press("体验已结束", DialogInterface.BUTTON_POSITIVE)
        assertEquals(VipPayActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        a.click(R.id.rbTransGpt)
        press("体验已结束", DialogInterface.BUTTON_NEGATIVE)
        // The negative button puts the engine selection back on Azure, and the stored engine does
        // not become gpt.
        assertTrue(a.findViewById<RadioButton>(R.id.rbTransAzure).isChecked)
        assertEquals("azure", AppPrefs.getTranslatorEngine(app))
        a.click(R.id.rbDictIciba)
        press("体验已结束", DialogInterface.BUTTON_NEGATIVE)
        assertTrue(a.findViewById<RadioButton>(R.id.rbDictBing).isChecked)
        assertFalse(a.findViewById<RadioButton>(R.id.rbDictIciba).isChecked)
        // The negative button puts rbDictBing back as checked, and the stored EN provider stays
        // iciba.
        assertEquals("iciba", AppPrefs.getDictProviderEN(app))
        a.click(R.id.btnFeedback)
        // Feedback with no text gives the fill-in snackbar, not the pay dialog, even for an
        // expired user.
        assertTrue(waitUntil { "请先填写反馈内容" in a.snackTexts() })
    }
}
