/*
 * Drives the membership pay page under Robolectric. One test takes a signed-up account that has
 * not paid through these steps: choosing the half-year plan, an Alipay attempt that fails, a
 * WeChat attempt without WeChat installed, and WeChat answers relayed through WXPayEntryActivity
 * back to the page. The other test checks that paying is refused for a guest and for a saved
 * session token the server did not issue. Each step asserts on the latest toast, the pay button or
 * the next started activity, so a new step that shows its own toast must come after the check it
 * would overwrite.
 */
package com.example.howtospell.vip

import android.widget.Button
import android.widget.TextView
import com.example.howtospell.ApiClient
import com.example.howtospell.R
import com.example.howtospell.StubBackedTest
import com.example.howtospell.VipPayActivity
import com.example.howtospell.cloud.wxapi.WXPayEntryActivity
import com.example.howtospell.prefs.AuthPrefs
import com.example.howtospell.signUp
import com.example.howtospell.waitUntil
import com.tencent.mm.opensdk.modelpay.PayResp
import java.time.Duration
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VipPayJobsTest : StubBackedTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun job21_buyMembershipEndsUnpaidAndWechatAnswerComesBack() {
        stub.signUp(app)
        // setup() runs create, start, resume and visible, so views are laid out before lookups.
        // The controller c is kept because the WeChat answers are later delivered through
        // c.newIntent.
        val c = Robolectric.buildActivity(VipPayActivity::class.java).setup()
        val a = c.get()
        val pay = a.findViewById<Button>(R.id.btnPay)
        assertEquals("开通会员", a.findViewById<TextView>(R.id.tvPageTitle).text.toString())
        // The account from signUp(app) without paid must not count as a member here. The last
        // assertion on the stored membership level relies on the same thing.
        assertEquals("当前不是有效会员，支付后立即生效", a.findViewById<TextView>(R.id.tvCurrentExpireValue).text.toString())
        a.findViewById<android.view.View>(R.id.cardHalfYear).performClick()
        assertEquals("立即开通半年会员（18 元）", pay.text.toString())
        // The expected expiry is today plus six months, formatted with zero-padded month and day,
        // so month 3 day 5 renders as 03月05日. startsWith allows further text after the date.
        val y = LocalDate.now().plusMonths(6)
        assertTrue(a.findViewById<TextView>(R.id.tvExpectedExpireValue).text.startsWith("%d年%02d月%02d日".format(y.year, y.monthValue, y.dayOfMonth)))

        // Alipay: the order is created on the server; without the Alipay app the SDK returns unpaid.
        pay.performClick()
        // The button is only checked for being enabled again, which marks the end of the Alipay
        // attempt; the default wait of waitUntil is not enough here.
        assertTrue(waitUntil(15000) { pay.isEnabled })
        assertEquals("支付失败，请稍后重试", ShadowToast.getTextOfLatestToast())
        // The label is unchanged after the failure, so the half-year choice survives a failed
        // payment.
        assertEquals("立即开通半年会员（18 元）", pay.text.toString())

        // WeChat Pay: WeChat is not installed, so the store page is offered.
        a.findViewById<android.view.View>(R.id.cardWechat).performClick()
        pay.performClick()
        assertEquals("请先在手机上安装微信", ShadowToast.getTextOfLatestToast())
        // nextStartedActivity removes the intent from Robolectric's queue, so a later read sees
        // the next one.
        assertEquals("market://details?id=com.tencent.mm", shadowOf(a).nextStartedActivity.dataString)

        // WeChat's answer arrives at WXPayEntryActivity and is handed back to the pay page.
        val entry = Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get()
        // In the WeChat SDK, -2 is the user-cancel code and 0 (below) is success; each matches the
        // toast checked after it.
        entry.onResp(PayResp().apply { errCode = -2 })
        val back = shadowOf(entry).nextStartedActivity
        assertEquals(VipPayActivity::class.java.name, back.component!!.className)
        assertTrue(entry.isFinishing)
        // newIntent followed by pause and resume hands the forwarded intent to the existing pay
        // page as a relaunch would. The toast is only asserted after the resume.
        c.newIntent(back).pause().resume()
        assertEquals("你已取消微信支付", ShadowToast.getTextOfLatestToast())

        // A success answer starts order polling; the stand-in never pays, so polling gives up.
        entry.onResp(PayResp().apply { errCode = 0 })
        c.newIntent(back).pause().resume()
        assertEquals("微信支付结果处理中，正在确认...", ShadowToast.getTextOfLatestToast())
        // Each pass advances the main looper by two seconds of fake time so delayed polling
        // callbacks run. The loop ends once the give-up toast appears.
        assertTrue(waitUntil(15000) { shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); ShadowToast.getTextOfLatestToast() == "支付结果未及时确认，请稍后在会员状态中查看" })
        assertTrue(pay.isEnabled)
        assertEquals(AuthPrefs.MembershipLevel.USER_EXPIRED, AuthPrefs.getMembershipLevel(app))
    }

    @Test fun payingNeedsALoginAndAValidSession() {
        val guest = Robolectric.buildActivity(VipPayActivity::class.java).setup().get()
        guest.findViewById<Button>(R.id.btnPay).performClick()
        assertEquals("请先登录后再开通会员", ShadowToast.getTextOfLatestToast())

        // The session token was never issued by the server, so the server treats it as an expired
        // login rather than as no login.
        AuthPrefs.saveLogin(app, "expired-session-token", "13900000000", "USER_EXPIRED")
        // ApiClient.init runs after saveLogin, so any login state it reads at init time is the one
        // just saved.
        ApiClient.init(app)
        val a = Robolectric.buildActivity(VipPayActivity::class.java).setup().get()
        val pay = a.findViewById<Button>(R.id.btnPay)
        pay.performClick()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "登录已过期，请重新登录" })
        assertTrue(pay.isEnabled)
    }
}
