/*
 * Tests the personal voice cloning flow on ConsentWebActivity against the stub. A zero-filled
 * 8000-byte sample is passed in with auto start off. Ticking the consent box enables the start
 * button, and the button's new label shows that the clone exists. Adopting, previewing, rejecting
 * and the login and VIP gates are then tested. Outcomes are checked against the stub's profile,
 * read through ApiClient, and against what AppPrefs stored.
 */
package com.example.howtospell.vip

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.TextView
import com.example.howtospell.ApiClient
import com.example.howtospell.R
import com.example.howtospell.StubBackedTest
import com.example.howtospell.VipActivity
import com.example.howtospell.VipPayActivity
import com.example.howtospell.prefs.AppPrefs
import com.example.howtospell.prefs.AuthPrefs
import com.example.howtospell.signUp
import com.example.howtospell.speech.ConsentWebActivity
import com.example.howtospell.waitUntil
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PersonalVoiceJobTest : StubBackedTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Every player reports 200 ms, so previews play and end quickly.
     */
    @Before fun speaker() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }

    private fun consentScreen(): ActivityController<ConsentWebActivity> {
        // The sample lives in cacheDir, and its path goes in as personal_sample_path.
        val sample = File(app.cacheDir, "welcome_user_1.m4a").apply { writeBytes(ByteArray(8000)) }
        val i = Intent(app, ConsentWebActivity::class.java).putExtra("personal_sample_path", sample.path).putExtra("auto_start", false)
        return Robolectric.buildActivity(ConsentWebActivity::class.java, i).setup()
    }

    private fun consent(): ConsentWebActivity = consentScreen().get()

    /**
     * The search is depth first and returns the first TextView, Button or CheckBox included, whose
     * text matches exactly, or null.
     */
    private fun View.withText(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
        else -> null
    }

    /**
     * The cast throws if no view has that text, which fails the test at the missing button.
     */
    private fun Activity.button(text: String) = window.decorView.withText(text) as Button

    /** Ticks the consent box and taps the main button. */
    private fun agreeAndStart(a: ConsentWebActivity): Button {
        val start = a.button("开始复刻录音音色")
        // The start button stays disabled until consent is ticked.
        assertFalse(start.isEnabled)
        (a.window.decorView.withText("我已阅读并同意上述须知") as CheckBox).isChecked = true
        start.performClick()
        return start
    }

    private fun create(a: ConsentWebActivity) {
        val start = agreeAndStart(a)
        // The main button's label changes to the preview text once cloning has finished.
        assertTrue(waitUntil { start.text.toString() == "试听复刻结果" })
    }

    /**
     * This is the profile id the stub now holds; it is null once the clone is deleted.
     */
    private fun serverProfile() = ApiClient.personalVoiceApi.getProfile().execute().body()?.speakerProfileId

    @Test fun job24_personalVoiceConsentCreatePreviewAdopt() {
        stub.signUp(app, paid = true)
        val a = consent()
        create(a)
        assertEquals("复刻成功，正在准备试听音频…", ShadowToast.getTextOfLatestToast())
        a.button("试听复刻结果").performClick()
        // Each wait step advances the main looper by 100 ms, until the preview dialog shows.
        assertTrue(waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); ShadowDialog.getLatestDialog()?.isShowing == true })
        ShadowDialog.getLatestDialog().window!!.decorView.withText("采纳并生效")!!.performClick()
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        // The adopted id returned to the caller must match the stub's profile and be stored as the
        // ZH speaker profile, along with the ZH voice name.
        val id = shadowOf(a).resultIntent.getStringExtra("adopted_speaker_profile_id")
        assertEquals(serverProfile(), id)
        assertEquals(id, AppPrefs.getZhSpeakerProfileId(app))
        assertEquals("DragonLatestNeural#embed", AppPrefs.getVoiceNameZH(app))
        val zh = Robolectric.buildActivity(VipActivity::class.java, Intent(app, VipActivity::class.java).putExtra("dict_type", "ZH")).setup().get()
        // A VipActivity opened for ZH afterwards must show rbVoiceUsMale checked.
        assertTrue(zh.findViewById<RadioButton>(R.id.rbVoiceUsMale).isChecked)
    }

    @Test fun closingTheScreenEndsThePreview() {
        val started = mutableListOf<ShadowMediaPlayer>()
        // Each player is recorded 1 ms into playback, so only players that actually started are
        // collected.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0).apply { scheduleEventAtOffset(1) { _, p -> started += p } } }
        stub.signUp(app, paid = true)
        val screen = consentScreen()
        create(screen.get())
        // Players from the cloning step are dropped, so only preview players are checked.
        started.clear()
        screen.get().button("试听复刻结果").performClick()
        assertTrue(waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1)); started.isNotEmpty() })
        screen.destroy()
        // Destroying the screen must leave every preview player in the END state.
        assertEquals(setOf(ShadowMediaPlayer.State.END), started.map { it.state }.toSet())
    }

    @Test fun rejectingDeletesTheClonedVoiceOnTheServer() {
        stub.signUp(app, paid = true)
        val a = consent()
        create(a)
        // Rejecting the clone must cancel the result and delete it on the stub, and the stored ZH
        // profile id becomes empty.
        a.button("返回重新录音").performClick()
        assertTrue(waitUntil { a.isFinishing })
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).resultCode)
        assertNull(serverProfile())
        assertEquals("", AppPrefs.getZhSpeakerProfileId(app))
    }

    @Test fun cloningNeedsVipAndAValidSession() {
        // Without any login, starting shows the login-needed toast.
        agreeAndStart(consent())
        assertEquals("请先登录再使用声音复刻功能", ShadowToast.getTextOfLatestToast())

        stub.signUp(app)
        val zh = Robolectric.buildActivity(VipActivity::class.java, Intent(app, VipActivity::class.java).putExtra("dict_type", "ZH")).setup().get()
        // An unpaid account on the VIP screen gets the members-only dialog, and its positive
        // button opens VipPayActivity.
        zh.button("制作复刻音色").performClick()
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("开通会员后才能制作复刻音色", shadowOf(d).message.toString())
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(VipPayActivity::class.java.name, shadowOf(zh).nextStartedActivity.component!!.className)

        // A login written straight into AuthPrefs with a VIP level, but a token the stub treats as
        // expired, must end with the expired-login toast.
        AuthPrefs.saveLogin(app, "expired-session-token", "13900000000", "VIP")
        agreeAndStart(consent())
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "登录已过期，请重新登录后再试" })
    }
}
