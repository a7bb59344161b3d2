/*
 * Checks the word book screen against the local Room store and, once signed in, against the
 * server's word book. Local entries are inserted straight through the DAO, the activity is opened
 * with a dict_type extra, and its RecyclerView rows are read back as TextView texts. Loading is
 * asynchronous, so shows first polls until the rows and the empty-state view match the
 * expectation. It then asserts, so a timeout ends in a readable assertion failure.
 */
package com.example.howtospell.wordbook

import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.howtospell.ApiClient
import com.example.howtospell.MainActivity
import com.example.howtospell.R
import com.example.howtospell.StubBackedTest
import com.example.howtospell.game.TimeRange
import com.example.howtospell.prefs.AppPrefs
import com.example.howtospell.signUp
import com.example.howtospell.waitUntil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WordBookActivityTest : StubBackedTest() {
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * One day in milliseconds, 24 × 3,600,000 = 86,400,000. It is a Long, so daysAgo * day is
     * computed as a Long.
     */
    private val day = 24 * 3600_000L

    /**
     * AppDb is a shared instance, so tables are cleared before each test. The call runs on
     * Dispatchers.IO because Room refuses clearAllTables on the main thread.
     */
    @Before fun emptyLocalStore() = runBlocking(Dispatchers.IO) { AppDb.getInstance(ctx).clearAllTables() }

    private fun saveLocal(type: String, word: String, zh: String, daysAgo: Int = 0) = runBlocking(Dispatchers.IO) {
        // createdAt is now minus whole days; daysAgo = 10 stores a time 864,000,000 ms in the
        // past.
        AppDb.getInstance(ctx).favDao().insert(FavoriteWord(dictType = type, key = word, enRaw = word, zh = zh, createdAt = System.currentTimeMillis() - daysAgo * day))
    }

    private fun open(intent: Intent) = Robolectric.buildActivity(WordBookActivity::class.java, intent).setup().get()
    private fun open(dict: String) = open(Intent(ctx, WordBookActivity::class.java).putExtra("dict_type", dict))

    private fun WordBookActivity.rowsNow(): List<String> {
        val rv = findViewById<RecyclerView>(R.id.rvList)
        // Only children currently attached to the RecyclerView are read, each expected to be a
        // plain TextView.
        return (0 until rv.childCount).map { (rv.getChildAt(it) as TextView).text.toString() }
    }

    /** Waits until the list shows [expected] (an empty list: the empty state) and checks it. */
    private fun WordBookActivity.shows(vararg expected: String) {
        val empty = { findViewById<View>(R.id.tvEmpty).visibility == View.VISIBLE }
        // The result of waitUntil is ignored; the asserts below report any mismatch.
        waitUntil { rowsNow() == expected.toList() && empty() == expected.isEmpty() }
        assertEquals(expected.toList(), rowsNow())
        assertEquals(expected.isEmpty(), empty())
    }

    /**
     * apply returns the activity, so a selection can be chained straight into shows.
     */
    private fun WordBookActivity.select(spinner: Int, pos: Int) = apply { findViewById<Spinner>(spinner).setSelection(pos) }

    @Test fun job35_wordbookFromMainScreen_localLoggedOut_serverLoggedIn() {
        saveLocal("EN", "book", "名词：书")
        saveLocal("JA", "猫", "名词：猫")
        AppPrefs.setAppAgreementsAccepted(ctx, true)
        // Written with commit() so the settings keys are stored before MainActivity is built.
        ctx.getSharedPreferences("settings", 0).edit().putString("last_dict_type", "EN").putBoolean("welcome_audio_on", false).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<ImageButton>(R.id.btnWordBook).performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(WordBookActivity::class.java.name, started.component!!.className)
        // The word book is built from the very intent MainActivity started. Only the EN local
        // entry is shown, not the JA one.
        open(started).shows("book")

        stub.signUp(ctx, paid = true)
        ApiClient.wordBookApi.add(AddFavoriteBody("EN", "apple", "apple", "名词：苹果")).execute()
        // Once signed in, the list shows the server's apple entry, and the local book entry no
        // longer appears.
        open("EN").shows("apple")
    }

    @Test fun timeRangeFilterAndDisplayModes() {
        saveLocal("EN", "apple", "名词：苹果\n例：an apple a day")
        saveLocal("EN", "book", "名词：书", daysAgo = 10)
        val a = open("EN")
        a.shows("apple", "book")
        // WEEK drops the entry from ten days ago; MONTH includes it again.
        a.select(R.id.spinnerTimeRange, TimeRange.WEEK.ordinal).shows("apple")
        a.select(R.id.spinnerTimeRange, TimeRange.MONTH.ordinal).shows("apple", "book")
        // EN_PINYIN shows the word with only the first line of zh. EN_PINYIN_GROUP shows the whole
        // zh, so the example line appears only in the second mode.
        a.select(R.id.spinnerDisplayMode, DisplayMode.EN_PINYIN.ordinal).shows("apple\n名词：苹果", "book\n名词：书")
        a.select(R.id.spinnerDisplayMode, DisplayMode.EN_PINYIN_GROUP.ordinal).shows("apple\n名词：苹果\n例：an apple a day", "book\n名词：书")
    }

    @Test fun emptyWordbookAndExpiredMembership() {
        val a = open("EN")
        a.shows()
        assertEquals(View.GONE, a.findViewById<View>(R.id.rvList).visibility)

        stub.signUp(ctx, paid = false)
        open("EN").shows()
        // A non-paying account also gets an empty list, along with the trial-ended toast about the
        // word book.
        assertEquals("体验已结束，请开通会员后使用生词本功能", ShadowToast.getTextOfLatestToast())
    }
}
