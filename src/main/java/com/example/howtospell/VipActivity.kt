/*
 * Runs the VIP settings screen, where the user picks a voice, dictionary, translation engine and
 * welcome greeting, records a greeting, starts a personal-voice clone and sends feedback. onCreate
 * reads the dictionary type from the intent, then from saved settings, then falls back to EN. It
 * then builds the view holder, the UI customizer and the coordinators, loads each section's state
 * from preferences and binds the listeners. Coordinators get lambdas instead of values, so they
 * read currentDictType, ttsManager and btnMakeEmbed when called. The activity itself gates
 * features through VipMembershipHelper, handles the microphone permission and the voice-clone
 * result, and releases audio and TTS in onDestroy.
 */
package com.example.howtospell

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.example.howtospell.prefs.AppPrefs
import com.example.howtospell.speech.TtsManager
import com.example.howtospell.ui.AgreementActivity
import com.example.howtospell.ui.SystemBarUtils
import com.example.howtospell.ui.showSnack
import com.example.howtospell.vip.VipAudioCoordinator
import com.example.howtospell.vip.VipConfigSupport
import com.example.howtospell.vip.VipDictCoordinator
import com.example.howtospell.vip.VipDictionaryType
import com.example.howtospell.vip.VipFeedbackCoordinator
import com.example.howtospell.vip.VipMembershipHelper
import com.example.howtospell.vip.VipTransCoordinator
import com.example.howtospell.vip.VipUiCustomizer
import com.example.howtospell.vip.VipViewHolder
import com.example.howtospell.vip.VipVoiceCoordinator
import com.example.howtospell.vip.VipWelcomeCoordinator
import java.io.File
import java.util.Locale
import kotlin.math.max

class VipActivity : AppCompatActivity() {

    /**
     * The URLs are matched by exact string in openAgreementPage to pick the page title.
     */
    companion object {
        private const val PRIVACY_POLICY_URL = "https://www.vipapp.example/privacy"
        private const val USER_AGREEMENT_URL = "https://www.vipapp.example/agreement"
    }

    /**
     * Main-thread handler passed to the audio coordinator, which uses it for timed work such as
     * the delayed recording start.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Created in onCreate only after the coordinators exist, so they reach it through
     * ttsManagerProvider; it is set back to null in onDestroy.
     */
    private var ttsManager: TtsManager? = null
    /**
     * Overwritten by initCurrentDictType before any coordinator is built; the coordinators'
     * provider lambdas read the live value on each call.
     */
    private var currentDictType = VipDictionaryType.EN

    /**
     * Assigned in onCreate; showTip checks isInitialized because it can be called before this
     * happens.
     */
    private lateinit var views: VipViewHolder
    private lateinit var uiCustomizer: VipUiCustomizer
    private lateinit var audioCoordinator: VipAudioCoordinator
    private lateinit var welcomeCoordinator: VipWelcomeCoordinator
    private lateinit var voiceCoordinator: VipVoiceCoordinator
    private lateinit var dictCoordinator: VipDictCoordinator
    private lateinit var transCoordinator: VipTransCoordinator
    private lateinit var feedbackCoordinator: VipFeedbackCoordinator
    /**
     * Stays null unless the customizer injects it for the current dictionary type; listeners are
     * attached through a safe call.
     */
    private var btnMakeEmbed: Button? = null

    /**
     * The two request codes differ so that permission results and activity results can be told
     * apart.
     */
    private val REQ_RECORD_AUDIO = 200
    private val REQ_PERSONAL_VOICE_ADOPT = 3001

    /**
     * Before the view holder exists, the snackbar is anchored to the window's decor view; both
     * paths pass the same fixed snackbar settings.
     */
    private fun showTip(msg: String, success: Boolean = true) {
        if (!::views.isInitialized) {
            val root = window.decorView ?: return
            showSnack(root, msg, 125, null, 1500, 260, 24, success)
            return
        }
        showSnack(views.rootLayout, msg, 125, null, 1500, 260, 24, success)
    }

    /**
     * A false result means the feature is blocked for this user, and the caller returns without
     * acting.
     */
    private fun ensureWelcomeFeatureAllowed(): Boolean {
        return VipMembershipHelper.ensureWelcomeFeatureAllowed(this)
    }

    private fun ensureEmbedFeatureAllowed(): Boolean {
        return VipMembershipHelper.ensureEmbedFeatureAllowed(this)
    }

    //region WelcomeMode
    // Store: vip_ui/ui_welcome_mode_<TYPE>
    private fun getUiWelcomeMode(): String {
        // The key carries the dictionary type, so each type keeps its own mode, for example
        // ui_welcome_mode_EN.
        val sp = getSharedPreferences("vip_ui", MODE_PRIVATE)
        val v = sp.getString("ui_welcome_mode_${currentDictType.name}", null)
        // Once written, this value wins for the current dictionary type.
        if (v != null) return v

        // fall back to the welcome mode stored for the current dictionary
        val mode = AppPrefs.getWelcomeMode(this, VipConfigSupport.toPrefsType(currentDictType))
        // A null or empty stored mode falls back to builtin.
        return if (mode.isNullOrEmpty()) "builtin" else mode
    }

    /**
     * Once written, this key overrides the AppPrefs fallback in getUiWelcomeMode for the current
     * type; apply writes in the background.
     */
    private fun setUiWelcomeMode(mode: String) {
        getSharedPreferences("vip_ui", MODE_PRIVATE).edit().putString("ui_welcome_mode_${currentDictType.name}", mode).apply()
    }
    //endregion

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBarUtils.applyLightStatusBar(this)
        // The layout must be set before setupWindowInsets and VipViewHolder look up views.
        setContentView(R.layout.activity_vip)

        // The type must be known before the customizer and coordinators run, because engine
        // visibility and the embed button depend on it.
        initCurrentDictType()
        setupWindowInsets()

        views = VipViewHolder(this)
        uiCustomizer = VipUiCustomizer(this)
        initCoordinators()
        uiCustomizer.updateTransEngineVisibility(views.layoutTransEngine, currentDictType)

        // The current button is passed in, and the method returns the button to keep, which may be
        // null.
        btnMakeEmbed = uiCustomizer.injectMakeEmbedButtonIfZH(currentDictType, views.btnRecordSave, btnMakeEmbed)
        // Recreate the coordinators, keeping the recorded path
        rebindCoordinatorButtonProvider()

        // The view setup below comes before the init calls that read preferences into those views.
        audioCoordinator.enableTipClickWhenNoRecord()
        voiceCoordinator.configureVoiceOptions()
        dictCoordinator.configureDictOptions()

        // preconnect starts the TTS connection early, before any preview is requested.
        ttsManager = TtsManager(this).apply { preconnect() }

        voiceCoordinator.initVoiceSelectionFromPrefs()
        welcomeCoordinator.initWelcomeModeFromPrefs()
        transCoordinator.initTransEngineFromPrefs()
        dictCoordinator.initDictSelectionFromPrefs()
        uiCustomizer.applyButtonBackgroundsAndClearTint(
            views.btnVoicePreview,
            views.btnBuiltinPlay,
            views.btnBuiltinUse,
            views.btnWelcomeTtsPreview,
            views.btnWelcomeTtsSave,
            views.btnRecordPlay,
            views.btnRecordSave,
            views.btnRecordHold,
            views.btnFeedback,
            btnMakeEmbed
        )
        // Brings the replay button in line with the audio coordinator's playback state before any
        // listener runs.
        updateReplayButtonUi()

        // Runs after the embed-button injection so that btnMakeEmbed already holds its final value
        // when listeners are attached.
        bindEvents()
        dictCoordinator.bindDictEvents()
        transCoordinator.bindEvents()
        feedbackCoordinator.setupImeHandling()
        feedbackCoordinator.bindSendFeedback()

        views.btnClose.setOnClickListener { finish() }
    }

    /**
     * Precedence is intent extra, then settings last_dict_type, then EN.
     */
    private fun initCurrentDictType() {
        val sp = getSharedPreferences("settings", MODE_PRIVATE)
        val fromIntent = intent?.getStringExtra("dict_type")
        val fromSp = sp.getString("last_dict_type", null)
        // Uppercasing with Locale.ROOT turns zh into ZH on any device locale before parsing.
        currentDictType = VipConfigSupport.parseDictType((fromIntent ?: fromSp ?: "EN").uppercase(Locale.ROOT))
    }

    private fun setupWindowInsets() {
        // The layout draws behind the system bars, so the padding below has to be applied by hand.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.rootLayout)) { v, insets ->
            val sysBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            // Bottom padding is the larger of the navigation bar and keyboard heights: a 48 px bar
            // with an 800 px keyboard gives 800, and 48 once the keyboard hides.
            v.setPadding(sysBars.left, sysBars.top, sysBars.right, max(sysBars.bottom, ime.bottom))
            // The insets are returned unchanged, so child views still receive them.
            insets
        }
    }

    /**
     * Every coordinator receives views and callbacks; showTip lambdas route all messages through
     * this activity's snackbar.
     */
    private fun initCoordinators() {
        audioCoordinator = VipAudioCoordinator(
            context = this,
            uiHandler = uiHandler,
            tvRecordStatus = views.tvRecordStatus,
            btnRecordPlay = views.btnRecordPlay,
            btnRecordSave = views.btnRecordSave,
            btnMakeEmbedProvider = { btnMakeEmbed },
            showTip = { msg, success -> showTip(msg, success) },
            onBeforeStartRecord = {
                try { ttsManager?.stopAllAudio() } catch (_: Exception) {}
            },
            onReplayStateChanged = { updateReplayButtonUi() }
        )
        welcomeCoordinator = VipWelcomeCoordinator(
            context = this,
            currentDictTypeProvider = { currentDictType },
            rgWelcomeMode = views.rgWelcomeMode,
            panelBuiltin = views.panelBuiltin,
            panelTts = views.panelTts,
            panelRecorded = views.panelRecorded,
            etWelcomeText = views.etWelcomeText,
            audioCoordinator = audioCoordinator,
            ttsManagerProvider = { ttsManager },
            showTip = { msg, success -> showTip(msg, success) },
            getUiWelcomeMode = { getUiWelcomeMode() },
            setUiWelcomeMode = { mode -> setUiWelcomeMode(mode) }
        )
        voiceCoordinator = VipVoiceCoordinator(
            context = this,
            currentDictTypeProvider = { currentDictType },
            rgVoiceRow1 = views.rgVoiceRow1,
            rgVoiceRow2 = views.rgVoiceRow2,
            rbVoice1 = views.rbVoice1,
            rbVoice2 = views.rbVoice2,
            rbVoice3 = views.rbVoice3,
            rbVoice4 = views.rbVoice4,
            audioCoordinator = audioCoordinator,
            ttsManagerProvider = { ttsManager },
            showTip = { msg, success -> showTip(msg, success) }
        )
        dictCoordinator = VipDictCoordinator(
            context = this,
            currentDictTypeProvider = { currentDictType },
            rbDict1 = views.rbDict1,
            rbDict2 = views.rbDict2,
            rbDict3 = views.rbDict3,
            rbDict4 = views.rbDict4,
            showTip = { msg, success -> showTip(msg, success) }
        )
        transCoordinator = VipTransCoordinator(
            context = this,
            currentDictTypeProvider = { currentDictType },
            rgTransEngine = views.rgTransEngine,
            showTip = { msg, success -> showTip(msg, success) }
        )
        feedbackCoordinator = VipFeedbackCoordinator(
            context = this,
            scrollContent = views.scrollContent,
            etFeedbackContent = views.etFeedbackContent,
            btnFeedback = views.btnFeedback,
            pageName = "vipActivity",
            dictTypeProvider = { currentDictType.name },
            showTip = { msg, success -> showTip(msg, success) }
        )
    }

    /**
     * The welcome and voice coordinators take the audio coordinator as a direct reference, so they
     * are rebuilt after it to point at the new instance.
     */
    private fun rebindCoordinatorButtonProvider() {
        val oldPath = audioCoordinator.getRecordedPath()
        audioCoordinator = VipAudioCoordinator(
            context = this,
            uiHandler = uiHandler,
            tvRecordStatus = views.tvRecordStatus,
            btnRecordPlay = views.btnRecordPlay,
            btnRecordSave = views.btnRecordSave,
            btnMakeEmbedProvider = { btnMakeEmbed },
            showTip = { msg, success -> showTip(msg, success) },
            onBeforeStartRecord = {
                try { ttsManager?.stopAllAudio() } catch (_: Exception) {}
            },
            onReplayStateChanged = { updateReplayButtonUi() }
        )
        // The new audio coordinator receives the recorded path read from the old one.
        audioCoordinator.setRecordedPath(oldPath)

        welcomeCoordinator = VipWelcomeCoordinator(
            context = this,
            currentDictTypeProvider = { currentDictType },
            rgWelcomeMode = views.rgWelcomeMode,
            panelBuiltin = views.panelBuiltin,
            panelTts = views.panelTts,
            panelRecorded = views.panelRecorded,
            etWelcomeText = views.etWelcomeText,
            audioCoordinator = audioCoordinator,
            ttsManagerProvider = { ttsManager },
            showTip = { msg, success -> showTip(msg, success) },
            getUiWelcomeMode = { getUiWelcomeMode() },
            setUiWelcomeMode = { mode -> setUiWelcomeMode(mode) }
        )
        voiceCoordinator = VipVoiceCoordinator(
            context = this,
            currentDictTypeProvider = { currentDictType },
            rgVoiceRow1 = views.rgVoiceRow1,
            rgVoiceRow2 = views.rgVoiceRow2,
            rbVoice1 = views.rbVoice1,
            rbVoice2 = views.rbVoice2,
            rbVoice3 = views.rbVoice3,
            rbVoice4 = views.rbVoice4,
            audioCoordinator = audioCoordinator,
            ttsManagerProvider = { ttsManager },
            showTip = { msg, success -> showTip(msg, success) }
        )
    }

    /**
     * Also runs as the audio coordinator's onReplayStateChanged callback, so the button follows
     * playback as it starts and stops.
     */
    private fun updateReplayButtonUi() {
        uiCustomizer.updateReplayButtonUi(views.btnRecordPlay, audioCoordinator.isReplayPlaying())
    }

    /**
     * Kept as fields so each row's listener can reattach the other's after clearing it.
     */
    private lateinit var voiceListener1: RadioGroup.OnCheckedChangeListener
    private lateinit var voiceListener2: RadioGroup.OnCheckedChangeListener

    private fun bindEvents() {
        // Voice selection: the two rows act as one group
        voiceListener1 = RadioGroup.OnCheckedChangeListener { group, checkedId ->
            if (checkedId == View.NO_ID) return@OnCheckedChangeListener
            // The other row's listener is removed during clearCheck and then restored, so picking
            // a voice in one row silently clears the other.
            views.rgVoiceRow2.setOnCheckedChangeListener(null)
            views.rgVoiceRow2.clearCheck()
            views.rgVoiceRow2.setOnCheckedChangeListener(voiceListener2)
            // A radio button with no String tag gives no preview.
            val voiceName = (group.findViewById<RadioButton>(checkedId).tag as? String) ?: return@OnCheckedChangeListener
            voiceCoordinator.previewVoice(voiceName)
        }

        voiceListener2 = RadioGroup.OnCheckedChangeListener { group, checkedId ->
            if (checkedId == View.NO_ID) return@OnCheckedChangeListener
            views.rgVoiceRow1.setOnCheckedChangeListener(null)
            views.rgVoiceRow1.clearCheck()
            views.rgVoiceRow1.setOnCheckedChangeListener(voiceListener1)
            val voiceName = (group.findViewById<RadioButton>(checkedId).tag as? String) ?: return@OnCheckedChangeListener
            voiceCoordinator.previewVoice(voiceName)
        }

        views.rgVoiceRow1.setOnCheckedChangeListener(voiceListener1)
        views.rgVoiceRow2.setOnCheckedChangeListener(voiceListener2)

        // A click saves the currently selected voice through the voice coordinator.
        views.btnVoicePreview.setOnClickListener { voiceCoordinator.saveSelectedVoice() }

        // Welcome mode
        views.rgWelcomeMode.setOnCheckedChangeListener { _, checkedId ->
            welcomeCoordinator.onWelcomeModeCheckedChanged(checkedId)
        }

        // Built-in
        views.btnBuiltinUse.setOnClickListener { welcomeCoordinator.useBuiltinWelcome() }
        views.btnBuiltinPlay.setOnClickListener { welcomeCoordinator.previewBuiltinWelcome() }

        // TTS panel
        views.etWelcomeText.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN && !ensureWelcomeFeatureAllowed()) {
                true
            } else {
                false
            }
        }

        views.btnWelcomeTtsPreview.setOnClickListener {
            if (!ensureWelcomeFeatureAllowed()) return@setOnClickListener
            welcomeCoordinator.previewTtsWelcome()
        }
        views.btnWelcomeTtsSave.setOnClickListener {
            if (!ensureWelcomeFeatureAllowed()) return@setOnClickListener
            welcomeCoordinator.saveTtsWelcome()
        }

        // Recorded: hold
        views.btnRecordHold.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Blocked or unpermitted presses still return true, so the rest of the gesture
                    // is consumed here and no recording is ever scheduled.
                    if (!ensureWelcomeFeatureAllowed()) return@setOnTouchListener true
                    if (!ensureAudioPermission()) {
                        // The permission result only shows a tip, so the user has to press and
                        // hold again once access is granted.
                        requestAudioPermission()
                        return@setOnTouchListener true
                    }
                    v.isPressed = true
                    views.tvRecordStatus.text = "准备录音，滴声后开始..."
                    audioCoordinator.playDing()
                    // Recording begins 330 ms after the ding starts, not on touch-down.
                    audioCoordinator.scheduleStartRecord(330L)
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Releasing within the 330 ms cancels the pending start, and stopRecord runs
                    // only if a recorder exists.
                    audioCoordinator.cancelScheduledStartRecord()
                    if (audioCoordinator.getRecorder() != null) {
                        audioCoordinator.stopRecord()
                    }
                    v.isPressed = false
                    true
                }
                else -> false
            }
        }

        // Replay
        views.btnRecordPlay.setOnClickListener {
            if (!ensureWelcomeFeatureAllowed()) return@setOnClickListener
            // The callback stops any TTS audio around replay of the recorded file.
            audioCoordinator.playRecorded(audioCoordinator.getRecordedPath()) { try { ttsManager?.stopAllAudio() } catch (_: Exception) {} }
        }

        // Save recorded
        views.btnRecordSave.setOnClickListener {
            if (!ensureWelcomeFeatureAllowed()) return@setOnClickListener
            // Saves the welcome using whatever path the audio coordinator currently holds.
            welcomeCoordinator.saveRecordedWelcome(audioCoordinator.getRecordedPath())
        }

        // Make embed (zh)
        btnMakeEmbed?.setOnClickListener {
            // Uses the embed gate, which is separate from the welcome-feature gate.
            if (!ensureEmbedFeatureAllowed()) return@setOnClickListener

            val wavPath = audioCoordinator.getRecordedPath()
            // A blank path, or one whose file no longer exists, shows an error tip and opens
            // nothing.
            if (wavPath.isNullOrBlank() || !File(wavPath).exists()) {
                showTip("请先录音，再制作复刻音色", false)
                return@setOnClickListener
            }

            val intent = Intent(this, com.example.howtospell.speech.ConsentWebActivity::class.java).apply {
                putExtra("personal_sample_path", wavPath)
                // The consent page receives the sample path with auto_start set to false.
                putExtra("auto_start", false)
            }
            android.util.Log.i(
                "PV_DEBUG",
                "VipActivity.startActivityForResult path=$wavPath, req=$REQ_PERSONAL_VOICE_ADOPT"
            )
            // The outcome comes back in onActivityResult under REQ_PERSONAL_VOICE_ADOPT.
            startActivityForResult(intent, REQ_PERSONAL_VOICE_ADOPT)
        }

        // Policy links open in an in-app page
        views.btnPrivacyPolicy.setOnClickListener { openAgreementPage(PRIVACY_POLICY_URL) }
        views.btnUserAgreement.setOnClickListener { openAgreementPage(USER_AGREEMENT_URL) }
    }

    private fun openAgreementPage(url: String) {
        // The title comes from an exact match against the two constants; any other URL gets a
        // generic title.
        val title = when (url) {
            PRIVACY_POLICY_URL -> "隐私政策"
            USER_AGREEMENT_URL -> "用户协议"
            else -> "协议详情"
        }
        val intent = Intent(this, AgreementActivity::class.java).apply {
            putExtra("title", title)
            putExtra("url", url)
        }
        startActivity(intent)
    }

    //region Permission
    private fun ensureAudioPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    private fun requestAudioPermission() {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), REQ_RECORD_AUDIO)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_RECORD_AUDIO) {
            // An empty result array, as when the request is interrupted, counts as denied.
            val ok = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            showTip(if (ok) "已获得录音权限" else "录音权限被拒绝", ok)
        }
    }
    //endregion

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        android.util.Log.i(
            "PV_DEBUG",
            "VipActivity.onActivityResult requestCode=$requestCode, resultCode=$resultCode, adoptedSpeakerId=${data?.getStringExtra("adopted_speaker_profile_id")}, adoptedVoiceName=${data?.getStringExtra("adopted_voice_name_zh")}"
        )
        // Other request codes and non-OK results, such as a cancel, are ignored; data may still be
        // null when passed on.
        if (requestCode != REQ_PERSONAL_VOICE_ADOPT || resultCode != RESULT_OK) return
        voiceCoordinator.handleAdoptResult(data)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Audio resources are released first; errors from closing TTS are swallowed so teardown
        // completes.
        audioCoordinator.releaseAll()
        try { ttsManager?.close() } catch (_: Exception) {}
        // Clearing the field makes the coordinators' provider lambdas see null from here on.
        ttsManager = null
    }

    override fun onResume() {
        super.onResume()
        // Reloads the voice selection on every resume, including the return from the consent page.
        voiceCoordinator.initVoiceSelectionFromPrefs()
    }
}
