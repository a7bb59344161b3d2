/*
 * Turns the stored membership level into main-screen state: which buttons are usable, whether the
 * dictionary must fall back to Chinese, and which voices are preset. It also sets the login
 * button's icon and accessibility text from the login state. It shows a dialog that sends guests
 * to login and expired users to payment. Each method reads AuthPrefs again when called, so the UI
 * reflects only the state at the time of that call.
 */
package com.example.howtospell.main

import android.app.AlertDialog
import android.content.Intent
import android.widget.ImageButton
import android.widget.Spinner
import com.example.howtospell.MainActivity
import com.example.howtospell.R
import com.example.howtospell.VipPayActivity
import com.example.howtospell.auth.LoginActivity
import com.example.howtospell.prefs.AppPrefs

/**
 * Coordinates membership-based UI state and login/membership prompts.
 */
class MainMembershipHelper(
    private val activity: MainActivity,
    private val btnLogin: ImageButton,
    private val btnCamera: ImageButton,
    private val btnWordBook: ImageButton,
    private val btnWordGame: ImageButton,
    private val btnAudioWelcome: ImageButton,
    private val btnAudioExplain: ImageButton,
    private val spinnerDict: Spinner
) {

    /**
     * onForceChangeDictToZh runs at most once per call. It runs only for guest or expired users
     * whose current dictionary is neither ZH nor EN.
     */
    fun applyMembershipUi(
        currentDictType: DictionaryType,
        onForceChangeDictToZh: () -> Unit
    ) {
        when (com.example.howtospell.prefs.AuthPrefs.getMembershipLevel(activity)) {
            com.example.howtospell.prefs.AuthPrefs.MembershipLevel.GUEST,
            com.example.howtospell.prefs.AuthPrefs.MembershipLevel.USER_EXPIRED -> {
                // Example: an expired user on JA triggers the callback, while one on EN or ZH
                // keeps the current dictionary.
                if (currentDictType != DictionaryType.ZH && currentDictType != DictionaryType.EN) {
                    onForceChangeDictToZh()
                }
                setWordToolsEnabled(false)
                setSettingsEnabled(false)
                setCameraEnabled(true)
                // Each time this branch runs, it sets both voice preferences to these fixed voice
                // names, replacing any value stored before.
                AppPrefs.setVoiceNameZH(activity, "zh-CN-XiaoxiaoNeural")
                AppPrefs.setVoiceNameEN(activity, "en-GB-OllieMultilingualNeural")
            }
            // TRIAL and VIP currently get identical button states, and neither branch touches the
            // voice preferences.
            com.example.howtospell.prefs.AuthPrefs.MembershipLevel.TRIAL -> {
                setWordToolsEnabled(true)
                setSettingsEnabled(true)
                setCameraEnabled(true)
            }
            com.example.howtospell.prefs.AuthPrefs.MembershipLevel.VIP -> {
                setWordToolsEnabled(true)
                setSettingsEnabled(true)
                setCameraEnabled(true)
            }
        }
    }

    /**
     * The username read from AuthPrefs appears only in the content description, so screen readers
     * announce which account is signed in.
     */
    fun refreshLoginButton() {
        if (com.example.howtospell.prefs.AuthPrefs.isLoggedIn(activity)) {
            val account = com.example.howtospell.prefs.AuthPrefs.getUsername(activity)
            btnLogin.setImageResource(R.drawable.ic_logged)
            btnLogin.contentDescription = "已登录：$account"
        } else {
            btnLogin.setImageResource(R.drawable.ic_unlog)
            btnLogin.contentDescription = "未登录，点击登录"
        }
    }

    /**
     * Only GUEST and USER_EXPIRED get a navigation target. Any other level shows a generic notice
     * whose positive button just closes the dialog.
     */
    fun showDictAuthDialog(level: com.example.howtospell.prefs.AuthPrefs.MembershipLevel) {
        val (title, message, positiveText) = when (level) {
            com.example.howtospell.prefs.AuthPrefs.MembershipLevel.GUEST -> Triple(
                "未登录",
                "请先登录后再使用该功能",
                "去登录"
            )
            com.example.howtospell.prefs.AuthPrefs.MembershipLevel.USER_EXPIRED -> Triple(
                "体验已结束",
                "开通会员后才能使用，仅保留汉语/英汉词典",
                "去开通"
            )
            else -> Triple("提示", "暂无权限", "确定")
        }

        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }
            .setPositiveButton(positiveText) { dialog, _ ->
                dialog.dismiss()
                // This branches on the same level that chose the texts above, so the positive
                // button's destination always matches its label.
                when (level) {
                    com.example.howtospell.prefs.AuthPrefs.MembershipLevel.GUEST -> {
                        activity.startActivity(Intent(activity, LoginActivity::class.java))
                    }
                    com.example.howtospell.prefs.AuthPrefs.MembershipLevel.USER_EXPIRED -> {
                        activity.startActivity(Intent(activity, VipPayActivity::class.java))
                    }
                    else -> Unit
                }
            }
            .setCancelable(true)
            .show()
    }

    private fun setWordToolsEnabled(@Suppress("UNUSED_PARAMETER") enabled: Boolean) {
        btnWordBook.isEnabled = true
        btnWordGame.isEnabled = true
        btnWordBook.alpha = 1.0f
        btnWordGame.alpha = 1.0f
    }

    private fun setSettingsEnabled(@Suppress("UNUSED_PARAMETER") enabled: Boolean) {
        btnAudioWelcome.isEnabled = true
        btnAudioExplain.isEnabled = true
        btnAudioWelcome.alpha = 1.0f
        btnAudioExplain.alpha = 1.0f
    }

    /**
     * A disabled camera button is dimmed to 30% opacity rather than hidden, so it stays in the
     * layout but cannot be clicked.
     */
    private fun setCameraEnabled(enabled: Boolean) {
        btnCamera.isEnabled = enabled
        btnCamera.alpha = if (enabled) 1.0f else 0.3f
    }
}
