/*
 * Tests hold-to-talk lookup on the main screen against the stub. Each case first sets the stub's
 * recognised text, then simulates a press as a touch-down and touch-up separated by looper time.
 * It then waits for a result card holding the looked-up entry. A short tap must yield no card. The
 * last case checks that WsSpeechManager's socket closes.
 */
package com.example.howtospell.main

import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import com.example.howtospell.MainActivity
import com.example.howtospell.R
import com.example.howtospell.speech.WsSpeechManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 6-7: hold a speak button, the microphone streams to /ws/asr, what was heard is looked up. */
@RunWith(RobolectricTestRunner::class)
class MainScreenSpeechTest : MainScreenTestBase() {

    /**
     * Both events share downTime t so they form one gesture. The up event's eventTime is read
     * after idling, so the press lasts about ms of looper time: 1000 ms gives 50 steps of 20 ms.
     */
    private fun MainActivity.hold(buttonId: Int, ms: Long) {
        val b = findViewById<Button>(buttonId)
        val t = SystemClock.uptimeMillis()
        b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        idle(ms)
        b.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10f, 10f, 0))
    }

    @Test fun holdSpeakChineseLooksUpTheHeardHanzi() {
        // The stub answers /ws/asr with this text whatever audio arrives.
        stub.asrText = "好"
        val a = open()
        a.hold(R.id.btnSpeak, 1000)
        await("Hanzi card from speech") { a.cards().isNotEmpty() }
        // The hanzi card must carry its pinyin with tone mark.
        assertTrue(a.cards()[0], a.cards()[0].contains("hǎo"))
    }

    @Test fun holdSpeakForeignLooksUpTheHeardWord() {
        stub.asrText = "apple"
        val a = open(DictionaryType.EN)
        a.hold(R.id.btnSpeakForeign, 1000)
        await("English card from speech") { a.cards().isNotEmpty() }
        assertTrue(a.cards()[0], a.cards()[0].contains("苹果"))
    }

    @Test fun aTapShorterThanTheDingStartsNoListening() {
        stub.asrText = "好"
        val a = open()
        // A 20 ms hold is one 20 ms looper step. The 1500 ms idle that follows gives any lookup
        // time to appear before asserting that none did.
        a.hold(R.id.btnSpeak, 20)
        idle(1500)
        assertTrue(a.cards().toString(), a.cards().isEmpty())
    }

    @Test fun releaseClosesTheSocketAPreconnectOpened() {
        // The callbacks do nothing; the test only watches isConnected.
        val speech = WsSpeechManager(app, object : WsSpeechManager.SpeechCallbacks {
            override fun onBeginListening(promptText: String) {}
            override fun onPartialResult(displayText: String, rawText: String) {}
            override fun onFinalResult(textToRoute: String, displayText: String, cause: String, zhCharPinyin: String?) {}
            override fun onError(message: String) {}
        })
        speech.preconnect()
        await("socket open") { speech.isConnected }
        // No idling follows, so release must drop the connection before it returns.
        speech.release()
        assertFalse(speech.isConnected)
    }
}
