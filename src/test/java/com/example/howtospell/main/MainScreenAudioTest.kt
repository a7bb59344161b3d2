/*
 * Checks the audio of the main screen through the MainScreenTestBase helpers. open sets the
 * welcome and explain switches, played records what the media player was given, either a raw
 * resource or a DataSource, and pcmBytes counts audio streamed for TTS. A switch that is off is
 * checked both in the "settings" preferences and by nothing new playing after a wait. One test
 * steps the main looper task by task so the speak button can be pressed while an explanation's
 * plan request is still unanswered.
 */
package com.example.howtospell.main

import android.os.Looper
import android.os.SystemClock
import android.text.Spanned
import android.view.MotionEvent
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import com.example.howtospell.MainActivity
import com.example.howtospell.R
import com.example.howtospell.prefs.AppPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.util.DataSource
import stubs.DictLookup

/** Jobs 9-11: welcome audio, explain audio, the speaker icon of a result card. */
@RunWith(RobolectricTestRunner::class)
class MainScreenAudioTest : MainScreenTestBase() {

    /**
     * The prefs file the audio switches write to; mode 0 is MODE_PRIVATE.
     */
    private fun settings() = app.getSharedPreferences("settings", 0)

    /** The stub's English audio for [word], as the lookup answer names it. */
    private fun englishAudio(word: String) = DataSource.toDataSource(
        stub.baseUrl.trimEnd('/') + DictLookup.audioPath("en-US", word, AppPrefs.getVoiceNameEN(app))
    )

    @Test fun welcomeAudioOnOffAndPlayingPerDictionary() {
        val a = open(welcome = true)
        await("ZH welcome") { played.any { it.sourceResId == R.raw.welcome_zh } }
        val btn = a.findViewById<ImageButton>(R.id.btnAudioWelcome)
        btn.performClick()
        // getBoolean defaults to true, so reading false means the click wrote the switch off.
        assertFalse(settings().getBoolean("welcome_audio_on", true))
        assertEquals(R.drawable.greeting_volume_off, shadowOf(btn.drawable).createdFromResId)
        a.pick(DictionaryType.EN)
        // The 300 ms give the EN welcome time to start if the switch were still on.
        idle(300)
        assertFalse(played.any { it.sourceResId == R.raw.welcome_en })
        btn.performClick()
        await("EN welcome after switching on") { played.any { it.sourceResId == R.raw.welcome_en } }

        // In "tts" mode the welcome text is spoken through /ws/tts, so it shows up in pcmBytes,
        // not in played.
        AppPrefs.setWelcomeMode(app, AppPrefs.DictType.ZH, "tts")
        AppPrefs.setWelcomeText(app, AppPrefs.DictType.ZH, "欢迎使用汉语词典")
        a.pick(DictionaryType.ZH)
        await("welcome text spoken through /ws/tts") { pcmBytes > 0 }
    }

    @Test fun explainAudioReadsResultsAloudUntilSwitchedOff() {
        val a = open(DictionaryType.EN, explain = true)
        a.search("apple")
        await("apple explanation played") { played.any { it.dataSource == englishAudio("apple") } }

        a.findViewById<ImageButton>(R.id.btnAudioExplain).performClick()
        assertFalse(settings().getBoolean("explain_audio_on", true))
        // After the switch is off, the count must not grow through the whole book lookup and the
        // 600 ms after it.
        val before = played.size
        a.search("book")
        await("book card") { a.cards().size == 2 }
        idle(600)
        assertEquals(before, played.size)
    }

    @Test fun pressingToTalkSilencesAnExplanationStillOnItsWay() {
        val a = open(explain = true)
        a.search("好")
        // task by task until the explanation's plan is asked for, so that its answer still waits
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 8000
        while (requestedPaths().none { it.startsWith("/api/hanzi-tts-plan") }) {
            assertTrue("no explanation asked for", System.currentTimeMillis() < end)
            // Runs one task only when the looper has one scheduled; otherwise it sleeps briefly so
            // background work can reach the stub.
            if (looper.nextScheduledTaskTime.toMillis() > 0) looper.runOneTask() else Thread.sleep(5)
        }
        val b = a.findViewById<Button>(R.id.btnSpeak)
        val t = SystemClock.uptimeMillis()
        // Down and up carry the same time, so this is a short press.
        b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10f, 10f, 0))
        idle(1000)
        // Only the ding may play; any other source means the explanation's audio got through after
        // the press.
        assertEquals(emptyList<Any>(), played.filter { it.sourceResId != R.raw.ding }.map { it.dataSource })
    }

    @Test fun speakerIconOnResultCardPlaysTheWord() {
        val a = open(DictionaryType.EN)
        a.search("water")
        await("water card") { a.cards().size == 1 }
        idle(600)
        // Explain audio is off here, so the card alone must not play the word.
        assertFalse(played.any { it.dataSource == englishAudio("water") })
        val big = bigText(a)
        (big.text as Spanned).getSpans(0, big.text.length, ForeignBigTextIconSpan::class.java).single().onClick(big)
        await("water played") { played.any { it.dataSource == englishAudio("water") } }
    }

    private fun bigText(a: MainActivity): TextView {
        // Yields v and then, recursively, every descendant of a ViewGroup.
        fun all(v: android.view.View): Sequence<android.view.View> =
            sequenceOf(v) + ((v as? android.view.ViewGroup)?.children?.flatMap { all(it) } ?: emptySequence())
        // single() fails if no TextView, or more than one, holds a ForeignBigTextIconSpan.
        return all(a.findViewById<LinearLayout>(R.id.layoutHistory)).filterIsInstance<TextView>()
            .single { (it.text as? Spanned)?.getSpans(0, it.text.length, ForeignBigTextIconSpan::class.java)?.isNotEmpty() == true }
    }
}
