/*
 * Drives GameActivity through its hub and rounds against the stub. open() builds the activity with
 * a dict_type extra and waits for the hub, signUp chooses guest, unpaid or paid access, and star()
 * seeds the server wordbook before a flash round. Rounds are played through answer(), which picks
 * an option by comparing its text with the current quiz's correctZh and then advances the main
 * looper's clock so the next question appears. Countdowns and timeouts are tested by advancing
 * that clock with idleFor instead of waiting in real time. review() switches the review filter and
 * reads each row's text.
 */
package com.example.howtospell.game

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.example.howtospell.ApiClient
import com.example.howtospell.R
import com.example.howtospell.StubBackedTest
import com.example.howtospell.signUp
import com.example.howtospell.waitUntil
import com.example.howtospell.wordbook.AddFavoriteBody
import com.example.howtospell.wordbook.WordBookActivity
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GameActivityTest : StubBackedTest() {
    private val ctx get() = RuntimeEnvironment.getApplication()

    /**
     * The store is cleared so that right answers from a previous test cannot change which words a
     * flash round asks here.
     */
    @Before fun freshSession() = GameSessionStore.correctKeysThisAppByType.clear()

    private fun open(dict: String = "EN"): GameActivity {
        val a = Robolectric.buildActivity(GameActivity::class.java, Intent(ctx, GameActivity::class.java).putExtra("dict_type", dict)).setup().get()
        // The flash button becoming enabled is taken as the hub having finished loading.
        assertTrue(waitUntil { a.findViewById<Button>(R.id.btnFlashStart).isEnabled })
        return a
    }

    private fun <T : View> GameActivity.v(id: Int): T = findViewById(id)
    private fun GameActivity.text(id: Int) = v<TextView>(id).text.toString()

    private fun playLevel(a: GameActivity, level: String) {
        val sp = a.v<Spinner>(R.id.spinnerLevel)
        // Selects the spinner position whose item equals level; first() throws if that level is
        // not offered.
        sp.setSelection((0 until sp.adapter.count).first { sp.adapter.getItem(it) == level })
        a.v<Button>(R.id.btnChallengeStart).performClick()
        // gameView becoming non-null marks the round as started.
        assertTrue(waitUntil { a.gameView != null })
    }

    /** Clicks the right or the wrong option of the question shown and waits for the next one. */
    private fun answer(a: GameActivity, right: Boolean) {
        val q = a.quizzes[a.idx]
        val b1 = a.v<Button>(R.id.btnOpt1)
        (if ((b1.text == q.correctZh) == right) b1 else a.v<Button>(R.id.btnOpt2)).performClick()
        // 600 ms of looper time lets the app move to the next question before the next answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    }

    private fun confirmDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Stars a word (a ZH key: "好#hào") in the logged-in account's wordbook on the server. */
    private fun star(key: String, zh: String, dict: String = "EN") =
        ApiClient.wordBookApi.add(AddFavoriteBody(dict, key, key.substringBefore('#'), zh)).execute()

    /**
     * True only while a round view exists and its end panel is visible.
     */
    private fun endPanelShown(a: GameActivity) = a.gameView?.findViewById<View>(R.id.endPanel)?.visibility == View.VISIBLE

    @Test fun job29_hubFillsLevelsFromConfig() {
        val a = open()
        val levels = a.v<Spinner>(R.id.spinnerLevel).adapter
        // Both level names come from the stub's game config, and the drill spinner has the second
        // one selected.
        assertEquals(listOf("小学", "四级CET4"), (0 until levels.count).map { levels.getItem(it) })
        assertEquals("四级CET4", a.v<Spinner>(R.id.spinnerDrillLevel).selectedItem)
        assertTrue(a.v<Button>(R.id.btnChallengeStart).isEnabled && a.v<Button>(R.id.btnWordDrillStart).isEnabled)
    }

    @Test fun job29_gateGuestToLoginExpiredToPay() {
        val a = open()
        // As a guest, accepting the flash button's dialog leads to LoginActivity.
        a.v<Button>(R.id.btnFlashStart).performClick()
        confirmDialog()
        assertEquals("com.example.howtospell.auth.LoginActivity", shadowOf(a).nextStartedActivity.component!!.className)

        stub.signUp(ctx, paid = false)
        // Once an unpaid account is logged in, the challenge button's dialog leads to
        // VipPayActivity and no round opens.
        a.v<Button>(R.id.btnChallengeStart).performClick()
        confirmDialog()
        assertEquals("com.example.howtospell.VipPayActivity", shadowOf(a).nextStartedActivity.component!!.className)
        assertEquals(null, a.gameView)
    }

    @Test fun job31_levelRound() {
        stub.signUp(ctx, paid = true)
        val a = open()
        playLevel(a, "小学")
        assertEquals("apple", a.text(R.id.tvQuestion))
        // The 小学 round on the stub has six questions and starts with apple.
        assertEquals("1/6", a.text(R.id.tvProgress))
    }

    @Test fun job30_flashRoundFromFavouritesOfTimeRange() {
        stub.signUp(ctx, paid = true)
        star("apple", "名词：苹果")
        star("book", "名词：书")
        val a = open()
        // Selecting by ordinal relies on the spinner listing TimeRange values in enum order. Both
        // words were starred just now, so TODAY takes both, and the round has two questions in
        // either order.
        a.v<Spinner>(R.id.spinnerTimeRange).setSelection(TimeRange.TODAY.ordinal)
        a.v<Button>(R.id.btnFlashStart).performClick()
        assertTrue(waitUntil { a.gameView != null })
        assertTrue(a.text(R.id.tvQuestion) in setOf("apple", "book"))
        assertEquals("1/2", a.text(R.id.tvProgress))
    }

    @Test fun zhFlashRoundAsksForTheStarredReading() {
        stub.signUp(ctx, paid = true)
        star("好#hào", "喜爱。", "ZH")
        star("天#tiān", "天空；一昼夜。", "ZH")
        val a = open("ZH")
        a.v<Button>(R.id.btnFlashStart).performClick()
        assertTrue(waitUntil { a.gameView != null })
        assertEquals("请选择正确的拼音", a.text(R.id.tvInstruction))
        // This is a lambda, so each call reads the buttons' current texts.
        val options = { setOf(a.text(R.id.btnOpt1), a.text(R.id.btnOpt2)) }
        repeat(2) {
            // Question order is not fixed, so each pass checks whichever character is shown: 好
            // gets its two readings and a right answer, and 天 gets a wrong one.
            if (a.text(R.id.tvQuestion) == "好") assertEquals(setOf("hào", "hǎo"), options()).also { answer(a, right = true) }
            else assertTrue("tiān" in options() && options().size == 2).also { answer(a, right = false) }
        }
        // One right answer out of two questions gives 50.
        assertEquals("本场得分：50", a.text(R.id.tvEndScore))
        a.v<Button>(R.id.btnReviewRound).performClick()
        assertTrue(review(a, ReviewFilter.CORRECT).single().startsWith("✔ 好"))
        // Wrong rows show the starred reading followed by its gloss.
        assertTrue(review(a, ReviewFilter.WRONG).single().contains("天（tiān）：天空"))
    }

    @Test fun job32_drillFromStartWordWithAutocomplete() {
        stub.signUp(ctx, paid = true)
        val a = open()
        val et = a.v<AutoCompleteTextView>(R.id.etDrillStartWord)
        assertTrue(waitUntil { et.adapter != null })
        // The start-word autocomplete is filled with six entries.
        assertEquals(6, et.adapter.count)
        et.setText("abs")
        a.v<Button>(R.id.btnWordDrillStart).performClick()
        assertTrue(waitUntil { a.gameView != null })
        // Typing the prefix abs starts the drill at absorb, and the field is rewritten to that
        // word.
        assertEquals("absorb", a.text(R.id.tvQuestion))
        assertEquals("absorb", et.text.toString())
    }

    @Test fun job33_playRoundThenNextRound() {
        stub.signUp(ctx, paid = true)
        val a = open()
        playLevel(a, "小学")
        val options = setOf(a.text(R.id.btnOpt1), a.text(R.id.btnOpt2))
        assertTrue("苹果" in options && options.size == 2)
        // The countdown starts at 10s and shows 7s after 3 seconds of looper time.
        assertEquals("10s", a.text(R.id.tvCountdown))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("7s", a.text(R.id.tvCountdown))
        val replay = a.v<ImageButton>(R.id.btnReplaySpeak)
        replay.performClick()
        // Replay is disabled right after a tap and is enabled again later.
        assertFalse(replay.isEnabled)
        assertTrue(waitUntil { replay.isEnabled })
        repeat(6) { answer(a, right = true) }
        assertTrue(endPanelShown(a))
        assertEquals("本场得分：100", a.text(R.id.tvEndScore))
        assertTrue(a.text(R.id.tvEndTime).matches(Regex("本场用时：\\d+秒")))
        a.v<Button>(R.id.btnRetry).performClick()
        // A short idle lets the retry start; the new round is back at 1/6 with the end panel
        // hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60))
        assertTrue(waitUntil { a.gameView != null && !endPanelShown(a) })
        assertEquals("1/6", a.text(R.id.tvProgress))
    }

    private fun review(a: GameActivity, filter: ReviewFilter): List<String> {
        val rv = a.reviewView!!
        rv.findViewById<Spinner>(R.id.spinnerResultFilter).setSelection(filter.ordinal)
        shadowOf(Looper.getMainLooper()).idle()
        val content = rv.findViewById<LinearLayout>(R.id.reviewContent)
        // Each review row is a LinearLayout whose child 0 is the star button and child 1 the text;
        // which rows exist depends on the filter just selected.
        return (0 until content.childCount).map { ((content.getChildAt(it) as LinearLayout).getChildAt(1) as TextView).text.toString() }
    }

    @Test fun job34_reviewRoundAndStarIntoWordbook() {
        val phone = stub.signUp(ctx, paid = true).phone
        val a = open()
        playLevel(a, "小学")
        answer(a, right = true)
        repeat(5) { answer(a, right = false) }
        a.v<Button>(R.id.btnReviewRound).performClick()
        assertEquals(6, review(a, ReviewFilter.ALL).size)
        assertEquals(5, review(a, ReviewFilter.WRONG).size)
        // With one right answer and five wrong, ALL has 6 rows, WRONG has 5, and CORRECT has only
        // apple.
        assertTrue(review(a, ReviewFilter.CORRECT).single().startsWith("✔ apple"))

        // The CORRECT filter is still selected, so row 0 is apple's row, and its star adds apple.
        val row = a.reviewView!!.findViewById<LinearLayout>(R.id.reviewContent).getChildAt(0) as LinearLayout
        shadowOf(Looper.getMainLooper()).idle()
        (row.getChildAt(0) as ImageButton).performClick()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "已加入当前词典的生词本" })
        assertEquals("apple", stub.favorites(phone).single()["key"])

        // A fresh WordBookActivity for EN lists the starred word from the server.
        val book = Robolectric.buildActivity(WordBookActivity::class.java, Intent(ctx, WordBookActivity::class.java).putExtra("dict_type", "EN")).setup().get()
        val list = book.findViewById<RecyclerView>(R.id.rvList)
        assertTrue(waitUntil { list.childCount > 0 })
        assertEquals("apple", (list.getChildAt(0) as TextView).text.toString())
    }

    @Test fun aRefusedStarTapLeavesTheStarOff() {
        val phone = stub.signUp(ctx, paid = true).phone
        val a = open()
        playLevel(a, "小学")
        repeat(6) { answer(a, right = false) }
        a.v<Button>(R.id.btnReviewRound).performClick()
        val row = a.reviewView!!.findViewById<LinearLayout>(R.id.reviewContent).getChildAt(0) as LinearLayout
        shadowOf(Looper.getMainLooper()).idle()
        // Removing the phone from paidPhones makes the stub refuse the next star tap.
        stub.paidPhones.remove(phone)
        (row.getChildAt(0) as ImageButton).performClick()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "体验已结束，请开通会员后使用生词本功能" })
        stub.paidPhones.add(phone)
        (row.getChildAt(0) as ImageButton).performClick()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "已加入当前词典的生词本" })
        assertEquals(1, stub.favorites(phone).size)
    }

    @Test fun scoreCountsTimeoutAsWrong() {
        stub.signUp(ctx, paid = true)
        val a = open()
        playLevel(a, "小学")
        answer(a, right = true)
        // 10 600 ms covers the 10-second countdown plus the 600 ms that answer() waits, so
        // question two times out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10_600))
        repeat(4) { answer(a, right = false) }
        // Six questions with one right answer: 100 × 1 / 6 rounded down is 16.
        assertEquals("本场得分：16", a.text(R.id.tvEndScore))
        a.v<Button>(R.id.btnReviewRound).performClick()
        // The timed-out question is the first wrong row, with 超时 shown as the choice.
        assertTrue(review(a, ReviewFilter.WRONG)[0].contains("你选的：（超时）"))
    }

    @Test fun flashAsksWordsNotYetAnsweredRightFirst() {
        stub.signUp(ctx, paid = true)
        star("apple", "名词：苹果")
        star("book", "名词：书")
        val a = open()
        a.v<Button>(R.id.btnFlashStart).performClick()
        assertTrue(waitUntil { a.gameView != null })
        // apple is answered right and book wrong, in whichever order they come.
        repeat(2) { answer(a, right = a.text(R.id.tvQuestion) == "apple") }
        a.v<Button>(R.id.btnRetry).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60))
        assertTrue(waitUntil { a.gameView != null && !endPanelShown(a) })
        // The next flash round holds only book, the word not yet answered right, so the progress
        // reads 1/1.
        assertEquals("book", a.text(R.id.tvQuestion))
        assertEquals("1/1", a.text(R.id.tvProgress))
    }

    @Test fun drillNextRoundContinuesAfterLastWordAndIsRemembered() {
        stub.signUp(ctx, paid = true)
        val a = open()
        val et = a.v<AutoCompleteTextView>(R.id.etDrillStartWord)
        et.setText("ability")
        a.v<Button>(R.id.btnWordDrillStart).performClick()
        assertTrue(waitUntil { a.gameView != null })
        repeat(6) { answer(a, right = true) }
        // A drill from ability runs through six words and ends at abandon.
        assertEquals("abandon", a.quizzes.last().en)
        et.setText("happy")
        a.v<Button>(R.id.btnRetry).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60))
        assertTrue(waitUntil { a.gameView != null && !endPanelShown(a) })
        // Retry starts the next drill at ability, not at the happy typed into the field.
        assertEquals("ability", a.text(R.id.tvQuestion))

        val again = open()
        // A new GameActivity pre-fills the start word with abandon, the last word of the finished
        // drill.
        assertTrue(waitUntil { again.v<AutoCompleteTextView>(R.id.etDrillStartWord).text.toString() == "abandon" })
    }

    @Test fun flashWithNoFavouritesSaysSoAndStaysInHub() {
        stub.signUp(ctx, paid = true)
        val a = open()
        a.v<Button>(R.id.btnFlashStart).performClick()
        // With no favourites the toast is shown and the hub stays without a round.
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "当前时间范围内没有生词" })
        assertEquals(null, a.gameView)
    }
}
