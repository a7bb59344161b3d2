/*
 * Opens the share dialog, either from the screen's share button or from a card's share view, and
 * checks the Intent it starts for ShareProxyActivity. pick waits for a new dialog to show, asserts
 * that all five targets are visible, taps one, and expects the dialog to close and the proxy to
 * start. The tests then check the image_url and package_name extras. One test also runs the proxy,
 * which must finish after starting a chooser whose stream uri comes from the FileProvider and
 * decodes as a bitmap.
 */
package com.example.howtospell.main

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.example.howtospell.R
import com.example.howtospell.StubBackedTest
import com.example.howtospell.lookUp
import com.example.howtospell.share.ShareProxyActivity
import com.example.howtospell.startMainScreen
import com.example.howtospell.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 15 and 16: the share dialog for the app and for one result. */
@RunWith(RobolectricTestRunner::class)
class MainResultsShareTest : StubBackedTest() {

    @Test fun shareTheAppFromBtnShare() {
        val main = startMainScreen("EN")
        // posterShown makes pick wait until the preview ImageView has a drawable, which is the app
        // share's poster.
        val more = pick(main, R.id.itemShareMore, posterShown = true) { main.findViewById<View>(R.id.btnShare).performClick() }
        assertEquals(stub.baseUrl + "share.png", more.getStringExtra("image_url"))
        // The More target carries no package_name, so the proxy shares to no particular app.
        assertNull(more.getStringExtra("package_name"))
        // "More": the proxy downloads the poster and offers it in the system chooser
        val proxy = Robolectric.buildActivity(ShareProxyActivity::class.java, more).setup().get()
        assertTrue(waitUntil { proxy.isFinishing })
        val chooser = shadowOf(proxy).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The poster uri sits two levels down: the chooser's EXTRA_INTENT, then that Intent's
        // EXTRA_STREAM.
        val poster = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.example.howtospell.fileprovider", poster.authority)
        // Opening the uri through the app's resolver and decoding it shows that the downloaded
        // poster was stored as a readable image.
        assertNotNull(main.contentResolver.openInputStream(poster)!!.use { BitmapFactory.decodeStream(it) })

        // WeChat is not installed here: it falls back to the system share of the poster
        val wechat = pick(main, R.id.itemShareWechat) { main.findViewById<View>(R.id.btnShare).performClick() }
        assertEquals(stub.baseUrl + "share.png", wechat.getStringExtra("image_url"))
        // With no WeChat installed, the extras match those of More, with no package set.
        assertNull(wechat.getStringExtra("package_name"))

        val xhs = pick(main, R.id.itemShareXhs) { main.findViewById<View>(R.id.btnShare).performClick() }
        // The Xiaohongshu target keeps its package name in the Intent it starts.
        assertEquals("com.xingin.xhs", xhs.getStringExtra("package_name"))
    }

    @Test fun shareOneResultWithTheLinkFromTheServer() {
        val main = startMainScreen("EN")
        val card = main.lookUp("apple")
        // Drains the recorded requests so the search below sees only the ones the share tap makes.
        while (stub.takeRequest() != null) Unit
        val more = pick(main, R.id.itemShareMore) { findByDescription(card, "分享这条结果").performClick() }
        // Reads requests until the first one to /share/dict-link; first() throws if none was made.
        val asked = generateSequence { stub.takeRequest() }.map { it.requestUrl!! }.first { it.encodedPath == "/share/dict-link" }
        assertEquals("EN" to "apple", asked.queryParameter("type") to asked.queryParameter("query"))
        // The image is a cover that carries the query text, so the comparison is on the prefix
        // only.
        assertTrue(more.getStringExtra("image_url")!!.startsWith(stub.baseUrl + "share/cover.png?text=apple"))
    }

    @Test fun shareAHanziCardWithItsStrokeGif() {
        val main = startMainScreen("ZH")
        val card = main.lookUp("好")
        val more = pick(main, R.id.itemShareMore) { findByDescription(card, "分享这个汉字讲解").performClick() }
        // A Hanzi card shares its stroke GIF url, with the character percent-encoded.
        assertTrue(more.getStringExtra("image_url")!!.startsWith(stub.baseUrl + "api/bishun?char=%E5%A5%BD"))
    }

    /** Opens the share dialog with [open], checks its five targets (and poster), taps [item]; returns the Intent it starts. */
    private fun pick(main: Activity, item: Int, posterShown: Boolean = false, open: () -> Unit): Intent {
        // Keeps the dialog shown earlier, for example by a previous pick, so it isn't mistaken for
        // the new one.
        val before = ShadowDialog.getLatestDialog()
        open()
        assertTrue(waitUntil { ShadowDialog.getLatestDialog().let { it != null && it !== before && it.isShowing } })
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        val items = listOf(R.id.itemShareWechat, R.id.itemShareTimeline, R.id.itemShareXhs, R.id.itemShareQq, R.id.itemShareMore)
        items.forEach { assertTrue(dialog.findViewById<View>(it).isShown) }
        if (posterShown) assertTrue(waitUntil { dialog.findViewById<ImageView>(R.id.ivPosterPreview).drawable != null })
        dialog.findViewById<View>(item).performClick()
        // Idling runs the work the click posted, which dismisses the dialog and starts the proxy.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        val started = shadowOf(main).nextStartedActivity
        assertEquals(ShareProxyActivity::class.java.name, started.component!!.className)
        return started
    }

    /**
     * Same depth-first search as the card helpers, matched on contentDescription.
     */
    private fun findByDescription(v: View, desc: String): View {
        if (v.contentDescription == desc) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) runCatching { return findByDescription(v.getChildAt(i), desc) }
        throw AssertionError("no view '$desc'")
    }
}
