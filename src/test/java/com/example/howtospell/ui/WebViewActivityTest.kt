/*
 * Tests WebViewActivity, which shows an external dictionary page. It covers the primary load,
 * blocking ad requests and injecting a hiding script, and the back, forward and close buttons. It
 * also covers falling back to fallback_url when the main frame fails or is not shown within
 * connect_timeout_ms, plus popup and geolocation handling. Time is driven by running the paused
 * main looper one task at a time.
 */
package com.example.howtospell.ui

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.widget.TextView
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.view.View
import com.example.howtospell.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 37: the external web dictionary page. */
@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    /**
     * These are the primary page and the fallback page passed as fallback_url.
     */
    private val youdao = "https://dict.youdao.com/result?word=apple&lang=en"
    private val iciba = "https://www.iciba.com/word?w=apple"

    /**
     * Only create() runs, so tests can call the client before start or resume. The 8000 ms timeout
     * is the one the slow-page case crosses.
     */
    private fun open() = Robolectric.buildActivity(
        WebViewActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java)
            .putExtra("url", youdao).putExtra("dict_type", "EN")
            .putExtra("fallback_url", iciba).putExtra("connect_timeout_ms", 8000)
    ).create()

    /** Runs the main looper task by task for [ms]; returns the pages (not the injected scripts) loaded meanwhile. */
    private fun pagesLoadedWithin(web: WebView, ms: Long): List<String> {
        val looper = shadowOf(Looper.getMainLooper())
        val end = SystemClock.uptimeMillis() + ms
        val pages = mutableListOf<String>()
        var last = shadowOf(web).lastLoadedUrl
        // The loop runs while the next queued task falls within the window. The lower bound of 1
        // stops it when the reported time is zero, as when nothing is queued.
        while (looper.nextScheduledTaskTime.toMillis() in 1..end) {
            looper.runOneTask()
            val now = shadowOf(web).lastLoadedUrl
            // javascript: URLs are injected scripts, not pages, so only other URL changes are
            // recorded.
            if (now != last && !now.trim().startsWith("javascript:")) pages += now
            last = now
        }
        return pages
    }

    /**
     * mainFrame defaults to false, so errors sent with this request count as subresource errors.
     */
    private fun request(url: String, mainFrame: Boolean = false) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    @Test fun loadsThePageStripsAdsAndNavigates() {
        val c = open()
        val a = c.get()
        val web = a.findViewById<WebView>(R.id.web)
        val sw = shadowOf(web)
        assertEquals(youdao, sw.lastLoadedUrl)
        assertEquals("词典跳转可设置为Cambridge、有道、Bing、爱词霸等", a.findViewById<TextView>(R.id.tv_remark).text)

        // ads: their requests get an empty answer, and a script hides what is left on the page
        val client = sw.webViewClient
        // An ad request gets an empty body: the first read already returns -1.
        assertEquals(-1, client.shouldInterceptRequest(web, request("https://union.youdao.com/ad.js"))!!.data.read())
        // Null lets the WebView fetch an ordinary resource itself.
        assertNull(client.shouldInterceptRequest(web, request("https://dict.youdao.com/style.css")))
        c.start().resume().visible()
        shadowOf(Looper.getMainLooper()).idle()
        // Once visible, the activity runs a javascript: URL carrying the ad-block-style rule.
        assertTrue(sw.lastLoadedUrl.trim().startsWith("javascript:") && "ad-block-style" in sw.lastLoadedUrl)

        // Two history entries make both back and forward possible; each button must call its
        // method once.
        sw.pushEntryToHistory("https://dict.youdao.com/result?word=pear&lang=en")
        sw.pushEntryToHistory(youdao)
        a.findViewById<View>(R.id.btn_back).performClick()
        a.findViewById<View>(R.id.btn_forward).performClick()
        assertEquals(1 to 1, sw.goBackInvocations to sw.goForwardInvocations)
        a.findViewById<View>(R.id.btn_close).performClick()
        assertTrue(a.isFinishing)
    }

    @Test fun aFailedOrSlowMainPageFallsBackToTheDefaultDictionary() {
        val failed = open().get()
        val web = failed.findViewById<WebView>(R.id.web)
        val client = shadowOf(web).webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription(): CharSequence = "net::ERR_NAME_NOT_RESOLVED"
        }
        client.onReceivedError(web, request("https://dict.youdao.com/logo.png"), error)
        // A failed image does not change the loaded page.
        assertEquals(youdao, shadowOf(web).lastLoadedUrl)
        client.onReceivedError(web, request(youdao, mainFrame = true), error)
        // A main-frame failure loads the fallback instead.
        assertEquals(iciba, shadowOf(web).lastLoadedUrl)

        val slow = open().setup().get().findViewById<WebView>(R.id.web)
        // The primary page never becomes visible within 8100 ms, which is past the 8000 ms
        // timeout, so exactly one fallback load happens.
        assertEquals(listOf(iciba), pagesLoadedWithin(slow, 8100))

        val shown = open().setup().get().findViewById<WebView>(R.id.web)
        // Commit of the page cancels the timeout, so no load follows.
        shadowOf(shown).webViewClient.onPageCommitVisible(shown, youdao)
        assertEquals(emptyList<String>(), pagesLoadedWithin(shown, 8100))
    }

    @Test fun aNewWindowOpensOnThePageAndNoPageLearnsWhereTheUserIs() {
        val web = open().get().findViewById<WebView>(R.id.web)
        val chrome = shadowOf(web).webChromeClient
        val transport = web.WebViewTransport()
        // The message carries a WebViewTransport, which the chrome client fills with a new
        // WebView.
        chrome.onCreateWindow(web, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport))
        val popup = transport.webView
        assertTrue(popup !== web)
        // A URL the popup tries to load must open in the main WebView.
        shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request(iciba))
        assertEquals(iciba, shadowOf(web).lastLoadedUrl)

        var allowed: Boolean? = null
        // Every geolocation prompt is answered with allow set to false.
        chrome.onGeolocationPermissionsShowPrompt("https://dict.youdao.com") { _, allow, _ -> allowed = allow }
        assertEquals(false, allowed)
    }
}
