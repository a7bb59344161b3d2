/*
 * Drives the dictionary lookup screen. It binds views, waits for a first-launch agreement, then
 * builds helpers (selector, action handler, coordinators, router, renderer, speech and TTS
 * managers) that call back into the activity through its internal bridge methods. Every
 * asynchronous lookup captures the current dictionary type and a switch token, and its result is
 * applied only while isTokenStillValid still matches both, so changing dictionary drops stale
 * work. Each dictionary keeps its own history views, which are swapped in and out of layoutHistory
 * on a switch. Press-to-talk plays a ding through MediaPlayer, SoundPool or a ToneGenerator beep,
 * then starts recognition after a short fixed delay.
 */
package com.example.howtospell

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.SoundPool
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import com.example.howtospell.main.DictService
import com.example.howtospell.main.DictTypeUtils
import com.example.howtospell.main.DictionaryType
import com.example.howtospell.main.InputSource
import com.example.howtospell.main.MainActionHandler
import com.example.howtospell.main.MainDictRouter
import com.example.howtospell.main.MainDictSelectorHelper
import com.example.howtospell.main.MainFontPack
import com.example.howtospell.main.MainLookupCoordinator
import com.example.howtospell.main.MainMembershipHelper
import com.example.howtospell.main.MainResultRenderer
import com.example.howtospell.main.MainSearchCoordinator
import com.example.howtospell.main.MainShareHelper
import com.example.howtospell.main.MainTextUtils
import com.example.howtospell.main.MainWordLookupCoordinator
import com.example.howtospell.prefs.AppPrefs
import com.example.howtospell.prefs.AuthPrefs
import com.example.howtospell.speech.TtsManager
import com.example.howtospell.speech.WsSpeechManager
import com.example.howtospell.ui.AgreementActivity
import com.example.howtospell.ui.HistoryUi
import com.example.howtospell.ui.showSnack
import com.example.howtospell.ui.SystemBarUtils
import com.example.howtospell.wordbook.AppDb
import com.example.howtospell.wordbook.FavoriteRepository
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class MainActivity : Activity() {
    companion object {
        private const val TAG = "MainActivity"

        /**
         * Upper bound, in milliseconds, on how long playDing waits for the SoundPool sample to
         * finish loading before it clears the pending play and beeps through the ToneGenerator
         * instead.
         */
        private const val DING_LOAD_WAIT_MS = 120L
        /**
         * Fixed gap between requesting the ding and starting recognition. playDingThen does not
         * wait for playback to end, so a longer ding overlaps the start of listening.
         */
        private const val DING_START_LISTEN_DELAY_MS = 80L
        /**
         * Delay between scheduleDingWarmup and the posted warmupDingIfNeeded call on the main
         * handler.
         */
        private const val DING_WARMUP_DELAY_MS = 500L
        /**
         * Warmups requested closer together than this are skipped. For example, app-init at 10000
         * ms and a resume at 10400 ms gives 400 < 3000, so the resume warmup does not run.
         */
        private const val DING_WARMUP_MIN_INTERVAL_MS = 3000L

        // 用户协议与隐私政策 URL
        private const val USER_AGREEMENT_URL = "https://www.dictapp.example/agreement.html"
        /**
         * openAgreementPage matches a URL against these two constants by value to pick the page
         * title, so each constant maps to its own title only while the two values differ.
         */
        private const val PRIVACY_POLICY_URL = "https://www.dictapp.example/privacy.html"
        // ASR WebSocket
        private val ASR_WS_URL = ServerConfig.WS_ASR_URL
    }

    // =========================
    // UI 绑定
    // =========================
    internal lateinit var rootLayout: LinearLayout
    private lateinit var layoutHistory: LinearLayout
    private lateinit var scrollView: ScrollView
    private lateinit var btnLogin: ImageButton
    private lateinit var btnShare: ImageButton
    private lateinit var btnSpeak: Button
    private lateinit var btnSpeakForeign: Button
    private lateinit var btnSearch: Button
    private lateinit var btnVip: ImageButton
    private lateinit var btnCamera: ImageButton
    private lateinit var spinnerDict: Spinner
    private lateinit var tvTitle: TextView
    private lateinit var etSearch: EditText
    private lateinit var ivSpinnerArrow: ImageView
    private lateinit var llDictSelector: LinearLayout
    private lateinit var dictSelectorHelper: MainDictSelectorHelper
    private lateinit var actionHandler: MainActionHandler
    private lateinit var membershipHelper: MainMembershipHelper
    private lateinit var btnWordBook: ImageButton
    private lateinit var btnWordGame: ImageButton
    private lateinit var btnAudioWelcome: ImageButton
    private lateinit var btnAudioExplain: ImageButton
    private lateinit var tvWordBookLabel: TextView
    private lateinit var tvWordGameLabel: TextView
    internal lateinit var ttsManager: TtsManager
    internal lateinit var fontPack: MainFontPack
    private lateinit var dictRouter: MainDictRouter
    private lateinit var wordLookupCoordinator: MainWordLookupCoordinator
    /**
     * Main-looper handler. The delayed listening start, the ding load-wait check and the warmup
     * all run through it on the UI thread, and a button release removes the pending listening
     * start from it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Last-resort source for the ding. It stays null if construction threw, and
     * playDingFallbackTone then only logs that no tone started.
     */
    private var toneGenerator: ToneGenerator? = null

    // =========================
    // 语音：WebSocket + Coordinator
    // =========================
    private lateinit var speechManager: WsSpeechManager
    internal lateinit var historyUi: HistoryUi
    private lateinit var resultRenderer: MainResultRenderer
    private lateinit var searchCoordinator: MainSearchCoordinator
    private lateinit var lookupCoordinator: MainLookupCoordinator

    /**
     * Built lazily on first use, which is the WsSpeechManager construction in initSpeech.
     * searchCoordinator must already exist by then, so initHelpers has to run before initSpeech.
     * The query and lookup callbacks check the token and dictionary type handed in by the
     * coordinator and do nothing once a dictionary switch has made them stale.
     */
    private val speechCallbacks: WsSpeechManager.SpeechCallbacks by lazy {
        searchCoordinator.buildSpeechCallbacks(
            getCurrentDictType = { currentDictType },
            getCurrentInputSource = { currentInputSource },
            getCurrentDictSwitchToken = { currentDictSwitchToken() },
            isTokenStillValid = { token, dictType -> isTokenStillValid(token, dictType) },
            onProcessChineseQuery = { text, speechChar, dictType, token ->
                if (isTokenStillValid(token, dictType)) {
                    wordLookupCoordinator.processChineseQuery(text, speechChar, dictType, token)
                }
            },
            onDictLookup = { dictType, text, token ->
                if (isTokenStillValid(token, dictType)) dictService.lookup(dictType, text)
            },
            onError = { showError(it) }
        )
    }

    /**
     * Created by dictRouter in initDictService. Typed, spoken and OCR lookups in this class all go
     * through its lookup(dictType, text).
     */
    private lateinit var dictService: DictService
    private lateinit var shareHelper: MainShareHelper
    // =========================
    // SoundPool ding
    // =========================
    private lateinit var soundPool: SoundPool
    /**
     * SoundPool sample id returned by load. While it is 0, playDing treats SoundPool as
     * unavailable and goes straight to the tone fallback.
     */
    private var dingId = 0
    /**
     * Set by the SoundPool load callback, and true only for status 0, which means success. It is
     * volatile so that playDing sees the update from the callback.
     */
    @Volatile private var dingLoaded = false
    /**
     * Set when a ding is requested before the sample has loaded. Whichever runs first clears it
     * and plays: the successful load callback plays through SoundPool, and the DING_LOAD_WAIT_MS
     * check beeps. The one that runs second then finds it false, so the request is not played
     * twice. After a failed load the flag stays set until the check beeps.
     */
    @Volatile private var pendingDingPlay = false
    /**
     * Incremented for each ding request and for the replay after a late load. In this class the id
     * only tags log lines, so one press can be followed through the fallback chain.
     */
    private val dingRequestSeq = AtomicLong(0)
    // The delayed listening start of the last press; a release before it runs removes it.
    private var pendingListenStart: Runnable? = null
    /**
     * Elapsed-realtime of the last scheduled warmup. A value of 0 means none has been scheduled
     * yet, which lets the first call through.
     */
    private val dingWarmupAtMs = AtomicLong(0L) // 上次预热时间
    /**
     * The MediaPlayer of the latest ding. It is released when the next ding starts, cleared by its
     * own completion or error listener while it is still current, and released in onDestroy.
     */
    private var dingMediaPlayer: MediaPlayer? = null
    // =========================
    // 收藏数据库
    // =========================
    private val favDb by lazy { AppDb.getInstance(this) }

    /**
     * Created on first access, so the database instance and the repository are opened only when
     * favorites are first used.
     */
    internal val favoriteRepository by lazy {
        FavoriteRepository(this, favDb, ApiClient.wordBookApi)
    }
    // 使用协程
    internal val activityScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)


    // =========================
    // 词典切换 token
    // =========================
    private val dictSwitchToken = AtomicLong(1L)

    // =========================
    // 切换到远端
    // =========================
    private val useRemoteDictForEn = true

    // =========================
    // 每个词典独立 UI 状态
    // =========================
    private val historyViewsByType: MutableMap<DictionaryType, List<View>> = mutableMapOf()
    /**
     * Records whether each dictionary's saved history held a result card. The value is copied into
     * historyUi.hasAnyResult when that dictionary is shown again; a dictionary with no entry
     * counts as false.
     */
    private val historyHasAnyByType: MutableMap<DictionaryType, Boolean> = mutableMapOf()

    // 欢迎语
    private var welcomeAudioOn = true
    /**
     * Both audio flags are loaded from the "settings" preferences in initButtonsAndActions,
     * defaulting to true, and are changed only through the setter lambdas given to actionHandler.
     * welcomeAudioOn gates the welcome audio at start and on each real dictionary switch.
     */
    private var explainAudioOn = true
    // 拍照 OCR 请求码
    val REQ_CAMERA_OCR = 101

    /**
     * Records which input produced the current query. Press-to-talk sets it before listening
     * starts, typed and OCR searches reset it to TYPED, and the speech callbacks read it through a
     * getter lambda at the time they run.
     */
    @Volatile private var currentInputSource: InputSource = InputSource.TYPED
    /**
     * Starts as ZH but is overwritten by restoreLastDictType during init. This is the dictionary
     * that isTokenStillValid compares against.
     */
    @Volatile
    private var currentDictType: DictionaryType = DictionaryType.ZH

    // =========================
    // 供各 Coordinator / Router / Helper 调用
    // =========================
    internal fun currentSpeechLocaleOrNullForCoordinator(): String? = currentSpeechLocaleOrNull()

    /**
     * Renders through resultRenderer under whatever dictionary is current at the time of the call,
     * not necessarily the one that started the lookup.
     */
    internal fun addResultToHistoryForCoordinator(
        finalForeign: String,
        finalZh: String,
        audioQuery: String? = null,
        singleForeignAudio: String? = null,
        singleNativeAudio: String? = null
    ) {
        addResultToHistory(finalForeign, finalZh, audioQuery, singleForeignAudio, singleNativeAudio)
    }

    internal fun explainAudioOnForCoordinator(): Boolean = explainAudioOn

    /**
     * The router and coordinator bridges below only forward to private handlers. Those handlers
     * read the current dictionary and token at call time, and the per-language ones return without
     * doing anything when the current dictionary is not their language.
     */
    internal fun currentInputSourceForRouter(): InputSource = currentInputSource

    internal fun isAmbiguousJaZhHanziForRouter(text: String): Boolean = isAmbiguousJaZhHanzi(text)

    internal fun processChineseQueryForRouter(text: String, speechCharPinyin: String? = null) {
        processChineseQuery(text, speechCharPinyin)
    }

    internal fun handleChineseWordForRouter(zhWord: String) {
        handleChineseWord(zhWord)
    }

    internal fun handleEnglishWordForRouter(word: String) {
        handleEnglishWord(word)
    }

    internal fun handleJapaneseWordForRouter(word: String) {
        handleJapaneseWord(word)
    }

    internal fun handleChineseToJapaneseForRouter(zhWord: String) {
        handleChineseToJapanese(zhWord)
    }

    internal fun handleAmbiguousJaZhQueryForRouter(hanzi: String) {
        handleAmbiguousJaZhQuery(hanzi)
    }

    internal fun handleKoreanWordForRouter(word: String) {
        handleKoreanWord(word)
    }

    internal fun handleChineseToKoreanForRouter(zhWord: String) {
        handleChineseToKorean(zhWord)
    }

    internal fun handleRussianWordForRouter(word: String) {
        handleRussianWord(word)
    }

    internal fun handleChineseToRussianForRouter(zhWord: String) {
        handleChineseToRussian(zhWord)
    }

    internal fun handleFrenchWordForRouter(word: String) {
        handleFrenchWord(word)
    }

    internal fun handleChineseToFrenchForRouter(zhWord: String) {
        handleChineseToFrench(zhWord)
    }

    internal fun handleGermanWordForRouter(word: String) {
        handleGermanWord(word)
    }

    internal fun handleChineseToGermanForRouter(zhWord: String) {
        handleChineseToGerman(zhWord)
    }

    internal fun handleSpanishWordForRouter(word: String) {
        handleSpanishWord(word)
    }

    internal fun handleChineseToSpanishForRouter(zhWord: String) {
        handleChineseToSpanish(zhWord)
    }

    internal fun showErrorForCoordinator(message: String) {
        showError(message)
    }

    internal fun addZhDictResultCardForCoordinator(character: String, dictHtml: String) {
        addZhDictResultCard(character, dictHtml)
    }

    internal fun getCurrentDictTypeForSelector(): DictionaryType = currentDictType

    /**
     * Current dictionary switch token. It starts at 1 and only changeDictionary increments it, so
     * any callback holding an older value fails isTokenStillValid. For example, an EN search
     * captures token 3, the user switches to JA (token 4), and the EN result is dropped when it
     * arrives.
     */
    internal fun currentDictSwitchToken(): Long = dictSwitchToken.get()

    // 异步回调回来时，词典或切换 token 已变化则视为失效
    internal fun isTokenStillValid(expectedToken: Long, expectedDictType: DictionaryType): Boolean =
        !isFinishing && !isDestroyed && dictSwitchToken.get() == expectedToken &&
            currentDictType == expectedDictType

    /**
     * Null while etSearch is not attached to a window.
     */
    internal fun getSearchWindowToken(): IBinder? = etSearch.windowToken

    internal fun shareCurrentContent() {
        shareHelper.shareCurrent(currentDictType)
    }

    internal fun shareWordContent(
        webpageUrl: String,
        posterUrl: String,
        title: String,
        description: String,
        thumbImageUrl: String? = null
    ) {
        shareHelper.shareWordResult(webpageUrl, posterUrl, title, description, thumbImageUrl)
    }

    // 结果卡片喇叭：EN/ZH 优先 mp3，其他语种按 locale 合成
    internal fun playForeignAudio(
        dictType: DictionaryType,
        text: String,
        singleForeignAudio: String?,
        onDone: () -> Unit
    ) {
        // The EN/ZH path receives dictType.name as its type string together with the optional mp3
        // from the card. Every other dictionary is spoken by TTS in the locale that DictTypeUtils
        // gives for it. onDone is passed through on both paths.
        when (dictType) {
            DictionaryType.EN, DictionaryType.ZH ->
                ttsManager.speakEnglishPreferMp3ButAlwaysFallback(dictType.name, text, singleForeignAudio, onDone)
            else -> ttsManager.ttsSpeakByLocale(text, DictTypeUtils.getLocaleForType(dictType), onDone)
        }
    }

    // =========================
    // onCreate
    // =========================
    override fun onCreate(savedInstanceState: Bundle?) {
        // Views and insets are set up before the agreement check, so the layout exists behind the
        // dialog. Everything else waits in continueAppInit until the agreement is accepted, either
        // on an earlier launch or in the dialog.
        super.onCreate(savedInstanceState)
        // 先设置状态栏，再 setContentView（白色模式）
        SystemBarUtils.applyLightStatusBar(this)
        setContentView(R.layout.activity_main)
        bindViews()
        applyWindowInsets()
        if (AppPrefs.hasAcceptedAppAgreements(this)) {
            // 已同意过，跳过弹窗
            continueAppInit()
        }else {
            // 第一次启动：展示协议 + 隐私政策并让用户同意
            showFirstLaunchAgreementDialog()
        }
    }
    /**
     * The order of these steps matters. initSpeech needs searchCoordinator and ttsManager from
     * initHelpers, initDictService needs dictRouter, and initScreen works with the dictionary type
     * restored just before it and with dictService.
     */
    private fun continueAppInit() {
        initInfrastructure()
        initSearchInputUi()
        initHelpers()
        initSpeech()
        restoreLastDictType()
        initDictService()
        initScreen()
        // 预热 ding
        scheduleDingWarmup("app-init")
    }
    /**
     * The SoundPool load listener is registered before load is called, so the completion callback
     * is delivered to it.
     */
    private fun initInfrastructure() {
        AppPrefs.init(applicationContext)
        ApiClient.init(applicationContext)
        // 读取 SP 中登录状态
        val isLogin = AuthPrefs.isLoggedIn(this)
        Log.i(TAG, "isLoggedIn = $isLogin")
        // ===== SoundPool 初始化 =====
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // With max streams set to 1, a new ding may stop one that is still playing on SoundPool.
        soundPool = SoundPool.Builder().setMaxStreams(1).setAudioAttributes(audioAttributes).build()
        soundPool.setOnLoadCompleteListener { _, sampleId, status ->
            Log.i(TAG, "ding SoundPool onLoadComplete: sampleId=$sampleId, targetDingId=$dingId, status=$status")
            // Only the ding sample counts here. A non-zero status leaves dingLoaded false, so
            // later dings that reach the SoundPool step end in the tone fallback after the wait.
            if (sampleId == dingId) {
                dingLoaded = (status == 0)
                Log.i(TAG, "ding load complete: status=$status, loaded=$dingLoaded, pending=$pendingDingPlay")

                // 加载完成后，如有待播放请求，立即尝试一次
                if (dingLoaded && pendingDingPlay) {
                    pendingDingPlay = false
                    Log.i(TAG, "ding pending play triggered after SoundPool load complete")
                    // The replay takes a fresh request id, so in the logs it does not share an id
                    // with the press that queued it.
                    val pendingRequestId = dingRequestSeq.incrementAndGet()
                    playDingWithSoundPoolOrFallback(pendingRequestId, "pending-after-load")
                }
            }
        }
        // ===== ToneGenerator，用于 ding 兜底 =====
        toneGenerator = try {
            // If the constructor throws, the field stays null and the beep fallback is skipped.
            ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100)
        } catch (e: Exception) {
            Log.e(TAG, "ToneGenerator init failed", e)
            null
        }
        // The load completes asynchronously. Until the callback reports success, dingLoaded stays
        // false and playDing queues a pending play instead of calling SoundPool.
        dingId = soundPool.load(this, R.raw.ding, 1)
        Log.i(TAG, "ding init complete: dingId=$dingId, toneReady=${toneGenerator != null}")
    }
    /**
     * Only resolves the view fields from activity_main. Listeners are attached later by
     * initSearchInputUi and the helpers.
     */
    private fun bindViews() {
        rootLayout = findViewById(R.id.rootLayout)
        layoutHistory = findViewById(R.id.layoutHistory)
        scrollView = findViewById(R.id.scrollView)

        btnLogin = findViewById(R.id.btnLogin)
        btnShare = findViewById(R.id.btnShare)
        btnSpeak = findViewById(R.id.btnSpeak)
        btnSpeakForeign = findViewById(R.id.btnSpeakForeign)
        btnSearch = findViewById(R.id.btnSearch)
        btnVip = findViewById(R.id.btnVip)
        btnCamera = findViewById(R.id.btnCamera)

        spinnerDict = findViewById(R.id.spinnerDict)
        ivSpinnerArrow = findViewById(R.id.ivSpinnerArrow)
        llDictSelector = findViewById(R.id.llDictSelector)
        tvTitle = findViewById(R.id.tvTitle)

        etSearch = findViewById(R.id.etSearch)
        btnAudioWelcome = findViewById(R.id.btnAudioWelcome)
        btnAudioExplain = findViewById(R.id.btnAudioExplain)

        btnWordBook = findViewById(R.id.btnWordBook)
        btnWordGame = findViewById(R.id.btnWordGame)
        tvWordBookLabel = findViewById(R.id.tvWordBookLabel)
        tvWordGameLabel = findViewById(R.id.tvWordGameLabel)
    }
    /**
     * The cursor stays hidden until the first ACTION_DOWN on the field. The listener returns false
     * so the EditText still handles the touch itself. executeSearch hides the cursor again after
     * each search.
     */
    private fun initSearchInputUi() {
        // 初次显示：点击输入框才显示光标
        etSearch.isCursorVisible = false
        etSearch.setOnTouchListener { _, event ->
            if (event.action == android.view.MotionEvent.ACTION_DOWN) {
                etSearch.isCursorVisible = true
                etSearch.requestFocus()
            }
            false
        }
    }
    /**
     * Helpers receive the activity plus the views they manage. ttsManager, historyUi and
     * searchCoordinator must exist before initSpeech and initScreen run.
     */
    private fun initHelpers() {
        fontPack = MainFontPack.load(this)

        ttsManager = TtsManager(this)
        historyUi = HistoryUi(this, layoutHistory, scrollView)
        resultRenderer = MainResultRenderer(
            activity = this,
            layoutHistory = layoutHistory,
            scrollView = scrollView
        )
        membershipHelper = MainMembershipHelper(
            activity = this,
            btnLogin = btnLogin,
            btnCamera = btnCamera,
            btnWordBook = btnWordBook,
            btnWordGame = btnWordGame,
            btnAudioWelcome = btnAudioWelcome,
            btnAudioExplain = btnAudioExplain,
            spinnerDict = spinnerDict
        )
        actionHandler = MainActionHandler(
            activity = this,
            btnLogin = btnLogin,
            btnShare = btnShare,
            btnSpeak = btnSpeak,
            btnSpeakForeign = btnSpeakForeign,
            btnSearch = btnSearch,
            btnVip = btnVip,
            btnCamera = btnCamera,
            btnWordBook = btnWordBook,
            btnWordGame = btnWordGame,
            btnAudioWelcome = btnAudioWelcome,
            btnAudioExplain = btnAudioExplain,
            etSearch = etSearch
        )
        dictSelectorHelper = MainDictSelectorHelper(
                activity = this,
                spinnerDict = spinnerDict,
                ivSpinnerArrow = ivSpinnerArrow,
                llDictSelector = llDictSelector,
                tvTitle = tvTitle,
                etSearch= etSearch,
                btnSpeak = btnSpeak,
                btnSpeakForeign = btnSpeakForeign,
                btnWordBook = btnWordBook,
                btnWordGame = btnWordGame,
                tvWordBookLabel = tvWordBookLabel,
                tvWordGameLabel = tvWordGameLabel
        )
        // The coordinators and the router take only the activity and reach back through its
        // internal bridge methods.
        searchCoordinator = MainSearchCoordinator(this)
        lookupCoordinator = MainLookupCoordinator(this)
        dictRouter = MainDictRouter(this)
        wordLookupCoordinator = MainWordLookupCoordinator(this)
        shareHelper = MainShareHelper(this, etSearch)

    }
    private fun initSpeech() {
        // ===========================
        // 语音：WebSocket 初始化
        // ===========================
        speechManager = WsSpeechManager(
            this,
            ASR_WS_URL,
            speechCallbacks,
            8000L
        )
        // Lets the TTS side ask whether ASR recognition is currently running.
        ttsManager.setRecognitionChecker {
            speechManager.isRecognizing
        }

        // 打开界面后就预连接：ASR + TTS 各自独立连接
        speechManager.preconnect()
        ttsManager.preconnect()
        ttsManager.startKeepAlive(5L)
    }
    // 恢复上次退出前的词典
    private fun restoreLastDictType() {
        // A missing or blank value gives ZH. An unknown name makes valueOf throw
        // IllegalArgumentException, which the catch also turns into ZH. A stored "EN" restores EN.
        val lastName = getSharedPreferences("settings", MODE_PRIVATE).getString("last_dict_type", null)
        currentDictType = try {
            if (!lastName.isNullOrBlank()) {
                DictionaryType.valueOf(lastName)
            } else {
                DictionaryType.ZH
            }
        } catch (e: Exception) {
            DictionaryType.ZH
        }
    }
    /**
     * useRemoteDictForEn is fixed to true in this class, so the router is asked for the remote
     * English setup.
     */
    private fun initDictService() {
        dictService = dictRouter.createDictService(
            useRemoteDictForEn = useRemoteDictForEn
        )
    }
    /**
     * The spinner and the buttons are bound before the UI refresh. restoreHistoryFor finds no
     * saved entry on a fresh activity, so the list starts empty.
     */
    private fun initScreen() {
        initSpinnerAndSelector()
        initButtonsAndActions()
        updateUiForDictType(currentDictType)
        restoreHistoryFor(currentDictType)
        applyMembershipUi()
        refreshLoginButton()
    }
    /**
     * Only the top system-window inset is applied, as top padding. The other padding values are
     * kept, and the insets are returned unconsumed.
     */
    private fun applyWindowInsets() {
        rootLayout.setOnApplyWindowInsetsListener { v, insets ->
            v.setPadding(
                v.paddingLeft,
                insets.systemWindowInsetTop,
                v.paddingRight,
                v.paddingBottom
            )
            insets
        }
    }
    /**
     * The session-expired tip is checked even before init finishes. The rest returns early while
     * the agreement is still pending, because ttsManager and speechManager do not exist yet. Each
     * preconnect is in its own try, so a failure in one does not stop the other or the UI refresh
     * that follows.
     */
    override fun onResume() {
        super.onResume()
        consumeSessionExpiredTipIfNeeded()
        if (!::ttsManager.isInitialized || !::speechManager.isInitialized) return
        // 保持 ASR + TTS 预连接
        try {
            speechManager.preconnect()
        } catch (e: Exception) {
        }
        try {
            ttsManager.preconnect()
        } catch (e: Exception) {
        }
        ttsManager.startKeepAlive()
        applyMembershipUi()
        refreshLoginButton()
        syncLocalWordbookToCloudIfNeeded()
        scheduleDingWarmup("activity-resume")
    }
    /**
     * Returns early before init has run. Otherwise the current dictionary is written to "settings"
     * for restoreLastDictType, and the TTS keep-alive stops until onResume starts it again.
     */
    override fun onPause() {
        super.onPause()
        // 界面不可见时保存当前词典并停止保活
        if (!::ttsManager.isInitialized) return
        getSharedPreferences("settings", MODE_PRIVATE)
            .edit()
            .putString("last_dict_type", currentDictType.name)
            .apply()
        ttsManager.stopKeepAlive()
    }
    /**
     * Coroutines are cancelled first, so pending work in activityScope stops before the speech,
     * TTS and sound resources are released. Each release has its own try, and the isInitialized
     * checks cover the case where the agreement was declined and init never ran.
     */
    override fun onDestroy() {
        activityScope.cancel()           // 取消 Activity 生命周期范围内的协程
        super.onDestroy()
        if (::speechManager.isInitialized) {
            try {
                speechManager.release()
            } catch (e: Exception) {
            }
        }
        if (::ttsManager.isInitialized) {
            try {
                ttsManager.close()
            } catch (e: Exception) {
            }
        }
        if (::soundPool.isInitialized) {
            try {
                soundPool.release()
            } catch (e: Exception) {
            }
        }
        try {
            dingMediaPlayer?.release()
        } catch (e: Exception) {
        }
        dingMediaPlayer = null
        try {
            toneGenerator?.release()
        } catch (e: Exception) {
        }
        toneGenerator = null
    }
    // =========================
    // 词典选择
    // =========================
    private fun initSpinnerAndSelector() {
        // onBlocked shows the membership dialog for the level the helper reports. onDictChanged
        // routes each selection into changeDictionary.
        dictSelectorHelper.init(
            currentDictType = currentDictType,
            onBlocked = { level ->
                showDictAuthDialog(level)
            },
            onDictChanged = { type ->
                changeDictionary(type)
            }
        )
    }
    // =========================
    // 核心：切换词典
    // =========================
    private fun changeDictionary(newType: DictionaryType) {
        // Reselecting the current dictionary only refreshes the UI and the selector. The token,
        // history, audio and saved preference are left untouched.
        if (newType == currentDictType) {
            updateUiForDictType(newType)
            dictSelectorHelper.syncSelection(newType)
            return
        }
        // token 递增：旧词典的异步回调都会被丢弃
        dictSwitchToken.incrementAndGet()

        // 切换前：停止录音 + 保活 + 播放
        try {
            speechManager.stopListening()
        } catch (e: Exception) {
        }
        // Audio of the old dictionary stops here. Keep-alive restarts only after the new history
        // is shown.
        ttsManager.stopKeepAlive()
        ttsManager.stopAllAudio()

        // 清掉旧词典的临时提示
        historyUi.clearAllTransientUiNow()

        // 保存旧词典历史
        saveHistoryFor(currentDictType)

        // 切换类型
        currentDictType = newType

        // The old views are already saved under the previous type. Swapping the save and the
        // assignment above would file them under the new dictionary.
        updateUiForDictType(currentDictType)
        dictSelectorHelper.syncSelection(currentDictType)

        // 展示新词典历史
        restoreHistoryFor(currentDictType)
        ttsManager.startKeepAlive()
        if (welcomeAudioOn) {
            // Welcome audio plays only on an actual switch, never on a reselect.
            ttsManager.playWelcomeAudioForDict(currentDictType)
        }
        // The choice is written at once as well as in onPause, so it is stored even if onPause
        // never runs.
        getSharedPreferences("settings", MODE_PRIVATE)
            .edit()
            .putString("last_dict_type", currentDictType.name)
            .apply()
    }
    private fun updateUiForDictType(type: DictionaryType) {
        dictSelectorHelper.updateUiForDictType(type)
    }
    // =========================
    // 按钮 + 搜索
    // =========================
    private fun initButtonsAndActions() {
        // Both flags default to true when never saved, and the icons reflect them before the
        // actions are bound. The welcome audio plays here once for the starting dictionary.
        val sp = getSharedPreferences("settings", MODE_PRIVATE)
        welcomeAudioOn = sp.getBoolean("welcome_audio_on", true)
        explainAudioOn = sp.getBoolean("explain_audio_on", true)
        btnAudioWelcome.setImageResource(
            if (welcomeAudioOn) R.drawable.greeting_volume_on
            else R.drawable.greeting_volume_off
        )
        btnAudioExplain.setImageResource(
            if (explainAudioOn) R.drawable.greeting_explain_on
            else R.drawable.greeting_explain_off
        )
        if (welcomeAudioOn) {
            ttsManager.playWelcomeAudioForDict(currentDictType)
        }
        // The getters and setters are lambdas over this activity's fields, so the handler reads
        // current values and its toggles change the fields here.
        actionHandler.bindActions(
            getCurrentDictType = { currentDictType },
            getExplainAudioOn = { explainAudioOn },
            setExplainAudioOn = { newValue ->
                explainAudioOn = newValue
            },
            getWelcomeAudioOn = { welcomeAudioOn },
            setWelcomeAudioOn = { newValue ->
                welcomeAudioOn = newValue
            },
            onExecuteSearch = { executeSearch() },
            ensureMicPermission = { ensureMicPermission() },

            onSpeakZhDown = {
                val before = currentInputSource
                Log.i(
                    TAG,
                    "press-to-talk down: type=zh, dict=$currentDictType, inputBefore=$before"
                )

                currentInputSource = InputSource.SPEECH_ZH

                // 按下立即停播放、停保活
                ttsManager.stopAllAudio()
                ttsManager.stopKeepAlive()
                try {
                    // A preconnect failure is logged and ignored, so the ding and the listening
                    // still start.
                    speechManager.preconnect()
                } catch (e: Exception) {
                    Log.w(TAG, "speech preconnect failed on zh down", e)
                }
                try {
                    ttsManager.preconnect()
                } catch (e: Exception) {
                    Log.w(TAG, "tts preconnect failed on zh down", e)
                }
                playDingThen("zh-CN") {
                    // Runs DING_START_LISTEN_DELAY_MS after the press unless the button was
                    // released first. currentDictType is read at that moment, not at the press.
                    Log.i(TAG, "startListening invoke: locale=zh-CN")
                    speechManager.startListening(language = "zh-CN", dictType = currentDictType.name)
                }
            },
            onSpeakZhUp = {
                Log.i(TAG, "press-to-talk up: type=zh")
                pendingListenStart?.let { mainHandler.removeCallbacks(it) }
                speechManager.stopListening()
            },
            onSpeakForeignDown = {
                val locale = DictTypeUtils.getLocaleForType(currentDictType)
                val before = currentInputSource
                Log.i(
                    TAG,
                    "press-to-talk down: type=foreign, dict=$currentDictType, locale=$locale, inputBefore=$before"
                )

                currentInputSource = InputSource.SPEECH_FOREIGN

                // 按下立即停播放、停保活
                ttsManager.stopAllAudio()
                ttsManager.stopKeepAlive()
                try {
                    speechManager.preconnect()
                } catch (e: Exception) {
                    Log.w(TAG, "speech preconnect failed on foreign down", e)
                }
                try {
                    ttsManager.preconnect()
                } catch (e: Exception) {
                    Log.w(TAG, "tts preconnect failed on foreign down", e)
                }
                playDingThen(locale) {
                    // The locale comes from the dictionary at press time, while the dictType
                    // argument is read again when listening starts.
                    Log.i(TAG, "startListening invoke: locale=$locale")
                    speechManager.startListening(language = locale, dictType = currentDictType.name)
                }
            },
            onSpeakForeignUp = {
                Log.i(TAG, "press-to-talk up: type=foreign")
                pendingListenStart?.let { mainHandler.removeCallbacks(it) }
                speechManager.stopListening()
            }
        )
    }
    // =========================
    // 搜索
    // =========================
    private fun currentSpeechLocaleOrNull(): String? =
        searchCoordinator.currentSpeechLocaleOrNull(
            currentInputSource = currentInputSource,
            currentDictType = currentDictType
        )
    /**
     * dictType and token are captured before the coordinator runs. If the dictionary changes
     * before its callbacks run, the querying label and the lookup are both skipped, while the
     * field is still cleared and the cursor hidden.
     */
    private fun executeSearch() {
        // 锁定发起搜索时的词典与切换 token
        val dictType = currentDictType
        val token = currentDictSwitchToken()
        searchCoordinator.executeSearch(
            queryText = etSearch.text.toString(),
            beforeLookup = {
                // 手动搜索，归位为打字模式
                currentInputSource = InputSource.TYPED
                searchCoordinator.hideKeyboard()
                etSearch.setText("")
                etSearch.clearFocus()
                etSearch.isCursorVisible = false // 查询后再次隐藏光标
                if (isTokenStillValid(token, dictType)) {
                    historyUi.ensureQueryingLabel(dictType)
                }
            },
            onLookup = { q ->
                if (isTokenStillValid(token, dictType)) {
                    dictService.lookup(dictType, q)
                }
            }
        )
    }
    private fun isAmbiguousJaZhHanzi(text: String): Boolean =
        searchCoordinator.isAmbiguousJaZhHanzi(text)
    private fun ensureMicPermission(): Boolean =
        searchCoordinator.ensureMicPermission()
    private fun currentTranslatorEngineParam(): String? {
        return wordLookupCoordinator.currentTranslatorEngineParam()
    }
    /**
     * Unlike executeSearch, the expected dictionary and token are read at call time, so they
     * describe the state when the router calls in.
     */
    private fun processChineseQuery(
        text: String,
        speechCharPinyin: String? = null
    ) {
        wordLookupCoordinator.processChineseQuery(
            text = text,
            speechCharPinyin = speechCharPinyin,
            expectedDictType = currentDictType,
            expectedToken = currentDictSwitchToken()
        )
    }
    private fun handleChineseWord(zhWord: String) {
        wordLookupCoordinator.handleChineseWord(
            zhWord = zhWord,
            expectedDictType = currentDictType,
            expectedToken = currentDictSwitchToken()
        )
    }
    private fun handleEnglishWord(word: String) {
        wordLookupCoordinator.handleEnglishWord(
            word = word,
            expectedDictType = currentDictType,
            expectedToken = currentDictSwitchToken()
        )
    }
    /**
     * Returns the coordinator's resolved Chinese text and a flag, or null. toggleForeignFavorite
     * uses only the text and falls back to the card's text when the result is null.
     */
    private fun resolveZhForFavoriteGeneric(
        token: String,
        zhFromCard: String
    ): Pair<String, Boolean>? {
        return wordLookupCoordinator.resolveZhForFavoriteGeneric(
            currentDictType = currentDictType,
            token = token,
            zhFromCard = zhFromCard
        )
    }
    private fun addResultToHistory(
        finalForeign: String,
        finalZh: String,
        audioQuery: String? = null,
        singleForeignAudio: String? = null,
        singleNativeAudio: String? = null
    ) {
        resultRenderer.addForeignResult(
            currentDictType,
            finalForeign,
            finalZh,
            audioQuery,
            singleForeignAudio,
            singleNativeAudio
        )
    }
    /**
     * The favorite key is built from the current dictionary and the token, and the Chinese text is
     * resolved before saving. A blank text throws IllegalStateException instead of saving an empty
     * entry. The returned Boolean is whatever the repository's toggle returns.
     */
    internal suspend fun toggleForeignFavorite(
        dictType: String,
        token: String,
        finalZh: String,
        currentlyExists: Boolean
    ): Boolean {
        val favoriteKey = MainTextUtils.favoriteKeyFor(currentDictType, token)
        val zh = resolveZhForFavoriteGeneric(token, finalZh)?.first ?: finalZh
        if (zh.isBlank()) {
            throw IllegalStateException("加入失败，释义为空")
        }
        return favoriteRepository.toggleFavorite(dictType, favoriteKey, token, zh, currentlyExists)
    }
    /**
     * The stored label joins the character and its reading; character 好 with rawPy hǎo becomes "好
     * (hǎo)". The groups are extracted from dictHtml for that reading, and the type is fixed to
     * "ZH".
     */
    internal suspend fun toggleZhFavorite(
        starKey: String,
        character: String,
        rawPy: String,
        dictHtml: String,
        currentlyExists: Boolean
    ): Boolean {
        val groups = MainTextUtils.extractZhGroupsForReading(dictHtml, character, rawPy)
        return favoriteRepository.toggleFavorite("ZH", starKey, "$character ($rawPy)", groups, currentlyExists)
    }
    private fun addZhDictResultCard(character: String, dictHtml: String) {
        resultRenderer.addZhDictResult(character, dictHtml)
    }
    /**
     * Keeps references to the current child views, not copies, so restoreHistoryFor puts the same
     * View objects back.
     */
    private fun saveHistoryFor(type: DictionaryType) {
        // 兜底：临时提示不会带进历史
        historyUi.clearAllTransientUiNow()
        val snap = mutableListOf<View>()
        for (i in 0 until layoutHistory.childCount) snap.add(layoutHistory.getChildAt(i))
        historyViewsByType[type] = snap

        // 只要历史里有一条结果卡片，就标记“有结果”
        historyHasAnyByType[type] = snap.any { it.tag == "result_card" }
    }
    /**
     * Each saved view is first detached from any parent, because addView throws when a view
     * already has one. A dictionary never saved starts empty with hasAnyResult false. The scroll
     * to the bottom is posted so that it runs after the re-added views are laid out.
     */
    private fun restoreHistoryFor(type: DictionaryType) {
        layoutHistory.removeAllViews()
        val snap = historyViewsByType[type]
        if (snap != null) {
            for (v in snap) {
                (v.parent as? ViewGroup)?.removeView(v)
                layoutHistory.addView(v)
            }
            historyUi.hasAnyResult = historyHasAnyByType[type] == true
        } else {
            historyUi.hasAnyResult = false
        }
        historyUi.clearAllTransientUiNow()
        scrollView.post { scrollView.fullScroll(ScrollView.FOCUS_DOWN) }
    }
    // =========================
    // 各语种查询：仅在当前词典匹配时处理
    // =========================
    private fun handleJapaneseWord(word: String) {
        // The guard uses the dictionary at call time. The coordinator still receives JA and the
        // current token so that it can check its own callbacks later.
        if (currentDictType != DictionaryType.JA) return
        lookupCoordinator.handleJapaneseWord(
            word = word,
            expectedDictType = DictionaryType.JA,
            expectedToken = currentDictSwitchToken()
        )

    }
    private fun handleChineseToJapanese(zhWord: String) {
        if (currentDictType != DictionaryType.JA) return
        lookupCoordinator.handleChineseToJapanese(
            zhWord = zhWord,
            expectedDictType = DictionaryType.JA,
            expectedToken = currentDictSwitchToken()
        )
    }
    private fun handleAmbiguousJaZhQuery(hanzi: String) {
        if (currentDictType != DictionaryType.JA) return
        wordLookupCoordinator.handleAmbiguousJaZhQuery(
            hanzi = hanzi,
            expectedDictType = DictionaryType.JA,
            expectedToken = currentDictSwitchToken()
        )
    }
    private fun handleKoreanWord(word: String) {
        if (currentDictType != DictionaryType.KO) return
        lookupCoordinator.handleKoreanWord(
            word = word,
            expectedDictType = DictionaryType.KO,
            expectedToken = currentDictSwitchToken()
        )
    }
    private fun handleChineseToKorean(zhWord: String) {
        if (currentDictType != DictionaryType.KO) return
        lookupCoordinator.handleChineseToKorean(
            zhWord = zhWord,
            expectedDictType = DictionaryType.KO,
            expectedToken = currentDictSwitchToken()
        )
    }
    private fun handleRussianWord(word: String) {
        if (currentDictType != DictionaryType.RU) return
        lookupCoordinator.handleRussianWord(
            word = word,
            expectedDictType = DictionaryType.RU,
            expectedToken = currentDictSwitchToken()
        )
    }
    private fun handleChineseToRussian(zhWord: String) {
        if (currentDictType != DictionaryType.RU) return
        lookupCoordinator.handleChineseToRussian(
            zhWord = zhWord,
            expectedDictType = DictionaryType.RU,
            expectedToken = currentDictSwitchToken()
        )
    }
    private fun handleFrenchWord(word: String) {
        if (currentDictType != DictionaryType.FR) return
        lookupCoordinator.handleFrenchWord(
            word = word,
            expectedDictType = DictionaryType.FR,
            expectedToken = currentDictSwitchToken()
        )
    }
    private fun handleChineseToFrench(zhWord: String) {
        if (currentDictType != DictionaryType.FR) return
        lookupCoordinator.handleChineseToFrench(
            zhWord = zhWord,
            expectedDictType = DictionaryType.FR,
            expectedToken = currentDictSwitchToken()
        )
    }
    private fun handleGermanWord(word: String) {
        if (currentDictType != DictionaryType.DE) return
        lookupCoordinator.handleGermanWord(
            word = word,
            expectedDictType = DictionaryType.DE,
            expectedToken = currentDictSwitchToken()
        )
    }
    private fun handleChineseToGerman(zhWord: String) {
        if (currentDictType != DictionaryType.DE) return
        lookupCoordinator.handleChineseToGerman(
            zhWord = zhWord,
            expectedDictType = DictionaryType.DE,
            expectedToken = currentDictSwitchToken()
        )
    }
    private fun handleSpanishWord(word: String) {
        if (currentDictType != DictionaryType.ES) return
        lookupCoordinator.handleSpanishWord(
            word = word,
            expectedDictType = DictionaryType.ES,
            expectedToken = currentDictSwitchToken()
        )
    }
    private fun handleChineseToSpanish(zhWord: String) {
        if (currentDictType != DictionaryType.ES) return
        lookupCoordinator.handleChineseToSpanish(
            zhWord = zhWord,
            expectedDictType = DictionaryType.ES,
            expectedToken = currentDictSwitchToken()
        )
    }
    /**
     * 预热：
     * - 不触发真实收音
     * - 只提前创建并释放一次 MediaPlayer
     */
    private fun scheduleDingWarmup(reason: String) {
        // elapsedRealtime keeps the throttle independent of wall-clock changes. The timestamp is
        // set when the warmup is scheduled, not when it runs, so a cancelled run still counts
        // toward the interval.
        val now = SystemClock.elapsedRealtime()
        val last = dingWarmupAtMs.get()
        if (last > 0 && now - last < DING_WARMUP_MIN_INTERVAL_MS) {
            Log.i(TAG, "ding warmup skipped: reason=$reason, elapsedMs=${now - last}")
            return
        }
        dingWarmupAtMs.set(now)

        Log.i(TAG, "ding warmup scheduled: reason=$reason, delayMs=$DING_WARMUP_DELAY_MS")
        mainHandler.postDelayed({
            warmupDingIfNeeded(reason)
        }, DING_WARMUP_DELAY_MS)
    }
    /**
     * Does nothing if the activity is finishing or destroyed when the delayed post runs. A null
     * from create or any exception is logged and ignored, and the sound is never played.
     */
    private fun warmupDingIfNeeded(reason: String) {
        if (isFinishing || isDestroyed) {
            Log.i(TAG, "ding warmup canceled: reason=$reason, finishing=$isFinishing, destroyed=$isDestroyed")
            return
        }

        try {
            Log.i(TAG, "ding warmup start: reason=$reason, dingLoaded=$dingLoaded, dingId=$dingId")
            val mp = MediaPlayer.create(this, R.raw.ding)
            if (mp == null) {
                Log.w(TAG, "ding warmup MediaPlayer.create returned null: reason=$reason")
                return
            }

            Log.i(TAG, "ding warmup MediaPlayer created: reason=$reason, duration=${mp.duration}")
            try {
                mp.release()
            } catch (e: Exception) {
            }
            Log.i(TAG, "ding warmup MediaPlayer released: reason=$reason")
        } catch (e: Exception) {
            Log.e(TAG, "ding warmup failed: reason=$reason", e)
        }
    }
    // 播放 ding，稍后再开始收音
    private fun playDingThen(locale: String, onAfterDing: () -> Unit) {
        // Listening starts a fixed DING_START_LISTEN_DELAY_MS (80 ms) after the ding is requested.
        // It does not wait for playback to finish or for the pending SoundPool path to resolve.
        // The start is skipped if the activity is finishing or destroyed by then, or the button was released.
        val requestId = dingRequestSeq.incrementAndGet()
        // pendingListenStart holds only the runnable of the latest press, so a release removes
        // just that one. The ding itself is not cancelled by a release.
        Log.i(TAG, "ding request start: requestId=$requestId, locale=$locale, dingLoaded=$dingLoaded, dingId=$dingId")
        playDing(requestId, locale)
        pendingListenStart = Runnable {
            Log.i(
                TAG,
                "ding request delayed startListening checkpoint: requestId=$requestId, locale=$locale, finishing=$isFinishing, destroyed=$isDestroyed"
            )
            if (!isFinishing && !isDestroyed) {
                onAfterDing()
            }
        }
        // Posted on mainHandler so that removeCallbacks in the release handlers can cancel it.
        mainHandler.postDelayed(pendingListenStart!!, DING_START_LISTEN_DELAY_MS)
    }
    // 依次尝试：MediaPlayer → SoundPool → ToneGenerator 兜底
    private fun playDing(requestId: Long, locale: String) {
        // MediaPlayer is tried first, and SoundPool is reached only if no player was created or
        // creation threw. For example, with an unloaded sample a pending play is queued and a 120
        // ms check is posted. A successful load in that time plays through SoundPool; otherwise
        // the check beeps.
        Log.i(TAG, "ding play entry: requestId=$requestId, locale=$locale")
        if (playDingWithMediaPlayer(requestId, locale)) {
            Log.i(TAG, "ding play success via MediaPlayer: requestId=$requestId")
            return
        }

        if (!::soundPool.isInitialized || dingId == 0) {
            Log.w(
                TAG,
                "ding SoundPool unavailable, fallback tone: requestId=$requestId, soundPoolInit=${::soundPool.isInitialized}, dingId=$dingId"
            )
            playDingFallbackTone(requestId, locale)
            return
        }
        if (!dingLoaded) {
            pendingDingPlay = true
            Log.w(TAG, "ding not loaded yet, queue pending play and prepare fallback: requestId=$requestId, waitMs=$DING_LOAD_WAIT_MS")
            // 短暂等待加载完成；仍未就绪，直接走 tone 兜底
            mainHandler.postDelayed({
                Log.i(TAG, "ding pending fallback checkpoint: requestId=$requestId, pending=$pendingDingPlay, loaded=$dingLoaded")
                if (pendingDingPlay && !dingLoaded) {
                    pendingDingPlay = false
                    playDingFallbackTone(requestId, locale)
                }
            }, DING_LOAD_WAIT_MS)
            return
        }

        playDingWithSoundPoolOrFallback(requestId, locale)
    }
    /**
     * Returns true once a player was created and start was called, without waiting for the sound.
     * The previous player is released first. Each new player releases itself on completion or
     * error and clears the field only while it is still current, so an older callback does not
     * clear a newer player. Returning true from the error listener marks the error handled, so no
     * completion callback follows.
     */
    private fun playDingWithMediaPlayer(requestId: Long, locale: String): Boolean {
        return try {
            Log.i(TAG, "ding MediaPlayer attempt: requestId=$requestId, locale=$locale")
            dingMediaPlayer?.release()
            val mp = MediaPlayer.create(this, R.raw.ding)
            if (mp != null) {
                Log.i(TAG, "ding MediaPlayer created: requestId=$requestId, duration=${mp.duration}, isPlaying=${mp.isPlaying}")
                mp.setOnCompletionListener {
                    Log.i(TAG, "ding MediaPlayer completion: requestId=$requestId")
                    try {
                        it.release()
                    } catch (e: Exception) {
                    }
                    if (dingMediaPlayer === it) {
                        dingMediaPlayer = null
                    }
                }
                mp.setOnErrorListener { player, what, extra ->
                    Log.w(TAG, "ding MediaPlayer error: requestId=$requestId, what=$what, extra=$extra")
                    try {
                        player.release()
                    } catch (e: Exception) {
                    }
                    if (dingMediaPlayer === player) {
                        dingMediaPlayer = null
                    }
                    true
                }
                mp.start()
                Log.i(TAG, "ding MediaPlayer start called: requestId=$requestId, isPlaying=${mp.isPlaying}")
            }
            // Assigned even when create returned null, which drops the reference to the player
            // released above.
            dingMediaPlayer = mp
            if (mp != null) true else {
                Log.w(TAG, "ding MediaPlayer.create returned null: requestId=$requestId")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "ding MediaPlayer play failed: requestId=$requestId", e)
            false
        }
    }
    /**
     * SoundPool.play returns 0 on failure. An exception is mapped to 0 as well, and both cases end
     * in the tone fallback. The call uses full volume on both channels, priority 1, no loop and
     * normal rate.
     */
    private fun playDingWithSoundPoolOrFallback(requestId: Long, locale: String) {
        Log.i(TAG, "ding SoundPool attempt: requestId=$requestId, locale=$locale, dingId=$dingId, loaded=$dingLoaded")
        val streamId = try {
            soundPool.play(dingId, 1f, 1f, 1, 0, 1f)
        } catch (e: Exception) {
            Log.e(TAG, "ding SoundPool play failed: requestId=$requestId", e)
            0
        }
        Log.i(TAG, "ding SoundPool play result: requestId=$requestId, streamId=$streamId")
        if (streamId == 0) {
            Log.w(TAG, "ding play returned 0, fallback to tone: requestId=$requestId")
            playDingFallbackTone(requestId, locale)
        }
    }
    /**
     * The beep lasts 120 ms, and the == true check turns a null generator into false. Any failure
     * is only logged, so listening still starts on schedule. locale is used only in the logs.
     */
    private fun playDingFallbackTone(requestId: Long, locale: String) {
        try {
            Log.i(TAG, "ding ToneGenerator attempt: requestId=$requestId, locale=$locale, toneReady=${toneGenerator != null}")
            val beep = toneGenerator?.startTone(ToneGenerator.TONE_PROP_BEEP, 120) == true
            Log.i(TAG, "ding ToneGenerator result: requestId=$requestId, started=$beep")
            if (!beep) {
                Log.w(TAG, "fallback tone did not start: requestId=$requestId")
            }
        } catch (e: Exception) {
            Log.e(TAG, "fallback tone failed: requestId=$requestId", e)
        }
    }

    // =========================
    // shared utils
    // =========================
    internal fun dp2px(value: Int): Int =
        (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Errors are shown as a snackbar on the root layout.
     */
    private fun showError(message: String) {
        showSnack(rootLayout, message)
    }

    // =========================
    // 权限回调
    // =========================
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only the microphone request is handled. An empty grantResults, as after a cancelled
        // request, counts as denied and shows the snackbar; a grant returns quietly.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == MainSearchCoordinator.REQ_MIC) {
            val granted = (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            if (granted) return
            showSnack(rootLayout, "未授予录音权限，无法进行语音识别")
        }
    }
    // =========================
    // OCR 结果 -> 执行查询
    // =========================
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Only a RESULT_OK for the OCR request code is handled, and the selected text may be null
        // when passed to the coordinator. dictType and token are captured here. onLookup validates
        // against the type the coordinator passes, so the lookup runs only if that type is still
        // the current dictionary and no switch has happened.
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQ_CAMERA_OCR && resultCode == Activity.RESULT_OK) {
            // 锁定当前词典与切换 token
            val dictType = currentDictType
            val token = currentDictSwitchToken()
            val ocrText = data?.getStringExtra("ocr_selected_text")
            searchCoordinator.handleOcrResult(
                selectedText = ocrText,
                currentDictType = dictType,
                beforeLookup = {
                    currentInputSource = InputSource.TYPED
                    if (!isTokenStillValid(token, dictType)) return@handleOcrResult
                    historyUi.ensureQueryingLabel(dictType)
                },
                onLookup = { type, text ->
                    if (isTokenStillValid(token, type)) {
                        dictService.lookup(type, text)
                    }
                }
            )
        }
    }
    // =========================
    // 会员与登录
    // =========================
    private fun showDictAuthDialog(level: AuthPrefs.MembershipLevel) {
        membershipHelper.showDictAuthDialog(level)
    }


    /**
     * If the helper invokes the callback, the screen switches to ZH through changeDictionary and
     * the selector is synced to ZH again.
     */
    private fun applyMembershipUi() {
        membershipHelper.applyMembershipUi(currentDictType) {
            changeDictionary(DictionaryType.ZH)
            dictSelectorHelper.syncSelection(DictionaryType.ZH)
        }
    }

    private fun refreshLoginButton() {
        membershipHelper.refreshLoginButton()
    }


    /**
     * Returns the receiver, or def when the receiver is null.
     */
    private fun String?.orElse(def: String): String {
        return this ?: def
    }

    /**
     * The flag is cleared before the snackbar appears, so the tip shows once per expiry.
     */
    private fun consumeSessionExpiredTipIfNeeded() {
        if (AuthPrefs.isSessionExpired(this)) {
            AuthPrefs.setSessionExpired(this, false)
            showSnack(rootLayout, "登录已过期，请重新登录")
        }
    }


    private fun syncLocalWordbookToCloudIfNeeded() {
    }

    /**
     * The clickable spans are found with indexOf in the message text, and a keyword that is not
     * found leaves that part plain. The dialog is not cancelable, so it closes only through a
     * button: reject finishes the activity, and accept stores the flag and runs continueAppInit.
     */
    private fun showFirstLaunchAgreementDialog() {
        val msg = SpannableString(
            "欢迎使用本应用。为保障您的个人信息与合法权益，" +
                    "请先阅读并同意《隐私政策》、《用户协议》后再继续使用。"
        )

        val privacyKeyword = "《隐私政策》"
        val userKeyword = "《用户协议》"

        val text = msg.toString()
        val privacyStart = text.indexOf(privacyKeyword)
        val userStart = text.indexOf(userKeyword)

        // 隐私政策 点击
        if (privacyStart >= 0) {
            msg.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    openAgreementPage(PRIVACY_POLICY_URL)
                }
            }, privacyStart, privacyStart + privacyKeyword.length, 0)
        }

        // 用户协议 点击
        if (userStart >= 0) {
            msg.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    openAgreementPage(USER_AGREEMENT_URL)
                }
            }, userStart, userStart + userKeyword.length, 0)
        }

        val dlg = AlertDialog.Builder(this)
            .setTitle("服务协议与隐私政策")
            .setMessage(msg)
            .setCancelable(false)
            .setNegativeButton("拒绝") { _, _ ->
                // 不同意就退出应用
                finish()
            }
            .setPositiveButton("同意并继续") { _, _ ->
                AppPrefs.setAppAgreementsAccepted(this, true)
                // 继续应用初始化
                continueAppInit()
            }
            .create()

        // 让 TextView 可点击
        dlg.setOnShowListener {
            // The message TextView exists only once the dialog is shown, so link clicks are
            // enabled in the show listener; without LinkMovementMethod the spans would not respond
            // to taps.
            val tv = dlg.findViewById<TextView>(android.R.id.message)
            tv?.movementMethod = LinkMovementMethod.getInstance()
        }

        dlg.show()
    }
    /**
     * The title is chosen by matching the URL against the two constants, with a generic title for
     * any other URL. AgreementActivity receives both the "title" and the "url" extras.
     */
    private fun openAgreementPage(url: String) {
        val title = when (url) {
            PRIVACY_POLICY_URL -> "隐私政策"
            USER_AGREEMENT_URL -> "用户协议"
            else -> "协议详情"
        }

        startActivity(
            Intent(this, AgreementActivity::class.java).apply {
                putExtra("title", title)
                putExtra("url", url)
            }
        )
    }
}
