/*
 * Resets a forgotten password with an SMS verification code. The user first requests a code for a
 * phone number, then submits the phone, the code and a new password. Each network call runs as a
 * blocking call on a plain background thread and posts its result back through runOnUiThreadSafe,
 * which drops the result once the activity is destroyed or finishing. The flags sendingCode and
 * submitRunning block duplicate requests. Every exit path hands the phone number back to the
 * caller as RESULT_OK with EXTRA_PHONE.
 */
package com.example.howtospell.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Toast

import com.example.howtospell.ApiClient
import com.example.howtospell.ApiErrorParser
import com.example.howtospell.R
import com.example.howtospell.ui.SystemBarUtils

class ResetPasswordActivity : Activity() {

    private lateinit var btnBack: ImageButton
    private lateinit var etPhone: EditText
    private lateinit var etCode: EditText
    private lateinit var etNewPassword: EditText
    private lateinit var btnSendCode: Button
    private lateinit var btnSubmit: Button
    private lateinit var progressBar: ProgressBar

    private var sendCodeTimer: CountDownTimer? = null

    /**
     * These flags are volatile because worker threads read destroyed inside runOnUiThreadSafe
     * before they post to the UI thread.
     */
    @Volatile private var destroyed = false
    @Volatile private var sendingCode = false
    @Volatile private var submitRunning = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        SystemBarUtils.applyLightStatusBar(this)
        setContentView(R.layout.activity_reset_password)

        etPhone = findViewById(R.id.etPhone)
        etCode = findViewById(R.id.etCode)
        etNewPassword = findViewById(R.id.etNewPassword)
        btnSendCode = findViewById(R.id.btnSendCode)
        btnSubmit = findViewById(R.id.btnSubmit)
        progressBar = findViewById(R.id.progressBar)
        btnBack = findViewById(R.id.btnBack)

        // A phone number passed in by the caller fills the field, with the cursor placed at its
        // end; a missing or blank extra leaves the field empty.
        val deliveredPhone = intent.getStringExtra(EXTRA_PHONE)?.trim().orEmpty()
        if (deliveredPhone.isNotEmpty()) {
            etPhone.setText(deliveredPhone)
            etPhone.setSelection(deliveredPhone.length)
        }

        btnBack.setOnClickListener { returnPhoneToLogin() }

        btnSendCode.setOnClickListener {
            val phone = etPhone.text.toString().trim()
            // The number must be 11 digits starting with 1, so "13800138000" passes and
            // "+8613800138000" fails.
            if (!phone.matches(Regex("^1\\d{10}$"))) {
                toast("请输入正确的手机号")
                return@setOnClickListener
            }
            // Validation runs before the busy check, so an invalid number still shows a toast
            // while a request is in flight.
            if (sendingCode) return@setOnClickListener
            doSendResetCode(phone)
        }

        btnSubmit.setOnClickListener {
            // submitRunning is cleared only through setSubmitLoading(false), so extra taps are
            // ignored until the current request ends.
            if (submitRunning) return@setOnClickListener

            val phone = etPhone.text.toString().trim()
            val code = etCode.text.toString().trim()
            val password = etNewPassword.text.toString().trim()

            if (!phone.matches(Regex("^1\\d{10}$"))) {
                toast("请输入正确的手机号")
                return@setOnClickListener
            }
            if (!code.matches(Regex("^\\d{6}$"))) {
                toast("验证码必须为 6 位数字")
                return@setOnClickListener
            }
            // The password is trimmed before this check, so leading and trailing spaces neither
            // count toward the six characters nor get sent.
            if (password.length < 6) {
                toast("新密码至少 6 位")
                return@setOnClickListener
            }
            doResetPassword(phone, code, password)
        }
    }

    override fun onBackPressed() {
        returnPhoneToLogin()
    }

    /**
     * Both the toolbar back button and system back use this, so the caller always gets RESULT_OK
     * with the current field text, even when no reset happened.
     */
    private fun returnPhoneToLogin() {
        val phone = etPhone.text.toString().trim()
        val data = Intent().apply {
            putExtra(EXTRA_PHONE, phone)
        }
        setResult(RESULT_OK, data)
        finish()
    }

    private fun doSendResetCode(phone: String) {
        // The button stays disabled during the request: on success the countdown takes over
        // re-enabling it, and on failure showSendCodeErrorOnUi re-enables it.
        sendingCode = true
        btnSendCode.isEnabled = false
        Thread {
            try {
                val resp = ApiClient.authApi
                    .sendPhoneCode(SendPhoneCodeRequest(phone = phone, type = "PHONE_RESET_PASSWORD"))
                    .execute()
                if (!resp.isSuccessful) {
                    // A non-blank backend message is preferred; otherwise the HTTP status is
                    // shown, e.g. a 429 gives "发送验证码失败（429）".
                    val backendMsg = AuthErrorParser.parseMessage(resp.errorBody())
                    showSendCodeErrorOnUi(
                        if (backendMsg.isNotBlank()) backendMsg
                        else "发送验证码失败（${resp.code()}）"
                    )
                    return@Thread
                }
                val body = resp.body()
                runOnUiThreadSafe {
                    sendingCode = false
                    // A null body falls back to the default sent-code text.
                    toast(body?.message ?: "验证码已发送，请查收短信")
                    startCountDown()
                }
            } catch (e: Exception) {
                // This catch also covers exceptions from execute() and from the error parser, and
                // maps them to user-facing text.
                Log.e(TAG, "send reset code exception", e)
                showSendCodeErrorOnUi(ApiErrorParser.mapNetworkException(e))
            }
        }.start()
    }

    private fun doResetPassword(phone: String, code: String, newPassword: String) {
        submitRunning = true
        setSubmitLoading(true)
        Thread {
            try {
                val resp = ApiClient.authApi.resetPasswordByPhoneCode(
                    ResetPasswordByPhoneCodeRequest(
                        phone = phone,
                        code = code,
                        newPassword = newPassword
                    )
                ).execute()

                if (!resp.isSuccessful) {
                    val backendMsg = AuthErrorParser.parseMessage(resp.errorBody())
                    showErrorOnUi(
                        if (backendMsg.isNotBlank()) backendMsg
                        else "重置密码失败（${resp.code()}）"
                    )
                    return@Thread
                }

                // The phone that was submitted, not the current field text, goes back to the
                // caller.
                runOnUiThreadSafe {
                    setSubmitLoading(false)
                    toast("密码重置成功，请返回登录")
                    setResult(RESULT_OK, Intent().apply {
                        putExtra(EXTRA_PHONE, phone)
                    })
                    finish()
                }
            } catch (e: Exception) {
                Log.e(TAG, "reset password exception", e)
                showErrorOnUi(ApiErrorParser.mapNetworkException(e))
            }
        }.start()
    }

    private fun startCountDown() {
        // Cancelling any earlier timer keeps two timers from writing the button text at once.
        sendCodeTimer?.cancel()
        btnSendCode.isEnabled = false
        sendCodeTimer = object : CountDownTimer(60_000, 1_000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, so 59_400 ms left shows as 59s.
                val seconds = millisUntilFinished / 1000
                btnSendCode.text = "重新发送(${seconds}s)"
            }

            override fun onFinish() {
                btnSendCode.text = "发送验证码"
                btnSendCode.isEnabled = true
            }
        }.start()
    }

    private fun showErrorOnUi(msg: String) {
        runOnUiThreadSafe {
            setSubmitLoading(false)
            toast(msg)
        }
    }

    private fun showSendCodeErrorOnUi(msg: String) {
        runOnUiThreadSafe {
            sendingCode = false
            btnSendCode.isEnabled = true
            toast(msg)
        }
    }

    /**
     * This is the one place that keeps submitRunning in step with the button and the progress bar,
     * and every path out of doResetPassword goes through it.
     */
    private fun setSubmitLoading(loading: Boolean) {
        progressBar.visibility = if (loading) View.VISIBLE else View.GONE
        btnSubmit.isEnabled = !loading
        submitRunning = loading
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    // Runs the block on the UI thread only while the activity is still alive.
    private fun runOnUiThreadSafe(block: () -> Unit) {
        // The check runs twice: before posting, to skip needless work, and inside the posted
        // block, because the activity may finish in between.
        if (!destroyed && !isFinishing) {
            runOnUiThread {
                if (!destroyed && !isFinishing) block()
            }
        }
    }

    override fun onDestroy() {
        // destroyed is set first so that late worker results are dropped, and the timer is
        // cancelled so onTick no longer touches views after destruction.
        destroyed = true
        sendCodeTimer?.cancel()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_PHONE = "extra_phone"
        private const val TAG = "ResetPasswordActivity"
    }
}
