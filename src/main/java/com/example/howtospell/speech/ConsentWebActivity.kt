/*
 * Shows a static consent notice for cloning a voice from a recorded sample, then drives the flow
 * create → wait for the preview sample → play it → ask whether to adopt, replay or reject. The
 * flags isCreating, isWaitingSample and isPreviewPlaying, together with createdIds, are shared by
 * the network callbacks, and each change is followed by updateButtonState so that both buttons
 * match the current phase. A successful create must set createdIds before preview or adoption does
 * anything. Adoption stores the speaker profile id in AppPrefs and returns it as the activity
 * result. Rejection sends a best-effort delete request on a background thread and then finishes.
 */
package com.example.howtospell.speech

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.example.howtospell.ApiClient
import com.example.howtospell.R
import com.example.howtospell.ServerConfig
import com.example.howtospell.prefs.AppPrefs
import com.example.howtospell.prefs.AuthPrefs

import java.io.File
import java.net.SocketTimeoutException

import kotlin.concurrent.thread

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ConsentWebActivity : AppCompatActivity() {

    private lateinit var web: WebView
    private lateinit var tvRemark: TextView

    private lateinit var cbAgree: CheckBox
    private lateinit var btnMain: Button
    private lateinit var btnBackToRecord: Button
    private lateinit var wsTts: WsTtsManager

    /**
     * Comes from the "personal_sample_path" extra and is empty when the extra is absent, which
     * blocks creation in both the button handler and startCreatePersonalVoice.
     */
    private var samplePath: String = ""
    /**
     * Defaults to true when the extra is missing, so creation starts immediately whenever a sample
     * path was passed.
     */
    private var autoStart: Boolean = true

    /**
     * Stays null until a create response carries a non-blank speakerProfileId. Whether it is null
     * switches the main button between create mode and preview mode, and decides whether rejection
     * must delete on the server.
     */
    private var createdIds: CloudPersonalVoiceIds? = null
    private var finished = false
    /**
     * While any of these three flags is true, the main button is disabled.
     */
    private var isCreating = false
    private var isPreviewPlaying = false
    private var isWaitingSample = false
    /**
     * Holds the MediaPlayer handed over by PersonalVoiceSamplePlayer once it is prepared, so
     * replay, reject and onDestroy can stop or release it.
     */
    private var player: MediaPlayer? = null

    /**
     * Shared by the preview download and the delete request; the create and status calls go
     * through ApiClient instead.
     */
    private val httpClient = OkHttpClient()
    /**
     * Schedules the delayed status polls on the main thread; onDestroy clears its queue.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        // Must run before ApiClient.personalVoiceApi is used by the create and status calls.
        ApiClient.init(applicationContext)
        wsTts = WsTtsManager(this)

        samplePath = intent.getStringExtra("personal_sample_path").orEmpty()
        autoStart = intent.getBooleanExtra("auto_start", true)

        findViewById<TextView>(R.id.tv_title).text = "制作复刻音色须知"
        findViewById<ImageButton>(R.id.btn_close).setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        // The page is a single static document, so the navigation buttons are hidden.
        findViewById<ImageButton>(R.id.btn_back).visibility = View.GONE
        findViewById<ImageButton>(R.id.btn_forward).visibility = View.GONE

        web = findViewById(R.id.web)
        tvRemark = findViewById(R.id.tv_remark)
        tvRemark.visibility = View.GONE

        // No script is needed for the notice, caching is off, and text zoom is pinned at 100
        // percent.
        web.settings.javaScriptEnabled = false
        web.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        web.settings.textZoom = 100

        val html = """
<html>
  <body style="font-family:sans-serif;">
    <p>感谢您使用本词典音色复刻功能！为获得更好的使用体验，请阅读以下说明：</p>

    <h4>录音质量建议</h4>
    <p>请尽量在安静环境中录制，保证录音清晰、无杂音，发音标准、语速适中，有效录音长度大于 5 秒。</p>

    <h4>功能介绍</h4>
    <p>您可以用家人或自己的声音复刻为词典播报音色，让学习过程更亲切、有趣，帮助增加对生字词的记忆。</p>

    <h4>授权与隐私</h4>
    <p>请确认已获得被录音人本人的明确同意。未经同意擅自复刻和使用他人音色，可能涉及隐私和法律风险，相关后果由用户自行承担。</p>

    <p>感谢您的理解与支持，祝您使用愉快、学习进步！</p>
  </body>
</html>
""".trimIndent()

        // loadData would read the text as URL-encoded ASCII; with a base URL it is taken as UTF-8,
        // so the Chinese text renders correctly.
        web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)

        // The web view's parent is cast to LinearLayout so the checkbox and both buttons can be
        // appended below it in this order; a layout with a different parent type would throw here.
        val webView = findViewById<ViewGroup>(android.R.id.content).findViewById<View>(R.id.web)
        val parent = webView.parent as LinearLayout

        cbAgree = CheckBox(this).apply {
            text = "我已阅读并同意上述须知"
            setPadding(dp(24), dp(24), dp(24), dp(12))
        }

        btnMain = Button(this).apply {
            text = "开始复刻录音音色"
            // Starts disabled and is only enabled by updateButtonState once the checkbox is
            // ticked.
            isEnabled = false
        }

        btnBackToRecord = Button(this).apply {
            text = "返回重新录音"
            // Hidden until createdIds is set.
            visibility = View.GONE
            isEnabled = false
        }

        parent.addView(cbAgree)
        parent.addView(btnMain)
        parent.addView(btnBackToRecord)

        cbAgree.setOnCheckedChangeListener { _, _ ->
            updateButtonState()
        }

        // Does one of two jobs. With createdIds null it checks the sample file and starts
        // creation; otherwise it replays the preview. The checkbox test repeats the disabled-state
        // guard.
        btnMain.setOnClickListener {
            if (!cbAgree.isChecked) {
                Toast.makeText(this, "请勾选同意须知", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (createdIds == null) {
                // The blank test runs first, so an empty path is never turned into a File.
                if (samplePath.isBlank() || !File(samplePath).exists()) {
                    Toast.makeText(this, "缺少录音文件，请返回重试", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                startCreatePersonalVoice()
                return@setOnClickListener
            }

            previewAndAskForAdoption()
        }

        btnBackToRecord.setOnClickListener {
            rejectAndFinishForRerecord()
        }

        // With auto start and a path, creation begins at once; startCreatePersonalVoice refreshes
        // the buttons itself on every branch, so the else branch only covers the other case.
        if (autoStart && samplePath.isNotBlank()) {
            startCreatePersonalVoice()
        } else {
            updateButtonState()
        }
    }

    /**
     * Derives both buttons from the flags. Example: box ticked, createdIds set, isWaitingSample
     * true gives a disabled main button with the "preview generating" text and a visible but
     * disabled back button.
     */
    private fun updateButtonState() {
        val agreed = cbAgree.isChecked
        btnMain.isEnabled = agreed && !isCreating && !isPreviewPlaying && !isWaitingSample

        // Before a voice exists there is nothing to reject, so the back button stays hidden.
        if (createdIds == null) {
            btnMain.text = if (isCreating) "复刻中…" else "开始复刻录音音色"
            btnBackToRecord.visibility = View.GONE
            btnBackToRecord.isEnabled = false
        } else {
            btnMain.text = when {
                isWaitingSample -> "试听音频生成中…"
                isPreviewPlaying -> "试听中…"
                else -> "试听复刻结果"
            }

            btnBackToRecord.visibility = View.VISIBLE
            // The back button can only be pressed while no status wait or playback is running.
            btnBackToRecord.isEnabled = !isPreviewPlaying && !isWaitingSample
        }
    }

    /**
     * Checks login and the file, sets isCreating, then uploads a multipart request with three
     * fixed text parts and the audio file. Its callback either stores the returned ids or shows a
     * toast, and always clears isCreating first.
     */
    private fun startCreatePersonalVoice() {
        if (!AuthPrefs.isLoggedIn(this)) {
            Toast.makeText(this, "请先登录再使用声音复刻功能", Toast.LENGTH_LONG).show()
            updateButtonState()
            return
        }

        val f = File(samplePath)
        if (!f.exists()) {
            Toast.makeText(this, "录音文件不存在", Toast.LENGTH_LONG).show()
            updateButtonState()
            return
        }

        // Set before enqueueing so the button shows the cloning text and stays disabled during the
        // upload.
        isCreating = true
        updateButtonState()

        // The file is sent as octet-stream under the form field "audio" with its own file name.
        val reqFile = f.asRequestBody("application/octet-stream".toMediaTypeOrNull())
        val filePart = MultipartBody.Part.createFormData("audio", f.name, reqFile)

        // These fixed values are sent as text/plain parts.
        val speakerName = "用户"
        val appName = "HowToSpell"
        val locale = "zh-CN"

        val speakerNameBody = speakerName.toPlainRequestBody()
        val appNameBody = appName.toPlainRequestBody()
        val localeBody = locale.toPlainRequestBody()

        val call = ApiClient.personalVoiceApi.createPersonalVoice(
            speakerNameBody,
            appNameBody,
            localeBody,
            filePart
        )

        call.enqueue(object : Callback<PersonalVoiceCreateResponse> {
            override fun onResponse(
                call: Call<PersonalVoiceCreateResponse>,
                response: Response<PersonalVoiceCreateResponse>
            ) {
                // Cleared first, so every exit branch below re-enables the button through
                // updateButtonState.
                isCreating = false

                // A 401 gets its own message asking the user to log in again; createdIds stays
                // null, so the main button returns to create mode.
                if (response.code() == 401) {
                    Toast.makeText(
                        this@ConsentWebActivity,
                        "登录已过期，请重新登录后再试",
                        Toast.LENGTH_LONG
                    ).show()
                    updateButtonState()
                    return
                }

                if (!response.isSuccessful) {
                    Toast.makeText(
                        this@ConsentWebActivity,
                        "复刻失败，请稍后重试",
                        Toast.LENGTH_LONG
                    ).show()
                    updateButtonState()
                    return
                }

                val body = response.body()
                // A success status without a body or with a blank speakerProfileId counts as
                // failure, since every later step keys on that id.
                if (body == null || body.speakerProfileId.isBlank()) {
                    Toast.makeText(
                        this@ConsentWebActivity,
                        "复刻失败，请稍后重试",
                        Toast.LENGTH_LONG
                    ).show()
                    updateButtonState()
                    return
                }

                // All four ids are kept; the other three are only used by the delete request on
                // rejection.
                createdIds = CloudPersonalVoiceIds(
                    speakerProfileId = body.speakerProfileId,
                    personalVoiceId = body.personalVoiceId,
                    consentId = body.consentId,
                    projectId = body.projectId
                )

                Toast.makeText(
                    this@ConsentWebActivity,
                    "复刻成功，正在准备试听音频…",
                    Toast.LENGTH_SHORT
                ).show()

                // This switches the main button to preview mode; playback waits for the user to
                // press it.
                updateButtonState()
            }

            override fun onFailure(call: Call<PersonalVoiceCreateResponse>, t: Throwable) {
                isCreating = false

                // A timeout gets its own text. Otherwise a non-blank exception message leads to
                // the generic failure text and a missing one to the network text; the detail
                // itself is never shown.
                val msg = when (t) {
                    is SocketTimeoutException -> "复刻请求超时，请稍后重试"
                    else -> {
                        val detail = t.localizedMessage?.takeIf { it.isNotBlank() }
                        if (detail != null) "复刻失败，请稍后重试" else "网络异常，请稍后重试"
                    }
                }

                Toast.makeText(
                    this@ConsentWebActivity,
                    msg,
                    Toast.LENGTH_LONG
                ).show()

                updateButtonState()
            }
        })
    }

    /**
     * Wraps a plain string as a UTF-8 text/plain part for the multipart fields.
     */
    private fun String.toPlainRequestBody() =
        this.toRequestBody("text/plain; charset=utf-8".toMediaTypeOrNull())

    /**
     * Requires created ids, then stops TTS and any earlier player so only one audio source plays.
     * It then polls for the sample up to 12 times at 1 s intervals.
     */
    private fun previewAndAskForAdoption() {
        val ids = createdIds
        if (ids == null || ids.speakerProfileId.isBlank()) {
            Toast.makeText(this, "复刻尚未完成", Toast.LENGTH_SHORT).show()
            return
        }

        try {
            // Errors from stopping are swallowed so a stale player cannot block a new preview.
            wsTts.stop()
        } catch (_: Exception) {
        }

        try {
            player?.stop()
            player?.release()
        } catch (_: Exception) {
        }
        player = null

        isWaitingSample = true
        updateButtonState()

        waitSampleReadyThenPlay(
            speakerProfileId = ids.speakerProfileId,
            maxAttempts = 12,
            delayMs = 1000L
        )
    }

    /**
     * Polls by re-scheduling itself with one fewer attempt. With 12 it runs with 12, 11, … 1:
     * twelve requests with eleven 1 s waits. At 1 it gives up and shows a toast.
     */
    private fun waitSampleReadyThenPlay(
        speakerProfileId: String,
        maxAttempts: Int,
        delayMs: Long
    ) {
        val statusCall = ApiClient.personalVoiceApi.getSampleStatus(speakerProfileId)

        statusCall.enqueue(object : Callback<PersonalVoiceSampleStatusResponse> {
            override fun onResponse(
                call: Call<PersonalVoiceSampleStatusResponse>,
                response: Response<PersonalVoiceSampleStatusResponse>
            ) {
                // A closed screen stops polling: nothing plays and no dialog shows.
                if (isDestroyed) return
                // An unsuccessful status or exists=false falls through to the same retry countdown
                // as a network failure.
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null && body.exists) {
                        isWaitingSample = false
                        updateButtonState()
                        playPreviewAudio(speakerProfileId)
                        return
                    }
                }

                if (maxAttempts > 1) {
                    mainHandler.postDelayed({
                        waitSampleReadyThenPlay(
                            speakerProfileId = speakerProfileId,
                            maxAttempts = maxAttempts - 1,
                            delayMs = delayMs
                        )
                    }, delayMs)
                } else {
                    isWaitingSample = false
                    updateButtonState()
                    Toast.makeText(
                        this@ConsentWebActivity,
                        "试听音频仍在生成中，请稍后再试",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            // Network failures use the same countdown but a different final message.
            override fun onFailure(call: Call<PersonalVoiceSampleStatusResponse>, t: Throwable) {
                if (isDestroyed) return
                if (maxAttempts > 1) {
                    mainHandler.postDelayed({
                        waitSampleReadyThenPlay(
                            speakerProfileId = speakerProfileId,
                            maxAttempts = maxAttempts - 1,
                            delayMs = delayMs
                        )
                    }, delayMs)
                } else {
                    isWaitingSample = false
                    updateButtonState()
                    Toast.makeText(
                        this@ConsentWebActivity,
                        "试听音频检查失败，请稍后再试",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        })
    }

    /**
     * Marks playback as running and hands the download and playback to PersonalVoiceSamplePlayer
     * with the shared client. The listener clears the flag and then either opens the dialog or
     * shows a toast.
     */
    private fun playPreviewAudio(speakerProfileId: String) {
        Log.i("PV_DEBUG", "ConsentWebActivity.playPreviewAudio start")

        isPreviewPlaying = true
        updateButtonState()

        PersonalVoiceSamplePlayer.play(
            context = this,
            speakerProfileId = speakerProfileId,
            httpClient = httpClient,
            listener = object : PersonalVoiceSamplePlayer.Listener {
                override fun onPrepared(mp: MediaPlayer) {
                    Log.i("PV_DEBUG", "ConsentWebActivity.playPreviewAudio onPrepared")
                    // Kept so that onDestroy stops the preview.
                    player = mp
                }

                override fun onCompletion() {
                    Log.i("PV_DEBUG", "ConsentWebActivity.playPreviewAudio onCompletion")

                    // The player is released once and nulled, so reject and onDestroy do not
                    // release it again.
                    if (player != null) {
                        try {
                            player?.release()
                        } catch (_: Exception) {
                        }
                        player = null
                    }

                    isPreviewPlaying = false
                    updateButtonState()
                    // The dialog appears only after playback completes; the error path leaves the
                    // main button available for another try.
                    showAdoptDialogCentered()
                }

                override fun onError(message: String) {
                    Log.e("PV_DEBUG", "ConsentWebActivity.playPreviewAudio onError, msg=$message")

                    if (player != null) {
                        try {
                            player?.release()
                        } catch (_: Exception) {
                        }
                        player = null
                    }

                    isPreviewPlaying = false
                    updateButtonState()

                    Toast.makeText(
                        this@ConsentWebActivity,
                        "试听失败，请稍后重试",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        )
    }

    /**
     * Builds the dialog in code: a white vertical layout inside a ScrollView with three text
     * actions. The dialog can be cancelled, which leaves the screen in preview mode so the main
     * button can replay.
     */
    private fun showAdoptDialogCentered() {
        Log.i("PV_DEBUG", "ConsentWebActivity.showAdoptDialogCentered shown")

        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        // The transparent window background lets only the white layout show.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val contentLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            setPadding(dp(22), dp(22), dp(22), dp(18))
        }

        val titleText = TextView(this).apply {
            text = "这个复刻音色是否满意？"
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            setTextColor(Color.parseColor("#222222"))
            gravity = Gravity.START
            setTypeface(typeface, Typeface.BOLD)
        }

        val bodyText = TextView(this).apply {
            text = "您已试听当前复刻结果。如不满意，建议返回设置页重新录音后再制作。"
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setTextColor(Color.parseColor("#666666"))
            gravity = Gravity.START
            setLineSpacing(dp(4).toFloat(), 1.0f)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(12)
            }
        }

        val actionLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(24)
            }
        }

        val adoptText = makeDialogActionText("采纳并生效")
        val replayText = makeDialogActionText("再试听一遍")
        val rejectText = makeDialogActionText("返回重新录音")

        adoptText.setOnClickListener {
            Log.i("PV_DEBUG", "ConsentWebActivity.dialog click: adopt")
            dialog.dismiss()
            confirmAdopt()
        }

        replayText.setOnClickListener {
            Log.i("PV_DEBUG", "ConsentWebActivity.dialog click: replay")
            // Replay goes through the full preview path, so the status is polled again before
            // playing.
            dialog.dismiss()
            previewAndAskForAdoption()
        }

        rejectText.setOnClickListener {
            Log.i("PV_DEBUG", "ConsentWebActivity.dialog click: back")
            dialog.dismiss()
            rejectAndFinishForRerecord()
        }

        actionLayout.addView(adoptText)
        actionLayout.addView(replayText)
        actionLayout.addView(rejectText)

        contentLayout.addView(titleText)
        contentLayout.addView(bodyText)
        contentLayout.addView(actionLayout)

        val scrollView = ScrollView(this).apply {
            addView(contentLayout)
        }

        dialog.setContentView(scrollView)
        dialog.show()

        // Applied after show. The width is 88 percent of the screen, e.g. 1080 px × 0.88 = 950.4,
        // truncated to 950 px.
        dialog.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.88f).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * Builds a full-width, centred, bold, clickable label used as a dialog action.
     */
    private fun makeDialogActionText(textValue: String): TextView {
        return TextView(this).apply {
            text = textValue
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            setTextColor(Color.parseColor("#0A9B8E"))
            setTypeface(typeface, Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(18)
            }
            setPadding(dp(8), dp(6), dp(8), dp(6))
            isClickable = true
            isFocusable = true
        }
    }

    /**
     * Does nothing without created ids. Otherwise it saves the profile id and the fixed voice name
     * in AppPrefs, returns both as result extras, and finishes.
     */
    private fun confirmAdopt() {
        val ids = createdIds ?: return

        finished = true

        AppPrefs.setZhSpeakerProfileId(this, ids.speakerProfileId)
        AppPrefs.setVoiceNameZH(this, "DragonLatestNeural#embed")

        // Logs the saved voice name and only whether a profile id is stored, not the id itself.
        Log.i(
            "PV_DEBUG",
            "ConsentWebActivity.confirmAdopt saved personal voice, " +
                    "voiceNameZH=${AppPrefs.getVoiceNameZH(this)}, " +
                    "hasSpeakerProfileId=${!AppPrefs.getZhSpeakerProfileId(this).isNullOrBlank()}"
        )

        val data = Intent().apply {
            putExtra("adopted_speaker_profile_id", ids.speakerProfileId)
            putExtra("adopted_voice_name_zh", "DragonLatestNeural#embed")
        }

        // Only this path sets a result in this class; the caller gets RESULT_OK with the two
        // extras.
        setResult(RESULT_OK, data)

        Toast.makeText(
            this,
            "复刻音色已保存并生效",
            Toast.LENGTH_LONG
        ).show()

        finish()
    }

    /**
     * Stops any preview and clears the flags. With no created voice it just finishes; otherwise it
     * deletes the server-side voice first, then finishes.
     */
    private fun rejectAndFinishForRerecord() {
        try {
            player?.stop()
            player?.release()
        } catch (_: Exception) {
        }
        player = null
        isPreviewPlaying = false
        isWaitingSample = false

        val ids = createdIds
        if (ids == null) {
            finish()
            return
        }

        // Runs off the main thread because execute() blocks.
        thread {
            try {
                val bodyJson = JSONObject()
                    .put("speakerProfileId", ids.speakerProfileId)
                    .put("personalVoiceId", ids.personalVoiceId)
                    .put("consentId", ids.consentId)
                    .put("projectId", ids.projectId)

                val body = bodyJson.toString()
                    .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())

                val token = AuthPrefs.getToken(this)
                // The path is appended by string concatenation, so it relies on BASE_HTTP_URL
                // ending with a slash.
                val builder = Request.Builder()
                    .url(ServerConfig.BASE_HTTP_URL + "api/personal-voice/delete")
                    .post(body)

                // The bearer header is only added when a token is stored.
                if (token.isNotBlank()) {
                    builder.header("Authorization", "Bearer $token")
                }

                // use closes the response; its status is not checked.
                httpClient.newCall(builder.build()).execute().use {
                    // best effort
                }
            } catch (_: Exception) {
            }

            // The ids are cleared, the toast shown and the activity finished whether or not the
            // delete succeeded.
            runOnUiThread {
                createdIds = null
                finished = true
                Toast.makeText(
                    this,
                    "请返回设置页重新录音后再制作复刻音色",
                    Toast.LENGTH_LONG
                ).show()
                finish()
            }
        }
    }

    /**
     * Drops pending polls, releases the preview player and releases the TTS manager.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Status checks still waiting to run are dropped.
        mainHandler.removeCallbacksAndMessages(null)

        try {
            player?.release()
        } catch (_: Exception) {
        }
        player = null

        try {
            wsTts.release()
        } catch (_: Exception) {
        }
    }

    /**
     * The ids returned by a successful create; all four are sent with the delete request.
     */
    data class CloudPersonalVoiceIds(
        val speakerProfileId: String,
        val personalVoiceId: String,
        val consentId: String,
        val projectId: String
    )

    /**
     * Converts dp to pixels and truncates, e.g. dp(22) at density 2.75 gives 60.5, so 60.
     */
    private fun dp(v: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            v.toFloat(),
            resources.displayMetrics
        ).toInt()
    }
}
