/*
 * Runs the spelling word game: onCreate reads the dictionary type from the intent, picks a layout
 * by name, verifies the key views, binds the setup-screen views and builds the helper and
 * controller objects, each of which is handed this activity. Shared state lives in the internal
 * fields below, and the controllers are given the activity itself. The start buttons pass through
 * the membership gate before handing off to GameLoaderController or startLevelGame. The round
 * screen is attached on demand, either inflated from one of three layout names or built in code,
 * and exitGameToConfig tears it down and shows mainPanels again.
 */
package com.example.howtospell.game

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.example.howtospell.ApiClient
import com.example.howtospell.R
import com.example.howtospell.VipPayActivity
import com.example.howtospell.auth.LoginActivity
import com.example.howtospell.main.DictionaryType
import com.example.howtospell.prefs.AuthPrefs
import com.example.howtospell.speech.TtsManager
import com.example.howtospell.ui.SystemBarUtils
import com.example.howtospell.wordbook.AppDb
import com.example.howtospell.wordbook.FavoriteRepository

class GameActivity : AppCompatActivity() {

    // =========================
    // 基础 Views
    // =========================
    private lateinit var btnBack: ImageButton

    /**
     * Internal so that the helper and controller classes in this package can reach them;
     * startLevelGame reads spinnerLevel.selectedItem as a String.
     */
    internal lateinit var spinnerTimeRange: Spinner
    internal lateinit var spinnerLevel: Spinner

    internal lateinit var ivTimeArrow: ImageView
    internal lateinit var ivLevelArrow: ImageView
    internal lateinit var llTimeSelector: View
    internal lateinit var llLevelSelector: View

    internal lateinit var btnFlashStart: Button
    internal lateinit var btnChallengeStart: Button

    internal lateinit var mainPanels: View
    internal lateinit var rootLayout: ViewGroup

    // Drill 相关 Views
    internal lateinit var spinnerDrillLevel: Spinner
    internal lateinit var ivDrillLevelArrow: ImageView
    internal lateinit var llDrillLevelSelector: View
    internal lateinit var etDrillStartWord: AutoCompleteTextView
    internal lateinit var btnWordDrillStart: Button

    // 发音
    private lateinit var ttsManager: TtsManager

    // =========================
    // 检查关键 View 是否都在布局中，缺失则提示并关闭页面
    // =========================
    private fun assertViewsBoundOrFinish(): Boolean {
        // Collects the name of every absent view, so one toast can report all of them at once.
        val missing = ArrayList<String>()

        fun check(id: Int, name: String) {
            // Needs setContentView to have run first; findViewById returns null for an ID that is
            // not in the current content view.
            if (findViewById<View?>(id) == null) missing.add(name)
        }

        check(R.id.spinnerTimeRange, "spinnerTimeRange")
        check(R.id.spinnerLevel, "spinnerLevel")
        check(R.id.btnBack, "btnBack")
        check(R.id.btnFlashStart, "btnFlashStart")
        check(R.id.btnChallengeStart, "btnChallengeStart")
        check(R.id.mainPanels, "mainPanels")
        check(R.id.rootLayout, "rootLayout")
        check(R.id.spinnerDrillLevel, "spinnerDrillLevel")
        check(R.id.ivDrillLevelArrow, "ivDrillLevelArrow")
        check(R.id.llDrillLevelSelector, "llDrillLevelSelector")
        check(R.id.etDrillStartWord, "etDrillStartWord")
        check(R.id.btnWordDrillStart, "btnWordDrillStart")

        // With any ID missing, the toast lists them comma-joined (for example "ivDrillLevelArrow,
        // etDrillStartWord"), the activity finishes, and false stops onCreate before any lateinit
        // view is assigned.
        if (missing.isNotEmpty()) {
            Toast.makeText(this, "布局资源缺失或 ID 不匹配：${missing.joinToString(", ")}", Toast.LENGTH_LONG).show()
            finish()
            return false
        }
        return true
    }

    // =========================
    // 进入游戏后与题目/进度相关 Views
    // =========================
    internal lateinit var tvInstruction: TextView
    /**
     * These round views are assigned only in attachGameView or tryBindGameViews; reading one
     * before that throws UninitializedPropertyAccessException.
     */
    internal lateinit var tvProgress: TextView
    internal lateinit var tvQuestion: TextView
    internal lateinit var tvCountdown: TextView
    internal lateinit var btnReplaySpeak: ImageButton

    internal lateinit var btnOpt1: Button
    internal lateinit var btnOpt2: Button

    internal lateinit var ivResult: ImageView

    // =========================
    // 游戏状态
    // =========================
    internal var currentTimer: CountDownTimer? = null
    /**
     * Decides what the back button and onBackPressed do: inside a round they return to the setup
     * panels instead of closing the activity.
     */
    internal var inGame = false

    /**
     * Holds ALL until the time-range spinner callback set up in onCreate stores the user's choice.
     */
    internal var currentTimeRange: TimeRange = TimeRange.ALL
    internal var configLoaded = false
    internal var levelNames: List<String> = emptyList()
    internal var quizzes: List<Quiz> = emptyList()
    /**
     * Per-round counters; this class declares them but never reads or writes them itself.
     */
    internal var idx = 0
    internal var correct = 0
    internal var wrong = 0
    /**
     * Bound to the main looper, so any runnable posted here runs on the UI thread.
     */
    internal val handler = Handler(Looper.getMainLooper())
    internal var questionStartMs = 0L
    internal var groupStartMs = 0L
    internal var groupEndMs = 0L
    /**
     * The reference is fixed, but the list contents can change between rounds.
     */
    internal val results = mutableListOf<PlayResult>()
    /**
     * Stays null until a mode is recorded; while null, startNextRound falls back to a level game
     * or a flash game.
     */
    internal var lastGameMode: GameMode? = null
    internal var drillLevelName: String? = null

    /**
     * Parsed once per activity instance and reused for the option buttons and the fallback round
     * view.
     */
    internal val colorBlue = Color.parseColor("#186BB6")
    internal val colorGreen = Color.parseColor("#2ECC71")
    internal val colorRed = Color.parseColor("#C0392B")

    /**
     * Readable from outside, but only code in this module can change it; onCreate sets it from the
     * intent extras.
     */
    var currentDictType: DictionaryType = DictionaryType.EN
        internal set
    internal lateinit var gameUiHelper: GameUiHelper
    internal lateinit var gameFavoriteHelper: GameFavoriteHelper
    internal lateinit var gameLoaderController: GameLoaderController
    internal lateinit var gameRoundController: GameRoundController
    internal lateinit var gameReviewController: GameReviewController

    // favorites 仓库
    internal val favoriteRepo: FavoriteRepository by lazy {
        // Lazy, yet it is created during onCreate, because passing favoriteRepo to
        // GameFavoriteHelper reads the property; it takes applicationContext rather than the
        // activity.
        FavoriteRepository(applicationContext, AppDb.getInstance(this), ApiClient.wordBookApi)
    }

    // 本轮“已收藏 key”集合
    private val favKeysInGame: MutableSet<String> = linkedSetOf()

    internal var gameView: View? = null
    /**
     * One set per dictionary type name, kept in GameSessionStore: the first call for "EN" creates
     * an empty set, and later calls return that same set, so EN and ZH results never mix.
     */
    internal fun correctSet(): MutableSet<String> =
        GameSessionStore.correctKeysThisAppByType.getOrPut(currentDictType.name) { mutableSetOf() }

    internal var reviewView: View? = null

    // =========================
    // onCreate
    // =========================
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme and status bar must be set up before the layout is chosen and inflated below.
        super.onCreate(savedInstanceState)
        // 状态栏文字：深色（用户看得见）
        SystemBarUtils.applyLightStatusBar(this)
        // 读取 dict_type（兼容 dictType），默认 EN
        val dictKey =
            intent?.getStringExtra("dict_type")
                ?: intent?.getStringExtra("dictType")  // 兼容旧调用

        // A null key never matches because equals returns false, so it falls to EN; "zh" in any
        // letter case matches ZH.
        currentDictType = DictionaryType.values()
            .firstOrNull { it.name.equals(dictKey, ignoreCase = true) }
            ?: DictionaryType.EN

        // The helpers only receive the activity here; their view work happens after
        // setContentView.
        gameUiHelper = GameUiHelper(this)
        gameFavoriteHelper = GameFavoriteHelper(
            activity = this,
            favoriteRepo = favoriteRepo,
            favKeysInGame = favKeysInGame,
            dp = { v -> gameUiHelper.dp(v) }
        )
        // Each controller is given the whole activity and works through its internal fields and
        // methods.
        gameLoaderController = GameLoaderController(this)
        gameRoundController = GameRoundController(this)
        gameReviewController = GameReviewController(this)

        // 选择正确布局（兼容 activy_game / activity_game 两种文件名）
        val layoutCandidates = listOf("activy_game", "activity_game")
        // getIdentifier returns 0 when no resource has that name, so the first name that exists
        // wins; if both exist, activy_game is used.
        val layoutRes = layoutCandidates
            .map { resources.getIdentifier(it, "layout", packageName) }
            .firstOrNull { it != 0 } ?: 0

        // With neither layout present there is nothing to bind, so the activity closes before
        // touching any view.
        if (layoutRes == 0) {
            Toast.makeText(this, "缺少布局：res/layout/activy_game.xml 或 activity_game.xml", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // Everything from here on depends on this content view, including the ID check in
        // assertViewsBoundOrFinish.
        setContentView(layoutRes)

        // ZH：只改标题文案（不碰布局）
        if (currentDictType == DictionaryType.ZH) {
            // Safe calls let a layout without these title views skip the relabel instead of
            // crashing.
            findViewById<TextView?>(R.id.tvTitle)?.text = "生字游戏"
            findViewById<TextView?>(R.id.tvFlashTitle)?.text = "⚡ 生字闪记赛"
        }

        // 检查关键 view 是否存在
        if (!assertViewsBoundOrFinish()) return

        // Edge-to-edge insets
        gameUiHelper.applyEdgeToEdge()

        // =========================
        //  Bind initial Views
        // =========================
        btnBack = findViewById(R.id.btnBack)

        // Bound with non-null findViewById, so each of these IDs has to be present in the chosen
        // layout.
        spinnerTimeRange = findViewById(R.id.spinnerTimeRange)
        spinnerLevel = findViewById(R.id.spinnerLevel)

        ivTimeArrow = findViewById(R.id.ivTimeArrow)
        ivLevelArrow = findViewById(R.id.ivLevelArrow)
        llTimeSelector = findViewById(R.id.llTimeSelector)
        llLevelSelector = findViewById(R.id.llLevelSelector)

        btnFlashStart = findViewById(R.id.btnFlashStart)
        btnChallengeStart = findViewById(R.id.btnChallengeStart)

        mainPanels = findViewById(R.id.mainPanels)
        rootLayout = findViewById(R.id.rootLayout)

        // Drill 相关入口
        spinnerDrillLevel = findViewById(R.id.spinnerDrillLevel)
        ivDrillLevelArrow = findViewById(R.id.ivDrillLevelArrow)
        llDrillLevelSelector = findViewById(R.id.llDrillLevelSelector)
        etDrillStartWord = findViewById(R.id.etDrillStartWord)
        btnWordDrillStart = findViewById(R.id.btnWordDrillStart)

        // Preconnects as soon as the manager is created; onResume preconnects again.
        ttsManager = TtsManager(this).also { it.preconnect() }

        // Every new selection overwrites currentTimeRange, which is then read when a game starts.
        gameUiHelper.initTimeRangeSpinner(spinnerTimeRange) { sel ->
            currentTimeRange = sel
        }
        // Ties the arrow image and its selector container to the time spinner.
        gameUiHelper.connectArrowToSpinner(spinnerTimeRange, ivTimeArrow, llTimeSelector)

        // 从服务器获取游戏配置
        gameLoaderController.fetchGameConfigFromServer()

        // =========================
        // Listeners
        // =========================
        btnBack.setOnClickListener {
            // During a round, back returns to the setup panels; otherwise it closes the activity.
            if (inGame) exitGameToConfig() else finish()
        }

        btnFlashStart.setOnClickListener {
            // A flash game starts only for TRIAL or VIP members; other levels get a dialog
            // instead.
            runWithGameAuthCheck {
                gameLoaderController.startFlashGame()
            }
        }

        btnChallengeStart.setOnClickListener {
            // Uses the same membership gate as the flash game before reading the selected level.
            runWithGameAuthCheck {
                startLevelGame()
            }
        }
    }

    // =========================
    // 会员校验：游客提示登录，体验结束提示开通，其余直接执行
    // =========================
    internal fun runWithGameAuthCheck(action: () -> Unit) {
        // The when covers all four membership levels. GUEST gets a login dialog, USER_EXPIRED gets
        // a payment dialog, and in both cases action is dropped, so the user has to tap start
        // again after logging in or paying.
        when (AuthPrefs.getMembershipLevel(this)) {
            AuthPrefs.MembershipLevel.GUEST -> {
                AlertDialog.Builder(this)
                    .setTitle("未登录")
                    .setMessage("请先登录后再使用该功能")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("去登录") { _, _ ->
                        startActivity(Intent(this, LoginActivity::class.java))
                    }
                    .show()
            }
            AuthPrefs.MembershipLevel.USER_EXPIRED -> {
                AlertDialog.Builder(this)
                    .setTitle("体验已结束")
                    .setMessage("开通会员后才能使用该功能")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("去开通") { _, _ ->
                        startActivity(Intent(this, VipPayActivity::class.java))
                    }
                    .show()
            }
            // Only these two levels run the action, and they run it right away with no dialog.
            AuthPrefs.MembershipLevel.TRIAL,
            AuthPrefs.MembershipLevel.VIP -> action()
        }
    }

    // 键值
    internal fun getDrillIndexPrefKey(levelName: String): String =
        "DRILL_LAST_INDEX_${currentDictType.name}_${levelName}"

    /**
     * Blank text is ignored. EN text goes to the MP3-preferring path with the "EN" tag, and every
     * other type speaks with the locale that gameUiHelper maps to it.
     */
    internal fun ttsSpeakGame(text: String) {
        if (text.isBlank()) return
        if (currentDictType == DictionaryType.EN) {
            ttsManager.speakEnglishPreferMp3ButAlwaysFallback(
                dictType = "EN",
                displayText = text
            )
        } else {
            val locale = gameUiHelper.getLocaleForType(currentDictType)
            ttsManager.ttsSpeakByLocale(text, locale)
        }
    }

    /**
     * Blank text still calls onDone, so a caller that is waiting on the callback, such as the
     * replay button re-enabling itself, is never left hanging.
     */
    internal fun ttsSpeakGameWithCallback(text: String, onDone: () -> Unit) {
        if (text.isBlank()) { onDone(); return }

        if (currentDictType == DictionaryType.EN) {
            ttsManager.speakEnglishPreferMp3ButAlwaysFallback(
                dictType = "EN",
                displayText = text,
                onFinish = onDone
            )
        } else {
            val locale = gameUiHelper.getLocaleForType(currentDictType)
            // The trailing lambda drops whatever the TTS layer hands back and simply calls onDone.
            ttsManager.ttsSpeakByLocale(text, locale) { onDone() }
        }
    }

    // =========================
    //将 “答案按钮”恢复到 默认没有对错时的状态
    // =========================
    internal fun setBtnBlueDefault() {
        // Resets both answer buttons to the rounded blue background and white text, clearing any
        // right-or-wrong colouring.
        btnOpt1.background = gameUiHelper.roundedBg(colorBlue)
        btnOpt2.background = gameUiHelper.roundedBg(colorBlue)
        btnOpt1.setTextColor(Color.WHITE)
        btnOpt2.setTextColor(Color.WHITE)
    }

    // =========================
    // Start / Next
    // =========================
    private fun startLevelGame() {
        // The safe cast gives null when nothing is selected or the item is not a String, and
        // either case shows the toast instead of starting.
        val level = spinnerLevel.selectedItem as? String
        if (level == null) {
            Toast.makeText(this, "请先选择考试/级别", Toast.LENGTH_SHORT).show()
            return
        }

        gameLoaderController.startLevelGame(level)
    }

    internal fun startNextRound() {
        // Repeats the last mode; DRILL passes fromNext = true so the loader knows this is a
        // follow-on round.
        when (lastGameMode) {
            GameMode.FLASH -> gameLoaderController.startFlashGame()
            GameMode.LEVEL -> startLevelGame()
            GameMode.DRILL -> gameLoaderController.startWordDrillGame(fromNext = true)
            else -> {
                // 兜底：回到合理默认
                if (levelNames.isNotEmpty()) startLevelGame() else gameLoaderController.startFlashGame()
            }
        }
    }

    internal fun beginGame() {
        gameRoundController.beginGame()
    }

    // =========================
    // 挂载游戏视图：优先使用布局文件，否则用代码构建
    // =========================
    internal fun attachGameView() {
        // Does nothing while a round view is already attached, so repeated calls never stack
        // views.
        if (gameView != null) return

        // Tries three layout names in order; the chain leaves id null only when none of them
        // exists.
        val id = resources.getIdentifier("layout_game_round", "layout", packageName)
            .takeIf { it != 0 }
            ?: resources.getIdentifier("view_game_round", "layout", packageName)
            .takeIf { it != 0 }
            ?: resources.getIdentifier("game_round", "layout", packageName)
            .takeIf { it != 0 }

        if (id != null) {
            // rootLayout is given only for layout params; attachToRoot is false, so the view is
            // added below only after binding succeeds.
            val v = LayoutInflater.from(this).inflate(id, rootLayout, false)
            // If any required view is missing from the inflated layout, it is discarded and the
            // round screen is built in code instead.
            if (tryBindGameViews(v)) {
                rootLayout.addView(
                    v,
                    ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                )
                gameView = v
                return
            }
        }

        // The fallback round screen is a vertical stack: instruction, progress, a question row, a
        // row of two options, then the hidden result image.
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(gameUiHelper.dp(12), gameUiHelper.dp(10), gameUiHelper.dp(12), gameUiHelper.dp(10))
            setBackgroundColor(Color.TRANSPARENT)
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        tvInstruction = TextView(this).apply {
            setTextColor(Color.parseColor("#666666"))
            textSize = 16f
        }
        root.addView(tvInstruction)

        tvProgress = TextView(this).apply {
            setTextColor(Color.parseColor("#666666"))
            textSize = 16f
        }
        root.addView(tvProgress)

        // The question row holds the question, the countdown and the replay button side by side.
        val qRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }

        tvQuestion = TextView(this).apply {
            setTextColor(colorBlue)
            textSize = 28f
        }

        tvCountdown = TextView(this).apply {
            setTextColor(colorRed)
            textSize = 18f
        }

        btnReplaySpeak = ImageButton(this).apply {
            setBackgroundColor(Color.TRANSPARENT)
            gameUiHelper.applyVolumeIcon(this, false, sizeDp = 36)
            setOnClickListener {
                // The tap is ignored when there is no current quiz, and for ZH, where the button
                // is also hidden.
                val q = gameRoundController.currentQuizOrNull() ?: return@setOnClickListener
                if (currentDictType == DictionaryType.ZH) return@setOnClickListener
                // Disabled while speaking so repeated taps cannot overlap playback; the completion
                // callback restores it through runOnUiThread, whichever thread calls it.
                isEnabled = false
                gameUiHelper.applyVolumeIcon(this, true, sizeDp = 36)
                ttsSpeakGameWithCallback(q.en) {
                    runOnUiThread {
                        gameUiHelper.applyVolumeIcon(this, false, sizeDp = 36)
                        isEnabled = true
                    }
                }
            }
        }
        btnReplaySpeak.visibility = if (currentDictType == DictionaryType.ZH) View.GONE else View.VISIBLE

        // Zero width with weight 1 lets the question take whatever space the countdown and the
        // 36dp button leave.
        qRow.addView(tvQuestion, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        qRow.addView(tvCountdown, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            leftMargin = gameUiHelper.dp(8)
        })
        qRow.addView(btnReplaySpeak, LinearLayout.LayoutParams(gameUiHelper.dp(36), gameUiHelper.dp(36)).apply {
            leftMargin = gameUiHelper.dp(8)
        })
        root.addView(qRow)

        val optRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }

        btnOpt1 = Button(this).apply {
            textSize = 18f
            setTextColor(Color.WHITE)
            setBackgroundColor(colorBlue)
        }
        btnOpt2 = Button(this).apply {
            textSize = 18f
            setTextColor(Color.WHITE)
            setBackgroundColor(colorBlue)
        }

        // Both options have weight 1, so they split the row evenly, with 6dp on each side of the
        // gap (12dp in total).
        optRow.addView(btnOpt1, LinearLayout.LayoutParams(0, gameUiHelper.dp(48), 1f).apply { rightMargin = gameUiHelper.dp(6) })
        optRow.addView(btnOpt2, LinearLayout.LayoutParams(0, gameUiHelper.dp(48), 1f).apply { leftMargin = gameUiHelper.dp(6) })
        root.addView(optRow, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // Hidden until a result needs to be shown.
        ivResult = ImageView(this).apply { visibility = View.GONE }
        root.addView(ivResult, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // The chosen answer is passed on as the button's text, so the option text is what
        // onOptionClicked receives.
        btnOpt1.setOnClickListener { gameRoundController.onOptionClicked((it as Button).text.toString()) }
        btnOpt2.setOnClickListener { gameRoundController.onOptionClicked((it as Button).text.toString()) }

        rootLayout.addView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        gameView = root
    }

    /**
     * Binds the round views from an inflated layout and returns false, assigning none of the
     * fields, if any of the ten looked-up views is absent. ivResult1 and ivResult2 are checked for
     * presence but never stored.
     */
    private fun tryBindGameViews(root: View): Boolean {
        val ins = root.findViewById<TextView?>(R.id.tvInstruction)
        val prog = root.findViewById<TextView?>(R.id.tvProgress)
        val q = root.findViewById<TextView?>(R.id.tvQuestion)
        val cd = root.findViewById<TextView?>(R.id.tvCountdown)
        val replay = root.findViewById<ImageButton?>(R.id.btnReplaySpeak)
        val o1 = root.findViewById<Button?>(R.id.btnOpt1)
        val o2 = root.findViewById<Button?>(R.id.btnOpt2)
        val r1 = root.findViewById<ImageView?>(R.id.ivResult1)
        val r2 = root.findViewById<ImageView?>(R.id.ivResult2)
        val single = root.findViewById<ImageView?>(R.id.ivResult)

        // The ZH title is applied before the presence check, so it is set even when binding then
        // fails.
        root.findViewById<TextView?>(R.id.tvTitle)?.let {
            if (currentDictType == DictionaryType.ZH) it.text = "生字游戏"
        }

        if (ins == null || prog == null || q == null || cd == null || replay == null || o1 == null || o2 == null ||
            r1 == null || r2 == null || single == null
        ) return false

        tvInstruction = ins
        tvProgress = prog
        tvQuestion = q
        tvCountdown = cd

        // Same replay behaviour as the coded fallback: ignored with no quiz or for ZH, disabled
        // during playback, restored on the UI thread.
        gameUiHelper.applyVolumeIcon(replay, false, sizeDp = 36)
        replay.setOnClickListener {
            val qq = gameRoundController.currentQuizOrNull() ?: return@setOnClickListener
            if (currentDictType == DictionaryType.ZH) return@setOnClickListener
            replay.isEnabled = false
            gameUiHelper.applyVolumeIcon(replay, true, sizeDp = 36)
            ttsSpeakGameWithCallback(qq.en) {
                runOnUiThread {
                    gameUiHelper.applyVolumeIcon(replay, false, sizeDp = 36)
                    replay.isEnabled = true
                }
            }
        }
        btnReplaySpeak = replay

        btnReplaySpeak.visibility = if (currentDictType == DictionaryType.ZH) View.GONE else View.VISIBLE

        o1.setOnClickListener { gameRoundController.onOptionClicked((it as Button).text.toString()) }
        // Turns off all-caps so the options appear as given rather than upper-cased.
        o1.isAllCaps = false
        btnOpt1 = o1

        o2.setOnClickListener { gameRoundController.onOptionClicked((it as Button).text.toString()) }
        o2.isAllCaps = false
        btnOpt2 = o2

        ivResult = single

        // A back button inside the round layout, if present, returns to the setup panels.
        root.findViewById<ImageButton?>(R.id.btnBack)?.setOnClickListener { exitGameToConfig() }

        // 题目字号与居中
        tvQuestion.textSize = 35f
        tvQuestion.gravity = Gravity.CENTER

        return true
    }

    /**
     * Removing the view and clearing the reference lets the next attachGameView build or inflate a
     * fresh one.
     */
    internal fun detachGameView() {
        gameView?.let { rootLayout.removeView(it) }
        gameView = null
    }

    /**
     * Clearing the reference after cancelling marks that no countdown is running.
     */
    internal fun cancelTimer() {
        currentTimer?.cancel()
        currentTimer = null
    }

    // =========================
    // Review
    // =========================
    internal fun enterReview(filter: ReviewFilter, totalMs: Long) {
        // Review is handled entirely by gameReviewController, with the filter and total time
        // passed through.
        gameReviewController.enterReview(filter, totalMs)
    }

    internal fun detachReviewView() {
        gameReviewController.detachReviewView()
    }

    // =========================
    // Exit
    // =========================
    internal fun exitGameToConfig() {
        // The flag is cleared and the timer cancelled before the views are removed, so no later
        // tick updates a detached round; the setup panels are shown last.
        inGame = false
        cancelTimer()
        detachGameView()
        detachReviewView()
        mainPanels.visibility = View.VISIBLE
    }

    override fun onBackPressed() {
        // Back closes the review view first, then leaves a round, and only otherwise falls through
        // to the default back action.
        if (reviewView != null) {
            detachReviewView()
            return
        }
        if (inGame) {
            exitGameToConfig()
            return
        }
        super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        // Errors from preconnecting are swallowed, so resuming never fails because of speech
        // setup.
        try { ttsManager.preconnect() } catch (_: Exception) { }
    }

    override fun onStop() {
        super.onStop()
        // Any running countdown is cancelled when the activity stops; nothing shown here restarts
        // it on resume.
        cancelTimer()
    }

    override fun onDestroy() {
        super.onDestroy()
        // ttsManager is assigned only after both layout checks pass, so an early finish() in
        // onCreate leaves it unset.
        try { ttsManager.close() } catch (_: Exception) {}
    }

}
