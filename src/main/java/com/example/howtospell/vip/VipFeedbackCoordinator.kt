/*
 * Sends the user's feedback text, together with app and device details, through
 * ApiClient.feedbackApi. setupImeHandling keeps the input field scrolled into view while it has
 * focus or is edited, and bindSendFeedback connects the button to sendFeedback. sendFeedback
 * disables the button and sends the request on an IO coroutine. It then switches to the main
 * thread, enables the button again and shows a tip for success, rejection or exception. The field
 * is cleared only on success.
 */
package com.example.howtospell.vip

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import com.example.howtospell.ApiClient
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VipFeedbackCoordinator(
    private val context: Context,
    private val scrollContent: ScrollView,
    private val etFeedbackContent: EditText,
    private val btnFeedback: Button,
    private val pageName: String,
    private val dictTypeProvider: () -> String,
    private val showTip: (String, Boolean) -> Unit
) {

    fun setupImeHandling() {
        etFeedbackContent.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                // post runs the scroll after the current UI work, so it uses the field's position
                // after pending layout changes.
                scrollContent.post {
                    scrollContent.smoothScrollTo(0, v.bottom)
                }
            }
        }

        etFeedbackContent.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                // Each edit scrolls to the field's bottom, so text that grows over several lines
                // stays visible.
                scrollContent.post {
                    scrollContent.smoothScrollTo(0, etFeedbackContent.bottom)
                }
            }
        })
    }

    fun bindSendFeedback() {
        btnFeedback.setOnClickListener {
            sendFeedback()
        }
    }

    fun sendFeedback() {
        // Null text becomes empty, and text of only whitespace is rejected before any network
        // work.
        val content = etFeedbackContent.text?.toString()?.trim().orEmpty()
        if (content.isBlank()) {
            showTip("请先填写反馈内容", false)
            return
        }

        // The button stays disabled while the request is running, which blocks repeat taps; both
        // the response path and the catch path enable it again.
        btnFeedback.isEnabled = false

        // The request runs off the main thread, so every view change below switches back to
        // Dispatchers.Main.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val packageInfo = getPackageInfo()

                val request = FeedbackSubmitRequest(
                    content = content,
                    page = pageName,
                    dictType = dictTypeProvider(),
                    platform = "Android",
                    appVersion = packageInfo?.versionName ?: "",
                    buildCode = getBuildCode(packageInfo),
                    osVersion = Build.VERSION.RELEASE ?: "",
                    sdkInt = Build.VERSION.SDK_INT,
                    packageName = context.packageName,
                    locale = Locale.getDefault().toLanguageTag(),
                    timestamp = System.currentTimeMillis()
                )

                // Any exception from building or sending the request goes to the catch block
                // below.
                val response = ApiClient.feedbackApi.submitFeedback(request)

                withContext(Dispatchers.Main) {
                    btnFeedback.isEnabled = true

                    val body = response.body()
                    // Success needs an HTTP success code, a body and body.success; the server's
                    // message, when present, replaces the default thanks.
                    if (response.isSuccessful && body != null && body.success) {
                        etFeedbackContent.setText("")
                        showTip(body.message ?: "反馈已提交，感谢支持", true)
                    } else {
                        showTip("反馈提交失败，请稍后再试", false)
                    }
                }
            } catch (_: Exception) {
                withContext(Dispatchers.Main) {
                    btnFeedback.isEnabled = true
                    showTip("网络异常，反馈提交失败", false)
                }
            }
        }
    }

    private fun getPackageInfo(): PackageInfo? {
        return try {
            // A failed lookup returns null instead of throwing.
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (_: Exception) {
            null
        }
    }

    private fun getBuildCode(packageInfo: PackageInfo?): Long? {
        if (packageInfo == null) return null

        return try {
            // longVersionCode exists only from API 28; on older runtimes the missing method falls
            // back to the int versionCode.
            packageInfo.longVersionCode
        } catch (_: NoSuchMethodError) {
            packageInfo.versionCode.toLong()
        }
    }
}
