package com.example.howtospell.main

import android.Manifest
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.example.howtospell.MainActivity
import com.example.howtospell.R
import com.example.howtospell.StubBackedTest
import com.example.howtospell.startMainScreen
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaPlayer

/** Opens MainActivity against the stub and reads what the user gets from it. */
abstract class MainScreenTestBase : StubBackedTest() {
    protected val app: Application get() = RuntimeEnvironment.getApplication()

    /** Each MediaPlayer that began to play (the device's players play any source for 300 ms). */
    protected val played = CopyOnWriteArrayList<ShadowMediaPlayer>()

    /** PCM bytes the app wrote to AudioTracks (speech from /ws/tts). */
    @Volatile protected var pcmBytes = 0L

    private val pcmListener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> pcmBytes += data.size }

    @Before fun deviceStandIns() {
        ShadowMediaPlayer.setMediaInfoProvider {
            ShadowMediaPlayer.MediaInfo(300, 0).apply { scheduleEventAtOffset(1) { _, shadow -> played.add(shadow) } }
        }
        ShadowAudioTrack.addAudioDataListener(pcmListener)
        // The microphone delivers silence at its real pace: 3200 bytes per 100 ms.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(sizeInBytes / 32L)
                return sizeInBytes
            }
        })
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After fun dropListener() = ShadowAudioTrack.removeAudioDataListener(pcmListener)

    /** The main screen as after an earlier launch whose agreement was accepted. */
    protected fun open(dict: DictionaryType = DictionaryType.ZH, welcome: Boolean = false, explain: Boolean = false): MainActivity =
        startMainScreen(dict.name, welcome, explain)

    protected fun MainActivity.search(text: String) {
        findViewById<EditText>(R.id.etSearch).setText(text)
        findViewById<Button>(R.id.btnSearch).performClick()
    }

    protected fun MainActivity.pick(dict: DictionaryType) {
        findViewById<Spinner>(R.id.spinnerDict).setSelection(DictTypeUtils.posOf(dict))
        idle(100)
    }

    /** The text of each result card shown, oldest first. */
    protected fun MainActivity.cards(): List<String> {
        val h = findViewById<LinearLayout>(R.id.layoutHistory)
        return (0 until h.childCount).map { h.getChildAt(it) }.filter { it.tag == "result_card" }.map { textOf(it) }
    }

    /** The text of the snack bar pill now shown, or null. */
    protected fun MainActivity.snack(): String? =
        window.decorView.findViewById<TextView>(R.id.snackText)?.takeIf { it.isShown }?.text?.toString()

    protected fun textOf(v: View): String = when (v) {
        is TextView -> v.text.toString()
        is ViewGroup -> (0 until v.childCount).joinToString("\n") { textOf(v.getChildAt(it)) }
        else -> ""
    }

    /** Paths (with query) of the requests the stub received since the last call. */
    protected fun requestedPaths(): List<String> = generateSequence { stub.takeRequest() }.map { it.path.orEmpty() }.toList()

    /** Runs the main looper with its clock going on, as on a device, for [ms]. */
    protected fun idle(ms: Long) {
        repeat((ms / 20).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) }
    }

    protected fun await(what: String, ms: Long = 8000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            idle(20)
        }
    }
}
