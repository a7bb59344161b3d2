/*
 * Drives result cards on the main screen against the stub server. Each test looks a word up, finds
 * the TextView that carries the wanted span kind and calls that span's onClick, then checks snack
 * texts, dialogs, the stub's favorites and the local AppDb. The lookUp extension returns a card
 * only after activityScope has no running child jobs, so taps must come after it returns. The span
 * helpers read the card's Spanned text, and starFilled reads the private "selected" flag of
 * CenteredStarSpan by reflection.
 */
package com.example.howtospell.main

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.howtospell.MainActivity
import com.example.howtospell.StubBackedTest
import com.example.howtospell.VipPayActivity
import com.example.howtospell.auth.LoginActivity
import com.example.howtospell.lookUp as searchFor
import com.example.howtospell.prefs.AppPrefs
import com.example.howtospell.prefs.AuthPrefs
import com.example.howtospell.signUp
import com.example.howtospell.snackTexts
import com.example.howtospell.startMainScreen
import com.example.howtospell.ui.CenteredStarSpan
import com.example.howtospell.ui.WebViewActivity
import com.example.howtospell.waitUntil
import com.example.howtospell.wordbook.AppDb
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Jobs 12-14: stars and links on result cards, the login/membership gate and error paths. */
@RunWith(RobolectricTestRunner::class)
class MainResultsCardTest : StubBackedTest() {
    /**
     * The one Robolectric application, used as the Context for AppDb, AuthPrefs, AppPrefs and
     * signUp.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test fun starAWordOnACardAndUnstarItFromTheNextCard() {
        // A paid sign-up lets the favorite tap pass the login and membership gate, and its phone
        // is the key the stub stores favorites under.
        val phone = stub.signUp(app, paid = true).phone
        val main = startMainScreen("EN")
        val links = textWith(main.lookUp("apple"), ForeignFavoriteLinkSpan::class.java)
        // The first ForeignFavoriteLinkSpan on the card is the star, and its onClick goes through
        // the gate before the favorite is written.
        links.span(ForeignFavoriteLinkSpan::class.java).onClick(links)
        assertTrue(waitUntil { "已加入当前词典的生词本" in main.snackTexts() })
        // The favorite must land both on the server, as dictType and key, and in the local favDao,
        // which is read on the IO dispatcher inside runBlocking.
        assertEquals(listOf("EN" to "apple"), stub.favorites(phone).map { it["dictType"] to it["key"] })
        assertTrue(runBlocking(Dispatchers.IO) { AppDb.getInstance(app).favDao().existsBool("EN", "apple") })

        // a new card reads the star back under the same key, and tapping it removes the word
        val again = textWith(main.lookUp("apple"), ForeignFavoriteLinkSpan::class.java)
        // The second card is a new view, so a filled star here can only come from reading the
        // saved favorite back, not from the earlier tap.
        assertTrue(waitUntil { starFilled(again) })
        again.span(ForeignFavoriteLinkSpan::class.java).onClick(again)
        assertTrue(waitUntil { "已从当前词典的生词本移除" in main.snackTexts() })
        assertEquals(emptyList<Any>(), stub.favorites(phone))
    }

    /**
     * No signUp is done here, so the tap takes the guest path.
     */
    @Test fun guestGetsTheLoginDialogAndAnExpiredUserThePayDialog() {
        val main = startMainScreen("EN")
        val links = textWith(main.lookUp("apple"), ForeignFavoriteLinkSpan::class.java)
        links.span(ForeignFavoriteLinkSpan::class.java).onClick(links)
        // A guest tap gets an AlertDialog instead of a snack, and its positive button should lead
        // to LoginActivity.
        assertEquals("未登录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the work the click posted before nextStartedActivity is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // The same links view is tapped again; after an unpaid sign-up the gate now shows the pay
        // dialog instead of the login one.
        stub.signUp(app, paid = false)
        links.span(ForeignFavoriteLinkSpan::class.java).onClick(links)
        val pay = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("体验已结束", shadowOf(pay).title)
        pay.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(VipPayActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test fun starAndUnstarOneReadingOfAHanzi() {
        val phone = stub.signUp(app, paid = true).phone
        val main = startMainScreen("ZH")
        // A Hanzi card has one CenteredStarSpan per reading, and index 1 is the second reading.
        val explain = textWith(main.lookUp("长"), CenteredStarSpan::class.java)
        starOf(explain, 1).onClick(explain)
        assertTrue(waitUntil { "已加入汉语词典的生字本" in main.snackTexts() })
        val fav = stub.favorites(phone).single()
        // The key is the character and the pinyin of the tapped reading joined by '#', so each
        // reading is saved on its own.
        assertEquals("ZH" to "长#zhǎng", fav["dictType"] to fav["key"])
        assertTrue(fav["zh"].toString().contains("长大"))
        // Only the tapped reading's star fills and star 0 stays empty, which shows the readings
        // are tracked apart.
        assertTrue(waitUntil { starFilled(explain, 1) && !starFilled(explain, 0) })
        starOf(explain, 1).onClick(explain)
        assertTrue(waitUntil { "已从汉语词典的生字本移除" in main.snackTexts() })
        assertEquals(emptyList<Any>(), stub.favorites(phone))
    }

    @Test fun expiredSessionAndLapsedMembershipEndInTheirSnacks() {
        val main = startMainScreen("EN")
        val links = textWith(main.lookUp("apple"), ForeignFavoriteLinkSpan::class.java)
        // The phone now believes a VIP is logged in, but the stub knows no such token, so the
        // denial must come from the server.
        AuthPrefs.saveLogin(app, "no-such-token", "13900000000", "VIP")
        links.span(ForeignFavoriteLinkSpan::class.java).onClick(links)
        assertTrue(waitUntil { "登录已过期，请重新登录后再试" in main.snackTexts() })

        stub.signUp(app, paid = false)
        // After an unpaid signUp, forcing VIP locally lets the local gate pass, so only the
        // server's answer can refuse.
        AuthPrefs.setMembershipLevel(app, "VIP") // still VIP on the phone; the server knows better
        links.span(ForeignFavoriteLinkSpan::class.java).onClick(links)
        assertTrue(waitUntil { "体验已结束，请开通会员后使用生词本功能" in main.snackTexts() })
        // After a denial the link stays enabled, so the user can tap it again.
        assertTrue(links.isEnabled)
    }

    @Test fun tapAWordOrAnchorOpensTheWebDictionaryChosenInSettings() {
        // The chosen provider sets the url extra, and fallback_url points at a second web
        // dictionary.
        AppPrefs.setDictProviderEN(app, "youdao")
        val main = startMainScreen("EN")
        val links = textWith(main.lookUp("apple"), ForeignFavoriteLinkSpan::class.java)
        // Probes the first occurrence of the word; exactly one ClickableSpan must cover its first
        // character, or single() fails.
        val at = links.text.indexOf("apple")
        (links.text as Spanned).getSpans(at, at + 1, ClickableSpan::class.java).single().onClick(links)
        val web = shadowOf(main).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, web.component!!.className)
        assertEquals("https://dict.youdao.com/result?word=apple&lang=en", web.getStringExtra("url"))
        assertEquals("https://www.iciba.com/word?w=apple", web.getStringExtra("fallback_url"))

        // a word link inside a Hanzi card opens the Chinese dictionary (the default one: no fallback)
        val hanzi = startMainScreen("ZH")
        val explain = textWith(hanzi.lookUp("长"), ChineseAnchorSpan::class.java)
        // The probe sits on the second character of the word, so the single ClickableSpan found
        // there is that word's anchor.
        val word = explain.text.indexOf("长城") + 1
        (explain.text as Spanned).getSpans(word, word + 1, ClickableSpan::class.java).single().onClick(explain)
        val zh = shadowOf(hanzi).nextStartedActivity
        assertEquals("https://www.hanyuguoxue.com/cidian/search?words=%E9%95%BF%E5%9F%8E", zh.getStringExtra("url"))
        // The default Chinese dictionary sends dict_type "ZH" and no fallback_url at all.
        assertEquals("ZH" to null, zh.getStringExtra("dict_type") to zh.getStringExtra("fallback_url"))
    }

    /** The card once its star states have loaded, so a tap isn't overwritten by that load. */
    private fun MainActivity.lookUp(query: String): View = searchFor(query).also {
        // Waits until the Job of activityScope has no children left; check fails the test if
        // waitUntil gives up first.
        check(waitUntil { activityScope.coroutineContext[Job]!!.children.none() })
    }

    /**
     * Depth-first search from v for the first TextView whose Spanned text holds a span of type.
     * runCatching swallows a child's AssertionError so the search moves on to the next child, and
     * a level throws only when all of its branches fail.
     */
    private fun <T> textWith(v: View, type: Class<T>): TextView {
        if (v is TextView && v.text is Spanned && (v.text as Spanned).getSpans(0, v.text.length, type).isNotEmpty()) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) runCatching { return textWith(v.getChildAt(i), type) }
        throw AssertionError("no ${type.simpleName} in the card")
    }

    /**
     * Returns the i-th span of type as getSpans lists them; it throws if the text isn't Spanned or
     * if i is out of range.
     */
    private fun <T> TextView.span(type: Class<T>, i: Int = 0): T = (text as Spanned).getSpans(0, text.length, type)[i]

    /** The tap target sharing its place with the [i]-th star. */
    private fun starOf(tv: TextView, i: Int): ClickableSpan {
        val s = tv.text as Spanned
        // The star only draws; the tap handler is a separate ClickableSpan starting at the same
        // place, and exactly one must cover the star's first character.
        val at = s.getSpanStart(tv.span(CenteredStarSpan::class.java, i))
        return s.getSpans(at, at + 1, ClickableSpan::class.java).single()
    }

    /**
     * "selected" is a private field, so isAccessible must be set before reading it; renaming the
     * field makes getDeclaredField throw.
     */
    private fun starFilled(tv: TextView, i: Int = 0): Boolean =
        CenteredStarSpan::class.java.getDeclaredField("selected").apply { isAccessible = true }
            .getBoolean(tv.span(CenteredStarSpan::class.java, i))
}
