/*
 * Screen that signs a user in with phone number and password or, when AuthPrefs already holds a
 * session, shows the current account, membership level and the logout, VIP and account-deletion
 * controls. onCreate binds the views and wires the buttons, and refreshAccountInfoAndRights (run
 * at the end of onCreate and again in every onResume) switches between the login form and the
 * account panel. A login request runs on a plain background thread through ApiClient. On success
 * the result is saved to AuthPrefs, the personal voice profile is synced and the activity finishes
 * with RESULT_OK; each failure returns to the UI thread through showErrorOnUi. Register and
 * reset-password screens are started for a result, so a phone number they hand back under
 * EXTRA_PHONE lands in the phone field.
 */
package com.example.howtospell.auth

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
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
import com.example.howtospell.ServerConfig
import com.example.howtospell.VipPayActivity
import com.example.howtospell.prefs.AppPrefs
import com.example.howtospell.prefs.AuthPrefs
import com.example.howtospell.speech.PersonalVoiceSync
import com.example.howtospell.ui.AgreementActivity
import com.example.howtospell.ui.SystemBarUtils

class LoginActivity : Activity() {

    /**
     * All view fields are lateinit and bound in onCreate right after setContentView, so touching
     * any of them before that throws UninitializedPropertyAccessException.
     */
    private lateinit var etPhone: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnLogin: Button
    private lateinit var progressBar: ProgressBar

    // 当前账号信息
    private lateinit var tvCurrentAccount: TextView
    /**
     * These views form the logged-in account panel; refreshAccountInfoAndRights shows them only
     * when AuthPrefs reports a session and hides the login form in exchange.
     */
    private lateinit var tvCurrentLevel: TextView
    private lateinit var tvRightsDetail: TextView
    private lateinit var btnLogout: Button
    private lateinit var btnOpenVip: Button
    private lateinit var btnBack: ImageButton
    /**
     * Register, forgot-password and the agreement checkbox belong to the login form and are hidden
     * together with it once a session exists.
     */
    private lateinit var btnGoRegister: Button
    private lateinit var btnForgetPassword: Button
    private lateinit var tvDeleteAccount: TextView
    private lateinit var cbAgreement: CheckBox
    private lateinit var tvAgreement: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBarUtils.applyLightStatusBar(this)
        setContentView(R.layout.activity_login)

        // The client must be initialised before doLogin issues any request through
        // ApiClient.authApi.
        ApiClient.init(applicationContext)

        etPhone = findViewById(R.id.etUsername)
        etPassword = findViewById(R.id.etPassword)
        btnLogin = findViewById(R.id.btnLogin)
        progressBar = findViewById(R.id.progressBar)

        tvCurrentAccount = findViewById(R.id.tvCurrentAccount)
        tvCurrentLevel = findViewById(R.id.tvCurrentLevel)
        tvRightsDetail = findViewById(R.id.tvRightsDetail)
        btnLogout = findViewById(R.id.btnLogout)
        btnOpenVip = findViewById(R.id.btnOpenVip)

        btnBack = findViewById(R.id.btnBack)
        btnGoRegister = findViewById(R.id.btnGoRegister)
        btnForgetPassword = findViewById(R.id.btnForgetPassword)
        tvDeleteAccount = findViewById(R.id.tvDeleteAccount)
        cbAgreement = findViewById(R.id.cbAgreement)
        tvAgreement = findViewById(R.id.tvAgreement)

        // Runs after tvAgreement is bound, because it writes the clickable text into that view.
        setupAgreementText()

        // 提示用户输入手机号
        etPhone.hint = "请输入手机号"
        // Prefill phone passed in by the caller.
        fillPhoneFromIntent(intent)

        // 返回键
        btnBack.setOnClickListener {
            finish()
        }

        // 登录按钮
        btnLogin.setOnClickListener {
            // Both inputs are trimmed, so a password typed with leading or trailing spaces is sent
            // without them.
            val phone = etPhone.text.toString().trim()
            val password = etPassword.text.toString().trim()

            // Accepts exactly 11 digits starting with 1: "13800000000" passes, while the 10-digit
            // "1380000000" fails.
            val phoneRegex = Regex("^1\\d{10}$")
            if (!phoneRegex.matches(phone)) {
                Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The checks run in order (phone, then password, then agreement), and only the first
            // failure is reported before the click is abandoned.
            if (password.isEmpty()) {
                Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (!cbAgreement.isChecked) {
                Toast.makeText(this, "请先阅读并同意用户协议和隐私政策", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            doLogin(phone, password)
        }

        // 去注册
        btnGoRegister.setOnClickListener {
            // The current field text is passed along even when blank, so the register screen can
            // prefill it; the result comes back through onActivityResult under REQ_REGISTER.
            val phone = etPhone.text.toString().trim()
            val intent = Intent(this, RegisterActivity::class.java)
            intent.putExtra(EXTRA_PHONE, phone)
            startActivityForResult(intent, REQ_REGISTER)
        }

        // 忘记密码
        btnForgetPassword.setOnClickListener {
            // Mirrors the register flow, using REQ_RESET_PASSWORD so onActivityResult can tell the
            // two results apart.
            val phone = etPhone.text.toString().trim()
            val intent = Intent(this, ResetPasswordActivity::class.java)
            intent.putExtra(EXTRA_PHONE, phone)
            startActivityForResult(intent, REQ_RESET_PASSWORD)
        }

        // 退出当前账号
        btnLogout.setOnClickListener {
            if (!AuthPrefs.isLoggedIn(this)) {
                Toast.makeText(this, "当前没有已登录的账号", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // No view refresh follows, because the activity finishes right after and the caller
            // learns of the change through RESULT_OK.
            AuthPrefs.clear(this)
            Log.d(TAG, "logout done, token cleared")
            Toast.makeText(this, "已退出当前账号", Toast.LENGTH_SHORT).show()

            // 通知调用方登录状态变化，并结束当前页
            setResult(RESULT_OK)
            finish()
        }

        // VIP：进入 VipPayActivity
        btnOpenVip.setOnClickListener {
            startActivity(Intent(this, VipPayActivity::class.java))
        }

        // 删除/注销账号
        tvDeleteAccount.setOnClickListener {
            showDeleteAccountDialog()
        }

        // 初始化账号信息展示
        refreshAccountInfoAndRights()
    }

    /**
     * Each link is located with indexOf and covers only its bracketed title. With the text below,
     * 《用户协议》 spans indices 7 to 13 and 《隐私政策》 spans 14 to 20. A missing substring (index -1)
     * simply leaves that part unclickable.
     */
    private fun setupAgreementText() {
        val fullText = "我已阅读并同意《用户协议》和《隐私政策》"

        val spannable = SpannableString(fullText)

        val userAgreementText = "《用户协议》"
        val privacyText = "《隐私政策》"

        val userAgreementStart = fullText.indexOf(userAgreementText)
        val privacyStart = fullText.indexOf(privacyText)

        if (userAgreementStart >= 0) {
            spannable.setSpan(
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        openAgreementPage("", USER_AGREEMENT_URL)
                    }
                },
                userAgreementStart,
                userAgreementStart + userAgreementText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        if (privacyStart >= 0) {
            spannable.setSpan(
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        openAgreementPage("", PRIVACY_POLICY_URL)
                    }
                },
                privacyStart,
                privacyStart + privacyText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        tvAgreement.text = spannable
        // Without LinkMovementMethod the ClickableSpans would never receive taps; the transparent
        // highlight stops the tapped span from being tinted.
        tvAgreement.movementMethod = LinkMovementMethod.getInstance()
        tvAgreement.highlightColor = android.graphics.Color.TRANSPARENT
    }

    /**
     * AgreementActivity reads the page to show from the "title" and "url" extras.
     */
    private fun openAgreementPage(title: String, url: String) {
        val intent = Intent(this, AgreementActivity::class.java)
        intent.putExtra("title", title)
        intent.putExtra("url", url)
        startActivity(intent)
    }

    /**
     * The neutral button copies the deletion mail address, the positive button only shows a toast,
     * and the negative button has no listener, so it just dismisses the dialog.
     */
    private fun showDeleteAccountDialog() {
        AlertDialog.Builder(this)
            .setTitle("")
            .setMessage(
                ""
            )
            .setNegativeButton("", null)
            .setNeutralButton("") { _, _ ->
                copyDeleteEmail()
            }
            .setPositiveButton("") { _, _ ->
                Toast.makeText(
                    this,
                    "",
                    Toast.LENGTH_SHORT
                ).show()
            }
            .show()
    }

    private fun copyDeleteEmail() {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // "account_delete_email" is only the clip's label; the pasted content is
        // ACCOUNT_DELETE_EMAIL.
        clipboard.setPrimaryClip(ClipData.newPlainText("account_delete_email", ACCOUNT_DELETE_EMAIL))
        Toast.makeText(this, "注销邮箱已复制", Toast.LENGTH_SHORT).show()
    }

    private fun fillPhoneFromIntent(intent: Intent?) {
        // A null intent or a missing extra becomes an empty string, which leaves the field
        // untouched.
        val phone = intent?.getStringExtra(EXTRA_PHONE)?.trim().orEmpty()
        if (phone.isNotEmpty()) {
            etPhone.setText(phone)
            // Places the cursor after the prefilled number so the user can keep typing at the end.
            etPhone.setSelection(phone.length)
        }
    }

    /**
     * When an existing instance receives a new intent, onCreate does not run again, so the phone
     * prefill has to be repeated here.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        fillPhoneFromIntent(intent)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result that carries data from one of the two screens started here can
        // overwrite the phone field; cancelled or unrelated results are ignored.
        if (resultCode != RESULT_OK || data == null) return
        if (requestCode != REQ_REGISTER && requestCode != REQ_RESET_PASSWORD) return

        val phone = data.getStringExtra(EXTRA_PHONE)?.trim().orEmpty()
        if (phone.isNotEmpty()) {
            etPhone.setText(phone)
            etPhone.setSelection(phone.length)
        }
    }

    /**
     * The button is disabled before the thread starts, which blocks double submission. Every path
     * out of the thread re-enables it, either in the success block or through showErrorOnUi.
     */
    private fun doLogin(phone: String, password: String) {
        progressBar.visibility = View.VISIBLE
        btnLogin.isEnabled = false

        Thread {
            try {
                Log.d(TAG, "start phone login, phone=$phone, baseUrl=${ServerConfig.BASE_HTTP_URL}")

                // execute() is a blocking call, so it must stay on this worker thread; on the main
                // thread Android would reject the network access.
                val response = ApiClient.authApi.phoneLogin(PhoneLoginRequest(phone = phone, password = password)).execute()

                Log.d(TAG, "phone login http code=${response.code()}, success=${response.isSuccessful}")

                if (!response.isSuccessful) {
                    // A failure while reading the error body is logged and treated as having no
                    // server message, so resolveLoginErrorMessage falls back to status-based text.
                    val serverMsg = try {
                        AuthErrorParser.parseMessage(response.errorBody())
                    } catch (e: Exception) {
                        Log.e(TAG, "phone login parse error body exception", e)
                        ""
                    }
                    Log.e(TAG, "phone login failed, http=${response.code()}, serverMsg=$serverMsg")
                    showErrorOnUi(resolveLoginErrorMessage(response.code(), serverMsg))
                    return@Thread
                }

                val respBody: AuthResponseDto? = response.body()
                // The body carries the session token, so only its presence is logged.
                Log.d(TAG, "phone login body received=${respBody != null}")

                // A 2xx response without a body or with a blank token counts as a failed login and
                // saves nothing.
                if (respBody != null && !respBody.token.isNullOrBlank()) {
                    // 保存登录信息（token/phone/membershipLevel/userId/trialEndAt/vipExpireAt）
                    AuthPrefs.saveLogin(
                        ctx = this@LoginActivity,
                        token = respBody.token,
                        username = respBody.phone,
                        membershipLevel = respBody.membershipLevel,
                        userId = respBody.userId,
                        trialExpireText = respBody.trialEndAt,
                        vipExpireText = respBody.vipExpireAt
                    )

                    // 登录成功后拉取专属音色档案
                    PersonalVoiceSync.syncPersonalVoiceProfile(this@LoginActivity)

                    runOnUiThread {
                        progressBar.visibility = View.GONE
                        btnLogin.isEnabled = true

                        // 根据等级给出提示
                        val levelText = buildMembershipLabel(respBody.membershipLevel)
                        Toast.makeText(this@LoginActivity, levelText, Toast.LENGTH_SHORT).show()

                        // 通知调用方登录状态变化，并结束当前页
                        setResult(RESULT_OK)
                        finish()
                    }
                } else {
                    Log.e(TAG, "phone login failed, body is null or token blank")
                    showErrorOnUi("")
                }
            } catch (e: Exception) {
                Log.e(TAG, "phone login exception", e)
                // An exception message containing "password" (in any case) or "401" gets a fixed
                // message; everything else is translated by ApiErrorParser.mapNetworkException.
                val msg = if ((e.message ?: "").contains("password", true) || (e.message ?: "").contains("401")) {
                    ""
                } else {
                    ApiErrorParser.mapNetworkException(e)
                }
                showErrorOnUi(msg)
            }
        }.start()
    }

    /**
     * Reads the personal voice profile synchronously and stores it in AppPrefs. A non-blank
     * speakerProfileId is saved and the preset Chinese voice name is cleared, while a missing or
     * blank id clears the stored profile id. A failed HTTP response changes nothing, and
     * exceptions are only logged.
     */
    private fun fetchAndSavePersonalVoiceProfile() {
        try {
            val response = ApiClient.personalVoiceApi.getProfile().execute()
            if (!response.isSuccessful) {
                return
            }
            val speakerProfileId = response.body()?.speakerProfileId
            if (!speakerProfileId.isNullOrBlank()) {
                // Use the personal speaker profile and clear the preset voice name.
                AppPrefs.setZhSpeakerProfileId(this@LoginActivity, speakerProfileId)
                AppPrefs.setVoiceNameZH(this@LoginActivity, "")
            } else {
                AppPrefs.setZhSpeakerProfileId(this@LoginActivity, "")
            }
        } catch (e: Exception) {
            Log.e(TAG, "fetch personal voice profile exception", e)
        }
    }

    // 更新“当前账号信息 + 会员权益”展示
    private fun refreshAccountInfoAndRights() {
        // Called from onCreate and on every onResume, so returning from VipPayActivity or from the
        // register and reset screens redraws the panel from AuthPrefs.
        val loggedIn = AuthPrefs.isLoggedIn(this)
        val level = AuthPrefs.getMembershipLevel(this)

        if (!loggedIn) {
            // 未登录：隐藏账号信息面板，仅显示登录表单
            tvCurrentAccount.visibility = View.GONE
            tvCurrentLevel.visibility = View.GONE
            btnLogout.visibility = View.GONE
            btnOpenVip.visibility = View.GONE
            tvDeleteAccount.visibility = View.GONE

            etPhone.visibility = View.VISIBLE
            etPassword.visibility = View.VISIBLE
            btnLogin.visibility = View.VISIBLE
            btnGoRegister.visibility = View.VISIBLE
            btnForgetPassword.visibility = View.VISIBLE
            cbAgreement.visibility = View.VISIBLE
            tvAgreement.visibility = View.VISIBLE
        } else {
            // 已登录：显示账号信息面板，隐藏登录表单与协议勾选
            val username = AuthPrefs.getUsername(this)

            tvCurrentAccount.visibility = View.VISIBLE
            tvCurrentAccount.text = "当前登录账号：$username"

            tvCurrentLevel.visibility = View.VISIBLE
            tvCurrentLevel.text = buildCurrentLevelText(level)

            btnLogout.visibility = View.VISIBLE
            tvDeleteAccount.visibility = View.VISIBLE

            etPhone.visibility = View.GONE
            etPassword.visibility = View.GONE
            btnLogin.visibility = View.GONE
            btnGoRegister.visibility = View.GONE
            btnForgetPassword.visibility = View.GONE
            cbAgreement.visibility = View.GONE
            tvAgreement.visibility = View.GONE

            btnOpenVip.visibility = View.VISIBLE
            btnOpenVip.text = if (level == AuthPrefs.MembershipLevel.VIP)
                ""
            else
                ""
        }

        // Runs in both branches, so the rights text is refreshed whether or not a user is logged
        // in.
        tvRightsDetail.text = buildRightsText()
    }

    private fun buildRightsText(): String {
        return ""
    }

    /**
     * Returns null for null or blank input. Otherwise it drops everything from the first '.',
     * expects two parts and a three-segment date, and concatenates year, month, day and time. Any
     * shape mismatch or exception yields the raw string unchanged.
     */
    private fun formatExpireTime(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        return try {
            val base = raw.substringBefore('.')
            val parts = base.split(*charArrayOf())
            if (parts.size != 2) return raw
            val datePart = parts[0]
            val timePart = parts[1]

            val dateSegs = datePart.split(*charArrayOf())
            if (dateSegs.size != 3) return raw

            val year = dateSegs[0]
            val month = dateSegs[1]
            val day = dateSegs[2]

            "$year$month$day$timePart"
        } catch (e: Exception) {
            raw
        }
    }

    /**
     * The when covers every MembershipLevel value, so adding a level to the enum will not compile
     * until this mapping handles it. TRIAL and VIP include the formatted expiry only when
     * formatExpireTime gives non-blank text.
     */
    private fun buildCurrentLevelText(level: AuthPrefs.MembershipLevel): String {
        return when (level) {
            AuthPrefs.MembershipLevel.GUEST -> ""
            AuthPrefs.MembershipLevel.TRIAL -> {
                val expire = formatExpireTime(AuthPrefs.getTrialExpireTimeText(this))
                if (!expire.isNullOrBlank()) {
                    "体验用户（体验到期时间：$expire"
                } else ""
            }
            AuthPrefs.MembershipLevel.USER_EXPIRED -> ""
            AuthPrefs.MembershipLevel.VIP -> {
                val expire = formatExpireTime(AuthPrefs.getVipExpireTimeText(this))
                if (!expire.isNullOrBlank()) {
                    "正式会员（有效期至：$expire"
                } else ""
            }
        }
    }

    /**
     * Null and any unrecognised level string fall through to the else branch.
     */
    private fun buildMembershipLabel(level: String?): String = when (level) {
        "TRIAL" -> ""
        "VIP" -> ""
        "USER_EXPIRED" -> ""
        else -> ""
    }

    /**
     * A non-blank server message always wins. Otherwise the status picks the text: for example,
     * 404 gives the server-address hint, any code of 500 or above takes the range branch, and an
     * unlisted code such as 418 goes to the else branch, which embeds the number.
     */
    private fun resolveLoginErrorMessage(status: Int, serverMsg: String): String {
        if (serverMsg.isNotBlank()) return serverMsg
        return when (status) {
            401 -> ""
            403 -> "暂无权限执行该操作。"
            404 -> "服务地址不存在，请检查服务器地址。"
            in 500..Int.MAX_VALUE -> ""
            400 -> "登录信息有误，请检查后重试。"
            else -> "$status），请稍后再试。"
        }
    }

    /**
     * Safe to call from the worker thread; it restores the progress bar and button on the UI
     * thread before showing the message.
     */
    private fun showErrorOnUi(msg: String) {
        runOnUiThread {
            progressBar.visibility = View.GONE
            btnLogin.isEnabled = true
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }
    }

    private fun consumeSessionExpiredTipIfNeeded() {
        if (AuthPrefs.isSessionExpired(this)) {
            // Explain why user is back on login page.
            AuthPrefs.setSessionExpired(this, false)
            Toast.makeText(this, "登录已过期，请重新登录", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onResume() {
        super.onResume()
        // The tip is consumed before the refresh, so the user sees why they are back on the login
        // form.
        consumeSessionExpiredTipIfNeeded()
        refreshAccountInfoAndRights()
    }

    companion object {
        private const val TAG = "LoginActivity"
        /**
         * The same key is used to pass the phone to RegisterActivity and ResetPasswordActivity and
         * to read it back from their results and from incoming intents.
         */
        const val EXTRA_PHONE = "extra_phone"
        /**
         * The request codes only need to be distinct from each other; onActivityResult accepts
         * these two and ignores any other code.
         */
        private const val REQ_REGISTER = 1001
        private const val REQ_RESET_PASSWORD = 1002
        private const val USER_AGREEMENT_URL = "https://www.spelling-site.example/agreement.html"
        private const val PRIVACY_POLICY_URL = "https://www.spelling-site.example/privacy.html"
        private const val ACCOUNT_DELETE_EMAIL = ""
    }
}
