/*
 * Runs the first jobs of the main screen through MainScreenTestBase: the agreement dialog on first
 * launch, choosing a dictionary past its login and membership gates, and typed lookups that give
 * cards or open the web dictionary. Dialogs are read from ShadowDialog.getLatestDialog. press
 * clicks a button and idles briefly so its effects land before the checks. Cards are compared by
 * their text through cards().
 */
package com.example.howtospell.main

import android.app.AlertDialog
import android.content.DialogInterface
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.Spinner
import android.widget.TextView
import com.example.howtospell.MainActivity
import com.example.howtospell.R
import com.example.howtospell.VipPayActivity
import com.example.howtospell.auth.LoginActivity
import com.example.howtospell.prefs.AppPrefs
import com.example.howtospell.signUp
import com.example.howtospell.ui.AgreementActivity
import com.example.howtospell.ui.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 1-5 of the main screen: agreement, dictionary choice, typed lookups. */
@RunWith(RobolectricTestRunner::class)
class MainScreenJobsTest : MainScreenTestBase() {

    /**
     * The cast fails if the latest dialog isn't an AlertDialog.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun press(button: Int) {
        latestDialog().getButton(button).performClick()
        idle(40)
    }

    @Test fun firstLaunchAgreementLinksRefuseAndAgree() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val msg = latestDialog().findViewById<TextView>(android.R.id.message)
        (msg.text as Spanned).getSpans(0, msg.text.length, ClickableSpan::class.java).forEach { it.onClick(msg) }
        val pages = List(2) { shadowOf(first).nextStartedActivity }
        assertEquals(List(2) { AgreementActivity::class.java.name }, pages.map { it.component!!.className })
        assertEquals(setOf("隐私政策", "用户协议"), pages.map { it.getStringExtra("title") }.toSet())
        // Refusing finishes the activity without storing acceptance, so the next launch shows the
        // dialog again.
        press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(first.isFinishing)
        assertFalse(AppPrefs.hasAcceptedAppAgreements(app))

        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(AppPrefs.hasAcceptedAppAgreements(app))
        // After agreeing, the spinner offers 8 dictionaries.
        assertEquals(8, second.findViewById<Spinner>(R.id.spinnerDict).adapter.count)
        assertFalse(second.isFinishing)
    }

    @Test fun dictionaryChoiceGatesGuestAndExpiredMember() {
        val a = open()
        a.pick(DictionaryType.EN)
        assertEquals(DictTypeUtils.titleFor(DictionaryType.EN), a.findViewById<TextView>(R.id.tvTitle).text.toString())
        a.pick(DictionaryType.JA)
        assertEquals("未登录", shadowOf(latestDialog()).title)
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // The guest gate leaves the spinner on EN, the last dictionary that was allowed.
        assertEquals(DictTypeUtils.posOf(DictionaryType.EN), a.findViewById<Spinner>(R.id.spinnerDict).selectedItemPosition)

        stub.signUp(app, paid = false)
        val b = open(DictionaryType.EN)
        b.pick(DictionaryType.KO)
        assertEquals("体验已结束", shadowOf(latestDialog()).title)
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(VipPayActivity::class.java.name, shadowOf(b).nextStartedActivity.component!!.className)
        // The title stays on EN after the pay dialog.
        assertEquals(DictTypeUtils.titleFor(DictionaryType.EN), b.findViewById<TextView>(R.id.tvTitle).text.toString())
    }

    @Test fun typedEnglishAndChineseInEnglishDictionaryGiveResultCards() {
        val a = open(DictionaryType.EN)
        a.search("apple")
        await("apple card") { a.cards().size == 1 }
        assertTrue(a.cards()[0], a.cards()[0].contains("apple") && a.cards()[0].contains("苹果"))
        a.search("苹果")
        await("Chinese to English card") { a.cards().size == 2 }
        assertTrue(a.cards()[1], a.cards()[1].contains("apple"))
    }

    @Test fun typedHanziGivesHanziCardWithStrokeGifAndWordsGoToWebDictionary() {
        val a = open()
        // Each call returns only the paths requested since the previous call, so this clears the
        // older ones.
        requestedPaths()
        a.search("好")
        await("Hanzi card") { a.cards().isNotEmpty() }
        assertTrue(a.cards()[0], a.cards()[0].contains("hǎo") && a.cards()[0].contains("爱好"))
        val paths = mutableListOf<String>()
        // Collects every batch, since each call to requestedPaths drops what it has already
        // returned.
        await("stroke GIF request") { paths += requestedPaths(); paths.any { it.startsWith("/api/bishun?char=%E5%A5%BD") } }

        // A two-character query opens the web dictionary with the whole word and adds no card.
        a.search("天好")
        idle(200)
        val web = shadowOf(a).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, web.component!!.className)
        assertTrue(web.getStringExtra("url")!!, web.getStringExtra("url")!!.contains("cidian/search?words=%E5%A4%A9%E5%A5%BD"))
        assertEquals(1, a.cards().size)
    }

    @Test fun typedForeignWordAndChineseInPaidDictionary() {
        // French is a paid dictionary, so the user signs up as a paying member first.
        stub.signUp(app, paid = true)
        val a = open(DictionaryType.FR)
        a.search("pomme")
        await("French card") { a.cards().size == 1 }
        assertTrue(a.cards()[0], a.cards()[0].contains("pomme") && a.cards()[0].contains("苹果"))
        a.search("书")
        await("Chinese to French card") { a.cards().size == 2 }
        assertTrue(a.cards()[1], a.cards()[1].contains("livre"))
    }
}
