/*
 * Loads the game configuration from the server, wires the activity's start buttons and level
 * spinners to it, and builds quiz lists for the flash, level and drill modes. Each start method
 * records lastGameMode and requests quizzes on Dispatchers.IO through ApiClient.gameApi. It then
 * maps the DTOs to Quiz, drops repeats by normalized foreign word, stores the list in
 * activity.quizzes and calls beginGame. All state lives in GameActivity fields such as
 * configLoaded, levelNames, drillLevelName and quizzes. The drill game refuses to start until
 * fetchGameConfigFromServer has succeeded, and drill start words are kept per level in
 * SharedPreferences.
 */
package com.example.howtospell.game

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.example.howtospell.ApiClient
import com.example.howtospell.R
import com.example.howtospell.main.DictionaryType

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds no state of its own and reads and writes GameActivity fields directly. Its coroutines run
 * on lifecycleScope, whose default dispatcher is the main thread, so UI updates after each
 * withContext(Dispatchers.IO) return happen there.
 */
class GameLoaderController(private val activity: GameActivity) {
    fun fetchGameConfigFromServer() {
        // Start buttons stay disabled until the config request finishes, so no game can start
        // before configLoaded and levelNames are set.
        activity.btnFlashStart.isEnabled = false
        activity.btnChallengeStart.isEnabled = false
        activity.btnWordDrillStart.isEnabled = false

        // The request is tied to the activity lifecycle and is cancelled when the activity is
        // destroyed, so no button or spinner is touched afterwards.
        activity.lifecycleScope.launch {
            try {
                val config =
                        withContext(Dispatchers.IO) { ApiClient.gameApi.getConfig(activity.currentDictType.name) }

                // 使用服务器返回的配置
                activity.configLoaded = true
                activity.levelNames = config.levelNames

                // With an empty list the level spinner is left uninitialized, but the challenge
                // button still follows config.supportsLevel below.
                if (activity.levelNames.isNotEmpty()) {
                    activity.gameUiHelper.initLevelSpinner(activity.spinnerLevel, activity.levelNames)
                    activity.gameUiHelper.connectArrowToSpinner(
                            activity.spinnerLevel,
                            activity.ivLevelArrow,
                            activity.llLevelSelector
                    )
                }

                // 根据服务器配置初始化 Drill UI（控制显示/初始化较高成本的提示补全加载）
                initDrillUiFromServerConfig(config)

                // 更新按钮状态
                activity.btnFlashStart.isEnabled = true
                // Flash mode only needs local favorites, so it is enabled regardless; the other
                // two modes follow the server's flags for the current dictionary.
                activity.btnChallengeStart.isEnabled = config.supportsLevel
                activity.btnWordDrillStart.isEnabled = config.supportsDrill
            } catch (e: Exception) {
                // Any failure, whether network or parsing, leaves configLoaded and levelNames as
                // they were and leaves the challenge and drill buttons disabled.
                e.printStackTrace()
                Toast.makeText(activity, "获取游戏配置失败，只能使用生词闪记赛", Toast.LENGTH_SHORT).show()

                // 至少生词模式可用
                activity.btnFlashStart.isEnabled = true
            }
        }
    }

    /** 根据服务器配置初始化连词成句（Drill）UI。 当前策略：如果 dict 支持 drill 且返回 levelNames，则显示面板并设置交互。 */
    fun initDrillUiFromServerConfig(config: GameConfig) {
        // If the layout has no drill panel, nothing below runs, so no drill spinner listener or
        // start-button click handler is installed.
        val panel = activity.findViewById<View?>(R.id.wordDrillPanel) ?: return
        val spinner = activity.spinnerDrillLevel
        val etStart = activity.etDrillStartWord
        val btnStart = activity.btnWordDrillStart

        // 使用服务器配置决定是否显示 panel
        if (!config.supportsDrill || config.levelNames.isEmpty()) {
            panel.visibility = View.GONE
            return
        }

        panel.visibility = View.VISIBLE

        // 准备可用的 drill 级别列表，过滤掉不应进入 Drill 的特殊 folder
        val available = config.levelNames.filter { ln -> !ln.contains("黄金十句") }
        if (available.isEmpty()) {
            // 无可用级别，隐藏面板
            panel.visibility = View.GONE
            return
        }

        // spinner adapter（使用给定的 label）
        val adapter =
                ArrayAdapter(
                        activity,
                        android.R.layout.simple_spinner_item,
                        available
                )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter

        // 选择默认项：EN 优先选择 四级/四级CET4
        var defaultIndex = 0
        // Only the EN dictionary gets a preferred default. For example, the labels ["高中", "cet4
        // words", "六级"] give index 1 through the case-insensitive CET4 match. With no match, index
        // 0 is used.
        if (activity.currentDictType == DictionaryType.EN) {
            val idx =
                    available.indexOfFirst {
                        it.contains("四级CET4") || it.contains("四级") || it.contains("CET4", true)
                    }
            if (idx >= 0) defaultIndex = idx
        }
        spinner.setSelection(defaultIndex)
        // The level is stored directly because the spinner listener is attached only below, so
        // startWordDrillGame has a level even if no selection event ever fires.
        activity.drillLevelName = available[defaultIndex]

        // 设置箭头模式为 Spinner 模式（无论当前选择了哪个项）
        activity.gameUiHelper.connectArrowToSpinner(activity.spinnerDrillLevel, activity.ivDrillLevelArrow, activity.llDrillLevelSelector)

        // Spinner 监听
        spinner.onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                            parent: AdapterView<*>,
                            view: android.view.View?,
                            pos: Int,
                            id: Long
                    ) {
                        // pos indexes the same filtered list the adapter shows, so filtered-out
                        // labels can never be selected here.
                        val selectedLevel = available[pos]
                        activity.drillLevelName = selectedLevel
                        restoreLastDrillWord(selectedLevel)
                        activity.gameUiHelper.loadDrillAutoCompleteWords(
                                activity.lifecycleScope,
                                activity.currentDictType,
                                selectedLevel,
                                activity.etDrillStartWord
                        )
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {}
                }

        // drillLevelName was just set above, so this block always runs. It fills the start word
        // and autocomplete for the default level without waiting for a selection event.
        activity.drillLevelName?.let { ln ->
            restoreLastDrillWord(ln)
            activity.gameUiHelper.loadDrillAutoCompleteWords(
                    activity.lifecycleScope,
                    activity.currentDictType,
                    ln,
                    etStart
            )
        }

        // The keyboard is hidden before the start so the edited text is final. The start passes
        // fromNext = false, so the first word comes from the input box.
        btnStart.setOnClickListener {
            etStart.clearFocus()
            (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                    ?.hideSoftInputFromWindow(etStart.windowToken, 0)
            activity.runWithGameAuthCheck { startWordDrillGame(fromNext = false) }
        }
    }

    /** 从本地偏好恢复指定级别上次的起始词 */
    fun restoreLastDrillWord(levelName: String) {
        // This reads the same preference file and key as saveLastDrillWord. A blank
        // stored value is treated the same as a missing one.
        val prefs = activity.getSharedPreferences("howtospell_prefs", Context.MODE_PRIVATE)
        // The key is derived per level, so each level remembers its own start word.
        val key = activity.getDrillIndexPrefKey(levelName)
        val last = prefs.getString(key, null)
        if (last.isNullOrBlank()) {
            activity.etDrillStartWord.setText("")
        } else {
            activity.etDrillStartWord.setText(last)
        }
    }

    /** 保存指定级别上次的起始词 */
    fun saveLastDrillWord(levelName: String, lastWord: String) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following restoreLastDrillWord already sees the new word.
        activity.getSharedPreferences("howtospell_prefs", Context.MODE_PRIVATE)
                .edit()
                .putString(activity.getDrillIndexPrefKey(levelName), lastWord)
                .apply()
    }

    /** 开始生词闪记赛 */
    fun startFlashGame() {
        // The mode is recorded before loading, so it changes even when the request below fails or
        // returns nothing.
        activity.lastGameMode = GameMode.FLASH
        activity.lifecycleScope.launch {
            try {
                // 从收藏本获取当前时间范围的词条
                val fav =
                        withContext(Dispatchers.IO) {
                            // Favorites are read for the current dictionary from the start time of
                            // the selected time range onward.
                            activity.favoriteRepo.listFavorites(
                                    activity.currentDictType.name,
                                    activity.gameUiHelper.fromMillisFor(activity.currentTimeRange)
                            )
                        }

                if (fav.isEmpty()) {
                    Toast.makeText(activity, "当前时间范围内没有生词", Toast.LENGTH_SHORT).show()
                    return@launch
                }

                // 转换为请求格式
                val favoriteWords =
                        fav.map { e ->
                            FavoriteWordForGame(
                                    key = e.key,
                                    foreign = e.enRaw,
                                    zh = e.zh,
                                    createdAt = e.createdAt
                            )
                        }

                // 调用服务器生成题目
                val request =
                        FlashGameRequest(
                                dictType = activity.currentDictType.name,
                                favorites = favoriteWords
                        )

                val response =
                        withContext(Dispatchers.IO) { ApiClient.gameApi.getFlashQuizzes(request) }

                // An empty reply ends the attempt with a message and leaves activity.quizzes
                // unchanged.
                if (response.quizzes.isEmpty()) {
                    Toast.makeText(activity, "服务器没有返回可用的题目", Toast.LENGTH_SHORT).show()
                    return@launch
                }

                // 转换为 Quiz 对象
                val quizzes =
                        response.quizzes.map { dto ->
                            Quiz(dto.en, dto.correctZh, dto.wrongZh, dto.fullZh, dto.groupWords)
                        }

                // 按单词去重
                val uniqueQuizzes =
                        quizzes.distinctBy { q ->
                            activity.gameUiHelper.normalizeForeign(activity.currentDictType, q.en)
                        }

                // 优先从未答对的词中抽题，没有时再用已答对的词
                val wrongList =
                        uniqueQuizzes.filterNot { q ->
                            activity.correctSet().contains(
                                    activity.gameUiHelper.normalizeForeign(activity.currentDictType, q.en)
                            )
                        }
                // Together with wrongList this splits the unique quizzes into two disjoint lists.
                // correctSet() is called once per quiz in each filter.
                val correctList =
                        uniqueQuizzes.filter { q ->
                            activity.correctSet().contains(
                                    activity.gameUiHelper.normalizeForeign(activity.currentDictType, q.en)
                            )
                        }

                // Unanswered words take priority without being topped up. For example, 25 unique
                // quizzes with 4 not yet answered correctly give a game of just those 4. With none
                // unanswered, up to 10 are drawn from the correct ones.
                val source = if (wrongList.isNotEmpty()) wrongList else correctList
                val chosen = source.shuffled().take(10)

                // 抽取结果为空时，从全部去重题目中随机抽取
                val finalList =
                        if (chosen.isNotEmpty()) chosen else uniqueQuizzes.shuffled().take(10)

                // beginGame is called only after the new list is assigned, so the game always
                // starts on this batch.
                activity.quizzes = finalList
                activity.beginGame()
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(activity, "加载题目失败：${e.message ?: "请稍后重试"}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** 开始级别闯关赛 */
    fun startLevelGame(levelName: String) {
        // Unlike flash mode, there is no cap of 10: every unique quiz the server returns for the
        // level is used.
        activity.lastGameMode = GameMode.LEVEL
        activity.lifecycleScope.launch {
            try {
                // 调用服务器生成级别题目
                val request =
                        LevelGameRequest(
                                dictType = activity.currentDictType.name,
                                levelName = levelName
                        )

                val response =
                        withContext(Dispatchers.IO) { ApiClient.gameApi.getLevelQuizzes(request) }

                if (response.quizzes.isEmpty()) {
                    Toast.makeText(activity, "该级别暂无可用的题目", Toast.LENGTH_SHORT).show()
                    return@launch
                }

                // 转换为 Quiz 对象
                val quizzes =
                        response.quizzes.map { dto ->
                            Quiz(dto.en, dto.correctZh, dto.wrongZh, dto.fullZh, dto.groupWords)
                        }

                // 按单词去重
                val uniqueQuizzes =
                        quizzes.distinctBy { q ->
                            activity.gameUiHelper.normalizeForeign(activity.currentDictType, q.en)
                        }

                activity.quizzes = uniqueQuizzes
                activity.beginGame()
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(activity, "加载题目失败：${e.message ?: "请稍后重试"}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** 开始连词成句 */
    fun startWordDrillGame(fromNext: Boolean) {
        // Guarded so the drill game cannot be started before a successful config load, even by the
        // "next" path.
        if (!activity.configLoaded) {
            Toast.makeText(activity, "游戏配置尚未加载完成", Toast.LENGTH_SHORT).show()
            return
        }
        if (activity.levelNames.isEmpty()) {
            Toast.makeText(activity, "当前级别暂无词条", Toast.LENGTH_SHORT).show()
            return
        }
        // Returns from startWordDrillGame itself, and no mode change happens when no level is
        // chosen.
        val level = activity.drillLevelName ?: run {
            Toast.makeText(activity, "请先选择考试/级别", Toast.LENGTH_SHORT).show()
            return
        }
        activity.lastGameMode = GameMode.DRILL
        activity.lifecycleScope.launch {
            try {
                // 起始词：换一批时取当前最后一题，否则取输入框内容
                val startWord =
                        if (fromNext) {
                            // "Next batch" continues from the foreign word of the last quiz in the
                            // current batch. It is null if no quizzes are loaded.
                            activity.quizzes.lastOrNull()?.en
                        } else {
                            // Blank input becomes null, so the request carries no start word
                            // instead of an empty string.
                            activity.etDrillStartWord.text.toString().trim().takeIf { it.isNotBlank() }
                        }

                val request =
                        DrillEntriesRequest(
                                dictType = activity.currentDictType.name,
                                levelName = level,
                                startForeign = startWord,
                                fromNext = fromNext
                        )

                // The request sends fromNext along with the start word, so the server can tell a
                // fresh start from a continuation.
                val response = withContext(Dispatchers.IO) { ApiClient.gameApi.getDrillQuizzes(request) }

                if (response.quizzes.isEmpty()) {
                    Toast.makeText(activity, "该级别暂无可用的题目", Toast.LENGTH_SHORT).show()
                    return@launch
                }

                val quizzes =
                        response.quizzes.map { dto ->
                            Quiz(dto.en, dto.correctZh, dto.wrongZh, dto.fullZh, dto.groupWords)
                        }
                val uniqueQuizzes =
                        quizzes.distinctBy { q ->
                            activity.gameUiHelper.normalizeForeign(activity.currentDictType, q.en)
                        }

                activity.quizzes = uniqueQuizzes
                // 把本批第一个词回填到输入框
                val firstWord = uniqueQuizzes.firstOrNull()?.en
                if (firstWord != null) {
                    // The first word of the new batch is written back into the input box, so a
                    // later manual start begins from this batch. It is not saved to preferences
                    // here.
                    activity.etDrillStartWord.setText(firstWord)
                }
                activity.beginGame()
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(activity, "加载题目失败：${e.message ?: "请稍后重试"}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
