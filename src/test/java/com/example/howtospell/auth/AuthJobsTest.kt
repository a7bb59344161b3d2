/*
 * Drives the login, registration and password-reset screens through their views against the stub.
 * Helpers type into fields by id, click, and fill the login form with the agreement ticked.
 * sendCode waits until the stub holds a code and the button shows its countdown. Accounts made
 * with signUp are cleared from AuthPrefs before a screen logs them in again. Outcomes are read
 * from AuthPrefs, the latest toast, the activity's result and whether it is finishing.
 */
package com.example.howtospell.auth

import android.app.Activity
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.example.howtospell.ApiClient
import com.example.howtospell.R
import com.example.howtospell.StubBackedTest
import com.example.howtospell.prefs.AuthPrefs
import com.example.howtospell.newPhone
import com.example.howtospell.signUp
import com.example.howtospell.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AuthJobsTest : StubBackedTest() {
    /**
     * This is a getter, so each use fetches the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    private fun Activity.click(id: Int) = findViewById<android.view.View>(id).performClick()

    /**
     * Returns right after the click without waiting, so each caller decides which outcome to wait
     * for.
     */
    private fun login(phone: String, password: String): LoginActivity {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        a.type(R.id.etUsername, phone)
        a.type(R.id.etPassword, password)
        a.findViewById<CheckBox>(R.id.cbAgreement).isChecked = true
        a.click(R.id.btnLogin)
        return a
    }

    private fun sendCode(a: Activity, phone: String) {
        a.type(R.id.etPhone, phone)
        a.click(R.id.btnSendCode)
        // Both conditions are waited for: the stub having issued a code, and the button text
        // switching to its countdown prefix. The button then stays disabled while it counts.
        assertTrue(waitUntil { stub.lastCode(phone) != null && a.findViewById<Button>(R.id.btnSendCode).text.startsWith("重新发送(") })
        assertFalse(a.findViewById<Button>(R.id.btnSendCode).isEnabled)
    }

    @Test fun job17_logInWithPhoneAndPassword() {
        val phone = stub.signUp(app, password = "pass123").phone
        // signUp stores the new login, so it is cleared first to make the screen log in from
        // scratch.
        AuthPrefs.clear(app)
        val a = login(phone, "pass123")
        assertTrue(waitUntil { a.isFinishing })
        // Success finishes LoginActivity with RESULT_OK and stores the account. The account is
        // unpaid, so it reads as USER_EXPIRED.
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertTrue(AuthPrefs.isLoggedIn(app))
        assertEquals(phone, AuthPrefs.getUsername(app))
        assertEquals(AuthPrefs.MembershipLevel.USER_EXPIRED, AuthPrefs.getMembershipLevel(app))
    }

    @Test fun job18_registerWithSmsCode() {
        val phone = newPhone()
        val a = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        sendCode(a, phone)
        a.type(R.id.etCode, stub.lastCode(phone)!!)
        a.type(R.id.etPassword, "secret9")
        a.findViewById<CheckBox>(R.id.cbAgreement).isChecked = true
        a.click(R.id.btnRegister)
        assertTrue(waitUntil { a.isFinishing })
        assertEquals("注册成功，已自动登录", ShadowToast.getTextOfLatestToast())
        assertTrue(AuthPrefs.isLoggedIn(app))
        assertEquals(phone, AuthPrefs.getUsername(app))
    }

    @Test fun job19_resetPasswordWithSmsCode() {
        val phone = stub.signUp(app, password = "oldpass1").phone
        AuthPrefs.clear(app)
        val a = Robolectric.buildActivity(ResetPasswordActivity::class.java).setup().get()
        sendCode(a, phone)
        a.type(R.id.etCode, stub.lastCode(phone)!!)
        a.type(R.id.etNewPassword, "newpass1")
        a.click(R.id.btnSubmit)
        assertTrue(waitUntil { a.isFinishing })
        // The finished reset screen hands the phone back in its result under
        // LoginActivity.EXTRA_PHONE.
        assertEquals(phone, shadowOf(a).resultIntent.getStringExtra(LoginActivity.EXTRA_PHONE))
        val old = ApiClient.authApi.phoneLogin(PhoneLoginRequest(phone, "oldpass1")).execute()
        val new = ApiClient.authApi.phoneLogin(PhoneLoginRequest(phone, "newpass1")).execute()
        // The old password now gets 401 while the new one logs in.
        assertEquals(401, old.code())
        assertTrue(new.isSuccessful)
    }

    @Test fun job20_accountAndMembershipLogoutAndDeleteDialog() {
        val phone = stub.signUp(app, paid = true).phone
        // With a paid account already logged in, LoginActivity shows the current account and a
        // membership line with a validity date.
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("当前登录账号：$phone", a.findViewById<TextView>(R.id.tvCurrentAccount).text.toString())
        assertTrue(a.findViewById<TextView>(R.id.tvCurrentLevel).text.startsWith("正式会员（有效期至："))
        a.click(R.id.btnOpenVip)
        assertEquals("com.example.howtospell.VipPayActivity", shadowOf(a).nextStartedActivity.component!!.className)
        // Tapping delete opens an alert dialog; logout is then clicked directly while that dialog
        // is still showing.
        a.click(R.id.tvDeleteAccount)
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing })
        a.click(R.id.btnLogout)
        assertFalse(AuthPrefs.isLoggedIn(app))
        assertEquals("已退出当前账号", ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
    }

    @Test fun wrongCodeAndWrongPasswordAreRefusedWithTheServerMessage() {
        val phone = newPhone()
        val r = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        sendCode(r, phone)
        val code = stub.lastCode(phone)!!
        // Picks a code sure to differ from the issued one: 654321 when the stub issued 123456,
        // otherwise 123456.
        r.type(R.id.etCode, if (code == "123456") "654321" else "123456")
        r.type(R.id.etPassword, "secret9")
        r.findViewById<CheckBox>(R.id.cbAgreement).isChecked = true
        r.click(R.id.btnRegister)
        // The refusal comes back from the server, so the toast is waited for; the screen stays
        // open with nobody logged in.
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "验证码错误或已失效" })
        assertFalse(r.isFinishing)
        assertFalse(AuthPrefs.isLoggedIn(app))

        val existing = stub.signUp(app, password = "right12").phone
        AuthPrefs.clear(app)
        val l = login(existing, "wrong12")
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "手机号或密码错误" })
        assertFalse(l.isFinishing)
        assertFalse(AuthPrefs.isLoggedIn(app))
    }

    @Test fun badPhoneEmptyFieldsAndMissingConsentSendNothing() {
        val r = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        r.type(R.id.etPhone, "2380000000")
        // These toasts are asserted right after each click with no waiting, so they come from
        // checks the screens make on the spot.
        r.click(R.id.btnSendCode)
        assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast())
        r.type(R.id.etPhone, "13800000000")
        r.findViewById<CheckBox>(R.id.cbAgreement).isChecked = true
        r.click(R.id.btnRegister)
        assertEquals("请填写完整信息", ShadowToast.getTextOfLatestToast())
        // 13800000000 has the 138 prefix, which newPhone never produces, so no signUp can have
        // left a code for it. The null result shows that the bad-phone tap sent nothing.
        assertEquals(null, stub.lastCode("13800000000"))

        // Ten digits are refused on the login screen as well.
        val l = login("1380000000", "whatever1")
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast())
        l.type(R.id.etUsername, "13800000000")
        // With a valid number but the agreement unticked, login is refused on the spot.
        l.findViewById<CheckBox>(R.id.cbAgreement).isChecked = false
        l.click(R.id.btnLogin)
        assertEquals("请先阅读并同意用户协议和隐私政策", ShadowToast.getTextOfLatestToast())

        val p = Robolectric.buildActivity(ResetPasswordActivity::class.java).setup().get()
        p.type(R.id.etPhone, "13800000000")
        // A code that is not six digits is refused by the reset screen.
        p.type(R.id.etCode, "12ab")
        p.click(R.id.btnSubmit)
        assertEquals("验证码必须为 6 位数字", ShadowToast.getTextOfLatestToast())
    }
}
