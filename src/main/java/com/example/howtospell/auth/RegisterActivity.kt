/*
 * Registers an account using a phone number, an SMS code and a password, and returns the entered
 * phone number to the screen that opened it. The code request and the registration request each
 * run as a synchronous execute() call on a plain background Thread. Their results come back
 * through runOnUiThreadSafe, which drops them once the activity is finishing or destroyed. The
 * sendingCode and registerRunning flags ignore repeat taps while a request is in flight, and the
 * success and error handlers clear them on the UI thread. A successful code send starts a
 * 60-second countdown, and a successful registration saves the returned auth data and finishes
 * with RESULT_OK.
 */
package com.example.howtospell.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.example.howtospell.ApiClient
import com.example.howtospell.ApiErrorParser
import com.example.howtospell.R
import com.example.howtospell.ui.AgreementActivity
import com.example.howtospell.ui.SystemBarUtils

class RegisterActivity : Activity() {

    companion object {
        private const val TAG = "RegisterActivity"
        private const val EXTRA_PHONE = "extra_phone"
        private const val USER_AGREEMENT_URL = "https://www.app.example/agreement.html"
        private const val PRIVACY_POLICY_URL = "https://www.app.example/privacy.html"
    }

    @Volatile
    private var destroyed = false
    /**
     * True from the register tap until setRegisterLoading(false) runs, which stops the form from
     * being submitted twice.
     */
    @Volatile
    private var registerRunning = false

    private lateinit var etPhone: EditText
    private lateinit var etCode: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnSendCode: Button
    private lateinit var btnRegister: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var btnBack: ImageButton
    private lateinit var cbAgreement: CheckBox
    private lateinit var tvAgreement: TextView

    /**
     * Only one timer exists at a time: startCountDown cancels the previous one, and onDestroy
     * cancels it so it stops updating the button.
     */
    private var sendCodeTimer: CountDownTimer? = null
    /**
     * Covers only the network request; after a success, the countdown alone keeps the button
     * disabled.
     */
    @Volatile
    private var sendingCode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBarUtils.applyLightStatusBar(this)
        setContentView(R.layout.activity_register)

        etPhone = findViewById(R.id.etPhone)
        etCode = findViewById(R.id.etCode)
        etPassword = findViewById(R.id.etPassword)
        btnSendCode = findViewById(R.id.btnSendCode)
        btnRegister = findViewById(R.id.btnRegister)
        progressBar = findViewById(R.id.progressBar)
        btnBack = findViewById(R.id.btnBack)
        cbAgreement = findViewById(R.id.cbAgreement)
        tvAgreement = findViewById(R.id.tvAgreement)

        setupAgreementText()

        // The opener may prefill the number under EXTRA_PHONE. A missing extra becomes an empty
        // string and leaves the field as it is, and the cursor is placed at the end of any
        // prefilled text.
        val incomingPhone = intent.getStringExtra(EXTRA_PHONE)?.trim().orEmpty()
        if (incomingPhone.isNotEmpty()) {
            etPhone.setText(incomingPhone)
            etPhone.setSelection(incomingPhone.length)
        }

        btnBack.setOnClickListener {
            returnPhoneToLogin()
        }

        btnSendCode.setOnClickListener {
            val phone = etPhone.text.toString().trim()

            val phoneError = validatePhoneOnly(phone)
            if (phoneError != null) {
                toast(phoneError)
                return@setOnClickListener
            }

            // Validation runs before the in-flight check, so an invalid number still gets a toast
            // while a send is pending.
            if (sendingCode) return@setOnClickListener
            doSendPhoneCode(phone)
        }

        btnRegister.setOnClickListener {
            if (registerRunning) return@setOnClickListener

            val phone = etPhone.text.toString().trim()
            val code = etCode.text.toString().trim()
            val password = etPassword.text.toString().trim()

            // The agreement checkbox is checked before the fields, so it is reported first even
            // when every field is empty.
            if (!cbAgreement.isChecked) {
                toast("请先阅读并同意用户协议和隐私政策")
                return@setOnClickListener
            }

            val error = validateInput(phone, code, password)
            if (error != null) {
                toast(error)
                return@setOnClickListener
            }

            doRegisterByPhoneCode(phone, code, password)
        }
    }

    /**
     * The system back key takes the same path as the on-screen back button, so the caller always
     * receives the current phone number.
     */
    override fun onBackPressed() {
        returnPhoneToLogin()
    }

    /**
     * Always reports RESULT_OK with the trimmed, possibly empty, phone number under the same
     * EXTRA_PHONE key used for input, so the caller can prefill its own field.
     */
    private fun returnPhoneToLogin() {
        val phone = etPhone.text.toString().trim()
        val data = Intent().apply {
            putExtra(EXTRA_PHONE, phone)
        }
        setResult(RESULT_OK, data)
        finish()
    }

    /**
     * Span ranges come from indexOf on the fixed text, and a result of -1 skips that span. Each
     * range includes the 《》 brackets. LinkMovementMethod is what lets the ClickableSpans receive
     * taps, and the transparent highlight hides the tap background.
     */
    private fun setupAgreementText() {
        val text = "我已阅读并同意《用户协议》和《隐私政策》"
        val spannable = SpannableString(text)

        val userAgreementStart = text.indexOf("《用户协议》")
        val privacyStart = text.indexOf("《隐私政策》")

        if (userAgreementStart >= 0) {
            spannable.setSpan(
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        openAgreementPage("用户协议", USER_AGREEMENT_URL)
                    }
                },
                userAgreementStart,
                userAgreementStart + "《用户协议》".length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        if (privacyStart >= 0) {
            spannable.setSpan(
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        openAgreementPage("隐私政策", PRIVACY_POLICY_URL)
                    }
                },
                privacyStart,
                privacyStart + "《隐私政策》".length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        tvAgreement.text = spannable
        tvAgreement.movementMethod = LinkMovementMethod.getInstance()
        tvAgreement.highlightColor = android.graphics.Color.TRANSPARENT
    }

    private fun openAgreementPage(title: String, url: String) {
        val intent = Intent(this, AgreementActivity::class.java).apply {
            putExtra("title", title)
            putExtra("url", url)
        }
        startActivity(intent)
    }

    /**
     * A blank value is caught first so it gets its own message. Otherwise the number must be
     * exactly 11 digits starting with 1: "13800000000" passes, while a 10-digit number or one
     * starting with 2 fails.
     */
    private fun validatePhoneOnly(phone: String): String? {
        return when {
            phone.isBlank() -> "请输入手机号"
            !phone.matches(Regex("^1\\d{10}$")) -> "手机号格式不正确"
            else -> null
        }
    }

    /**
     * Rules are checked in order and only the first failure is returned. For example, a valid
     * phone with code "12345" and a short password gives the code message. Password length is
     * counted after trimming.
     */
    private fun validateInput(phone: String, code: String, password: String): String? {
        return when {
            phone.isBlank() || code.isBlank() || password.isBlank() -> "请填写完整信息"
            !phone.matches(Regex("^1\\d{10}$")) -> "手机号格式不正确"
            !code.matches(Regex("^\\d{6}$")) -> "验证码必须为 6 位数字"
            password.length < 6 -> "密码至少 6 位"
            else -> null
        }
    }

    /**
     * The flag and the button are set on the UI thread before the thread starts, so a second tap
     * already sees sendingCode as true.
     */
    private fun doSendPhoneCode(phone: String) {
        sendingCode = true
        btnSendCode.isEnabled = false

        Thread {
            try {
                val request = SendPhoneCodeRequest(
                    phone = phone,
                    type = "PHONE_REGISTER"
                )
                val response = ApiClient.authApi.sendPhoneCode(request).execute()

                // The parsed backend message takes priority, and the per-status default is used
                // only when it is blank. For example, a 429 with an empty error body shows the
                // rate-limit text.
                if (!response.isSuccessful) {
                    val backendMessage = AuthErrorParser.parseMessage(response.errorBody())
                    val message = when (response.code()) {
                        400 -> backendMessage.ifBlank { "发送验证码失败，请检查手机号" }
                        401 -> backendMessage.ifBlank { "当前请求未授权" }
                        403 -> backendMessage.ifBlank { "请求被服务器拒绝" }
                        404 -> backendMessage.ifBlank { "接口不存在，请检查服务端地址" }
                        429 -> backendMessage.ifBlank { "发送过于频繁，请稍后再试" }
                        in 500..599 -> backendMessage.ifBlank { "服务器内部错误，请稍后重试" }
                        else -> backendMessage.ifBlank { "发送验证码失败（${response.code()}）" }
                    }
                    // showSendCodeErrorOnUi clears sendingCode and re-enables the button so the
                    // user can retry.
                    showSendCodeErrorOnUi(message)
                    return@Thread
                }

                val body = response.body()
                // sendingCode is cleared, but the button stays disabled because startCountDown
                // disables it and only onFinish enables it again.
                runOnUiThreadSafe {
                    sendingCode = false
                    toast(body?.message ?: "验证码已发送，请查收短信")
                    startCountDown()
                }

            } catch (e: Exception) {
                // Any exception, including network failures, is logged and mapped to a user-facing
                // message, and the button is re-enabled.
                Log.e(TAG, "send phone code exception", e)
                showSendCodeErrorOnUi(ApiErrorParser.mapNetworkException(e))
            }
        }.start()
    }

    /**
     * Runs for 60,000 ms with 1,000 ms ticks, and the label shows whole seconds left. For example,
     * millisUntilFinished = 42,300 gives 42s.
     */
    private fun startCountDown() {
        sendCodeTimer?.cancel()
        btnSendCode.isEnabled = false

        sendCodeTimer = object : CountDownTimer(60_000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                btnSendCode.text = "重新发送(${millisUntilFinished / 1000}s)"
            }

            override fun onFinish() {
                btnSendCode.text = "发送验证码"
                btnSendCode.isEnabled = true
            }
        }.start()
    }

    private fun doRegisterByPhoneCode(phone: String, code: String, password: String) {
        registerRunning = true
        setRegisterLoading(true)

        Thread {
            try {
                val request = RegisterByPhoneCodeRequest(
                    phone = phone,
                    password = password,
                    code = code
                )
                val response = ApiClient.authApi.registerByPhoneCode(request).execute()

                // Uses the backend message when it is non-blank; otherwise it shows the generic
                // failure text with the status code, for example a 409 with an empty body.
                if (!response.isSuccessful) {
                    val backendMessage = AuthErrorParser.parseMessage(response.errorBody())
                    val message = when {
                        backendMessage.isNotBlank() -> backendMessage
                        else -> "注册失败（${response.code()}）"
                    }
                    showErrorOnUi(message)
                    return@Thread
                }

                val authResponse = response.body()
                // A 2xx response with no body or a blank token is treated as a failure.
                if (authResponse == null || authResponse.token.isBlank()) {
                    showErrorOnUi("注册失败：服务器未返回登录信息")
                    return@Thread
                }

                // Runs on the worker thread before the UI callback, so the data is saved even if
                // the activity is destroyed before that callback runs.
                authResponse.saveToPrefs(this)

                runOnUiThreadSafe {
                    setRegisterLoading(false)
                    toast("注册成功，已自动登录")
                    // This result carries no data, unlike returnPhoneToLogin, which puts the phone
                    // number in the result.
                    setResult(RESULT_OK)
                    finish()
                }

            } catch (e: Exception) {
                Log.e(TAG, "register exception", e)
                showErrorOnUi(ApiErrorParser.mapNetworkException(e))
            }
        }.start()
    }

    /**
     * Turns loading off, which also clears registerRunning, so the user can submit again.
     */
    private fun showErrorOnUi(msg: String) {
        runOnUiThreadSafe {
            setRegisterLoading(false)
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
     * The only place that updates the spinner, the register button and registerRunning together.
     */
    private fun setRegisterLoading(loading: Boolean) {
        progressBar.visibility = if (loading) View.VISIBLE else View.GONE
        btnRegister.isEnabled = !loading
        registerRunning = loading
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * The state is checked once before posting and again on the UI thread, because the activity
     * can finish between the post and the run.
     */
    private fun runOnUiThreadSafe(block: () -> Unit) {
        if (destroyed || isFinishing) return
        runOnUiThread {
            if (destroyed || isFinishing) return@runOnUiThread
            block()
        }
    }

    override fun onDestroy() {
        // Set before super.onDestroy so that blocks still waiting in the queue are dropped.
        destroyed = true
        sendCodeTimer?.cancel()
        super.onDestroy()
    }
}
