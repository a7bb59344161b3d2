/*
 * Checks that ShareProxyActivity fetches an image URL from the stub and shares the stored file
 * through the FileProvider, then finishes on its own. It is started through buildIntent from a
 * plain host activity.
 */
package com.example.howtospell.share

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.example.howtospell.StubBackedTest
import com.example.howtospell.waitUntil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 36: ShareProxyActivity downloads the image, shares it through FileProvider, then closes. */
@RunWith(RobolectricTestRunner::class)
class ShareProxyActivityTest : StubBackedTest() {

    /**
     * A bare Activity is built only so buildIntent has a caller. Every case waits for the proxy to
     * finish before it inspects what was started.
     */
    private fun share(url: String, pkg: String? = null): Activity {
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        val a = Robolectric.buildActivity(ShareProxyActivity::class.java, ShareProxyActivity.buildIntent(caller, url, pkg)).setup().get()
        assertTrue(waitUntil { a.isFinishing })
        return a
    }

    @Test fun downloadsTheImageAndOffersItInTheChooser() {
        val a = share(stub.baseUrl + "share/cover.png?text=apple")
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Without a target package, the send intent is wrapped in a chooser as EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.example.howtospell.fileprovider", uri.authority)
        // The read grant lets the receiving app open the content URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val png = RuntimeEnvironment.getApplication().contentResolver.openInputStream(uri)!!.use { it.readNBytes(4) }
        // The first four bytes of the PNG signature, read back through the content resolver, show
        // the downloaded bytes were stored.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), png)
    }

    @Test fun aNamedAppGetsTheImageDirectly() {
        val a = share(stub.baseUrl + "share/cover.png?text=book", "com.xingin.xhs")
        val send = shadowOf(a).nextStartedActivity
        // With a named package, the send goes straight to that package and no chooser is shown.
        assertEquals(Intent.ACTION_SEND to "com.xingin.xhs", send.action to send.`package`)
        assertEquals("image/png", send.type)
    }

    @Test fun noImageEndsWithAToastAndNoShare() {
        // A blank URL and a missing image each end with their own toast, and neither starts a
        // share.
        val blank = share(" ")
        assertEquals("分享失败，请稍后重试", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(blank).nextStartedActivity)
        val missing = share(stub.baseUrl + "share/no-such.png")
        assertEquals("海报生成失败，请稍后重试", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(missing).nextStartedActivity)
    }
}
