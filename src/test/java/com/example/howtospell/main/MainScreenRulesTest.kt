/*
 * Checks the rules the main screen keeps. A typed or spoken query whose answer arrives after the
 * user has left its dictionary is dropped. Membership is checked both when a saved dictionary is
 * restored and by the server. Blank or unknown queries give no card. Voice input comes from the
 * stub's ASR text and delay, and requests are seen through requestedPaths, which returns only the
 * paths made since its previous call.
 */
package com.example.howtospell.main

import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import com.example.howtospell.R
import com.example.howtospell.signUp
import com.example.howtospell.ui.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the main screen's jobs rest on: switch tokens, membership gates, no result. */
@RunWith(RobolectricTestRunner::class)
class MainScreenRulesTest : MainScreenTestBase() {

    @Test fun resultForADictionaryTheUserHasLeftIsDropped() {
        val a = open(DictionaryType.EN)
        a.search("apple")
        // Switching before the answer arrives must drop the apple card.
        a.pick(DictionaryType.ZH)
        idle(800)
        assertEquals(emptyList<String>(), a.cards())
        a.search("好")
        a.pick(DictionaryType.EN)
        idle(800)
        assertEquals(emptyList<String>(), a.cards())

        // The ASR answers with the character only after 1500 ms, so its final text arrives after
        // the switch to EN.
        stub.asrText = "好"
        stub.asr.finalDelayMs = 1500
        try {
            a.pick(DictionaryType.ZH)
            val speak = a.findViewById<Button>(R.id.btnSpeak)
            val t = SystemClock.uptimeMillis()
            speak.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
            idle(400)
            a.pick(DictionaryType.EN)
            // The up event carries the current time, so the press lasted about 400 ms.
            speak.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10f, 10f, 0))
            requestedPaths()
            idle(2000)
        } finally {
            // The delay goes back to 600 even if a step above throws.
            stub.asr.finalDelayMs = 600
        }
        // No lookup is sent for the spoken text once the dictionary has changed.
        assertTrue(requestedPaths().none { it.startsWith("/api/dict/lookup") })
        a.pick(DictionaryType.ZH)
        assertEquals(emptyList<String>(), a.cards())
    }

    @Test fun membershipGatesOnRestoreAndOnTheServer() {
        val guest = open(DictionaryType.JA)
        // A guest restoring JA falls back to ZH in both the spinner and the title.
        assertEquals(DictTypeUtils.posOf(DictionaryType.ZH), guest.findViewById<Spinner>(R.id.spinnerDict).selectedItemPosition)
        assertEquals(DictTypeUtils.titleFor(DictionaryType.ZH), guest.findViewById<TextView>(R.id.tvTitle).text.toString())

        val phone = stub.signUp(app, paid = true).phone
        // Locally the user is still paid, but the stub no longer is, so only the server can
        // refuse.
        stub.paidPhones.remove(phone)
        val lapsed = open(DictionaryType.FR)
        lapsed.search("pomme")
        await("denial snack") { lapsed.snack() != null }
        assertEquals("开通会员后可使用该词典", lapsed.snack())
        assertEquals(emptyList<String>(), lapsed.cards())
        // The server's denial ends in a snack; no pay screen is started.
        assertNull(shadowOf(lapsed).nextStartedActivity)
    }

    @Test fun lookupsWithNoResult() {
        val a = open(DictionaryType.EN)
        requestedPaths()
        // A blank query sends no request at all.
        a.search("   ")
        idle(300)
        assertEquals(emptyList<String>(), requestedPaths())

        a.search("zzqxv")
        await("no-result snack") { a.snack() != null }
        assertEquals("暂时没有查到结果，请换个词试试", a.snack())
        assertEquals(emptyList<String>(), a.cards())
        assertNull(shadowOf(a).nextStartedActivity)

        a.pick(DictionaryType.ZH)
        a.search("龘")
        // An unknown Hanzi opens the web dictionary's character search instead of showing a snack.
        await("web dictionary for an unknown Hanzi") { shadowOf(a).peekNextStartedActivity() != null }
        val web = shadowOf(a).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, web.component!!.className)
        assertTrue(web.getStringExtra("url")!!, web.getStringExtra("url")!!.contains("zidian/search?words=%E9%BE%98"))
    }
}
