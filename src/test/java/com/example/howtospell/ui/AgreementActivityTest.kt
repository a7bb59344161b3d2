/*
 * Opens AgreementActivity the way VipActivity's policy buttons do, and also with hand-built
 * intents. It checks the title, the address loaded into the WebView and closing.
 */
package com.example.howtospell.ui

import android.content.Intent
import android.webkit.WebView
import android.widget.TextView
import com.example.howtospell.R
import com.example.howtospell.StubBackedTest
import com.example.howtospell.VipActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AgreementActivityTest : StubBackedTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun page(i: Intent) = Robolectric.buildActivity(AgreementActivity::class.java, i).setup().get()

    @Test fun job28_privacyPolicyAndUserAgreementPages() {
        val vip = Robolectric.buildActivity(VipActivity::class.java).setup().get()
        // Each VIP-screen button is paired with the title its page must show.
        for ((button, title) in listOf(R.id.btnPrivacyPolicy to "隐私政策", R.id.btnUserAgreement to "用户协议")) {
            vip.findViewById<android.view.View>(button).performClick()
            val open = shadowOf(vip).nextStartedActivity
            assertEquals(AgreementActivity::class.java.name, open.component!!.className)
            val a = page(open)
            // The address is read from the EXTRA_URL extra the button put in, and it must be
            // https.
            val url = open.getStringExtra(AgreementActivity.EXTRA_URL)!!
            assertTrue(url.startsWith("https://"))
            assertEquals(title, a.findViewById<TextView>(R.id.tv_title).text.toString())
            // The WebView must have loaded exactly that address.
            assertEquals(url, shadowOf(a.findViewById<WebView>(R.id.web)).lastLoadedUrl)
            a.findViewById<android.view.View>(R.id.btn_close).performClick()
            assertTrue(a.isFinishing)
        }
    }

    @Test fun withoutAnAddressThePageClosesAndWithoutATitleShowsTheAddress() {
        // An intent with only a title finishes at once, since there is nothing to load.
        assertTrue(page(Intent(app, AgreementActivity::class.java).putExtra("title", "用户协议")).isFinishing)
        // With only an address, the title bar shows the address itself.
        val a = page(Intent(app, AgreementActivity::class.java).putExtra("url", "https://www.example.com/terms"))
        assertEquals("https://www.example.com/terms", a.findViewById<TextView>(R.id.tv_title).text.toString())
    }
}
