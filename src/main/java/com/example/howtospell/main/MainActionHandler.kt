/*
 * Connects the main screen's buttons and search field to navigation, search, hold-to-talk voice
 * input and the two audio toggles. bindActions takes getter, setter and event lambdas from the
 * host, so the handler keeps no state of its own beyond a lazily built share helper. Each audio
 * toggle follows the same path: flip the flag through its setter, swap the icon, save the flag to
 * the "settings" preferences, show a tip, then stop or start playback through activity.ttsManager.
 * The camera button is gated by AuthPrefs membership level, and only VIP reaches CameraActivity.
 * Calling bindActions again replaces every listener it set.
 */
package com.example.howtospell.main

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.view.MotionEvent
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import com.example.howtospell.MainActivity
import com.example.howtospell.R
import com.example.howtospell.VipActivity
import com.example.howtospell.VipPayActivity
import com.example.howtospell.auth.LoginActivity
import com.example.howtospell.game.GameActivity
import com.example.howtospell.ocr.CameraActivity
import com.example.howtospell.prefs.AuthPrefs
import com.example.howtospell.ui.showTip
import com.example.howtospell.wordbook.WordBookActivity

class MainActionHandler(
    private val activity: MainActivity,
    private val btnLogin: ImageButton,
    private val btnShare: ImageButton,
    private val btnSpeak: Button,
    private val btnSpeakForeign: Button,
    private val btnSearch: Button,
    private val btnVip: ImageButton,
    private val btnCamera: ImageButton,
    private val btnWordBook: ImageButton,
    private val btnWordGame: ImageButton,
    private val btnAudioWelcome: ImageButton,
    private val btnAudioExplain: ImageButton,
    private val etSearch: EditText
) {
    /**
     * Built on the first share tap, so creating the handler does not create the share helper.
     */
    private val mainShareHelper by lazy { MainShareHelper(activity, etSearch) }

    fun bindActions(
        getCurrentDictType: () -> DictionaryType,
        getExplainAudioOn: () -> Boolean,
        setExplainAudioOn: (Boolean) -> Unit,
        getWelcomeAudioOn: () -> Boolean,
        setWelcomeAudioOn: (Boolean) -> Unit,
        onExecuteSearch: () -> Unit,
        ensureMicPermission: () -> Boolean,
        onSpeakZhDown: () -> Unit,
        onSpeakZhUp: () -> Unit,
        onSpeakForeignDown: () -> Unit,
        onSpeakForeignUp: () -> Unit
    ) {
        btnLogin.setOnClickListener {
            activity.startActivity(Intent(activity, LoginActivity::class.java))
        }

        btnShare.setOnClickListener { shareAppPage() }

        btnSearch.setOnClickListener { onExecuteSearch() }
        // Returning true for the search action consumes it; any other IME action returns false and
        // gets the system's default handling.
        etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
                onExecuteSearch()
                true
            } else {
                false
            }
        }

        // Hold-to-talk: ACTION_DOWN starts recognition and ACTION_UP or ACTION_CANCEL ends it.
        // CANCEL is handled as well, so recognition also ends when the gesture is taken away, for
        // example by a scrolling parent.
        btnSpeak.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Without mic permission the DOWN is still consumed, so the UP of the same
                    // gesture still reaches this listener and onSpeakZhUp runs even though
                    // onSpeakZhDown did not.
                    if (!ensureMicPermission()) return@setOnTouchListener true
                    onSpeakZhDown()
                    true
                }
                MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL -> {
                    onSpeakZhUp()
                    true
                }
                else -> false
            }
        }

        // Mirrors the Chinese button but calls the foreign-language callbacks; the same permission
        // and UP behaviour applies.
        btnSpeakForeign.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (!ensureMicPermission()) return@setOnTouchListener true
                    onSpeakForeignDown()
                    true
                }
                MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL -> {
                    onSpeakForeignUp()
                    true
                }
                else -> false
            }
        }

        btnAudioWelcome.setOnClickListener {
            // The new state comes from the host's current flag, for example on becomes off. The
            // host flag is set before the icon, the preference and playback change.
            val newState = !getWelcomeAudioOn()
            setWelcomeAudioOn(newState)
            btnAudioWelcome.setImageResource(
                if (newState) R.drawable.greeting_volume_on else R.drawable.greeting_volume_off
            )
            // apply() writes the preference asynchronously; the key "welcome_audio_on" is how this
            // setting is stored.
            activity.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("welcome_audio_on", newState)
                .apply()
            showTip(btnAudioWelcome, if (newState) "欢迎音已开" else "欢迎音已关")
            // Turning the toggle off stops the welcome audio, and turning it on replays it at once
            // for the dictionary selected now.
            if (!newState) {
                activity.ttsManager.stopWelcomeAudio()
            } else {
                activity.ttsManager.playWelcomeAudioForDict(getCurrentDictType())
            }
        }

        btnAudioExplain.setOnClickListener {
            val newState = !getExplainAudioOn()
            setExplainAudioOn(newState)
            btnAudioExplain.setImageResource(
                if (newState) R.drawable.greeting_explain_on else R.drawable.greeting_explain_off
            )
            activity.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("explain_audio_on", newState)
                .apply()
            showTip(btnAudioExplain, if (newState) "播报音已开" else "播报音已关")
            // Unlike the welcome toggle, turning this on plays nothing; turning it off only stops
            // TTS that is already speaking.
            if (!newState) {
                activity.ttsManager.stopTtsIfPlaying()
            }
        }

        btnVip.setOnClickListener {
            activity.startActivity(Intent(activity, VipActivity::class.java))
        }

        btnCamera.setOnClickListener {
            // GUEST gets a login prompt, TRIAL and USER_EXPIRED get a prompt leading to
            // VipPayActivity, and VIP opens the camera. Each branch returns straight from the
            // listener.
            when (AuthPrefs.getMembershipLevel(activity)) {
                AuthPrefs.MembershipLevel.GUEST -> {
                    AlertDialog.Builder(activity)
                        .setTitle("未登录")
                        .setMessage("请先登录后再使用该功能")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("去登录") { _, _ ->
                            activity.startActivity(Intent(activity, LoginActivity::class.java))
                        }
                        .show()
                    return@setOnClickListener
                }
                AuthPrefs.MembershipLevel.TRIAL -> {
                    AlertDialog.Builder(activity)
                        .setTitle("提示")
                        .setMessage("开通会员后才能使用拍照查词")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("去开通") { _, _ ->
                            activity.startActivity(Intent(activity, VipPayActivity::class.java))
                        }
                        .show()
                    return@setOnClickListener
                }
                AuthPrefs.MembershipLevel.USER_EXPIRED -> {
                    AlertDialog.Builder(activity)
                        .setTitle("体验已结束")
                        .setMessage("开通会员后才能使用拍照查词")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("去开通") { _, _ ->
                            activity.startActivity(Intent(activity, VipPayActivity::class.java))
                        }
                        .show()
                    return@setOnClickListener
                }
                AuthPrefs.MembershipLevel.VIP -> {
                    openCamera(getCurrentDictType)
                    return@setOnClickListener
                }
            }
        }

        btnWordBook.setOnClickListener {
            val intent = Intent(activity, WordBookActivity::class.java)
            // The type is passed as its enum name, so DictionaryType.EN arrives as "EN" and the
            // receiver must match those names.
            intent.putExtra("dict_type", getCurrentDictType().name)
            activity.startActivity(intent)
        }

        btnWordGame.setOnClickListener {
            val intent = Intent(activity, GameActivity::class.java)
            intent.putExtra("dict_type", getCurrentDictType().name)
            activity.startActivity(intent)
        }
    }

    /**
     * The getter is read at tap time, so the camera receives the dictionary selected at that
     * moment.
     */
    private fun openCamera(getCurrentDictType: () -> DictionaryType) {
        val intent = Intent(activity, CameraActivity::class.java)
        intent.putExtra("dict_type", getCurrentDictType().name)
        // Request code 101: result is handled by MainActivity
        activity.startActivityForResult(intent, activity.REQ_CAMERA_OCR)
    }

    private fun shareAppPage() {
        // Always shares with DictionaryType.EN, whichever dictionary is selected.
        mainShareHelper.shareCurrent(DictionaryType.EN)
    }
}
