/*
 * Routes a dictionary query to per-language handling on the MainActivity it is given.
 * createDictService picks between two services. LocalDictService sends every DictionaryType to a
 * fresh language engine. RemoteDictService sends EN to a backend lookup and passes every other
 * type to its own LocalDictService. Most engines trim the query, drop blank input, and pass only
 * the Han characters of Chinese input to a Chinese-to-target handler, or pass the word on
 * unchanged otherwise. The remote EN call runs on Dispatchers.IO inside activity.activityScope,
 * and its reply is dropped once the dictionary switch token is no longer valid.
 */
package com.example.howtospell.main

import android.util.Log

import com.example.howtospell.ApiClient
import com.example.howtospell.ApiErrorParser
import com.example.howtospell.DictWebNavigator
import com.example.howtospell.MainActivity
import com.example.howtospell.prefs.AppPrefs
import com.example.howtospell.ui.TextQueryUtils
import com.example.howtospell.ui.showSnack

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps no state of its own besides the activity. Every inner service and engine reads and calls
 * back into that shared MainActivity, so they must only be used while it is alive.
 */
class MainDictRouter(
    private val activity: MainActivity
) {

    /**
     * Only ChineseEngine calls this. It returns "" for blank input, which makes the engine stop.
     */
    private fun normalizeZhQuery(raw: String): String {
        val src = raw.trim()
        if (src.isBlank()) return ""
        // 去掉首尾指定字符与空白
        val cleaned = src
            .trimStart(*charArrayOf())
            .trimEnd(*charArrayOf())
            .trim()
        if (cleaned.isBlank()) return ""

        // If the input holds exactly one Han character among other characters, that character
        // alone is used for the query. For example, "好!" yields "好", while "你好" keeps its full
        // text because onlyHan gives two characters.
        val hanOnly = TextQueryUtils.onlyHan(cleaned)
        if (hanOnly.length == 1) return hanOnly

        // 单个英文字母：映射到占位汉字（只用于 ZH 查词）
        if (cleaned.length == 1) {
            // The lookup is case-insensitive because the character is uppercased first, so "u" and
            // "U" reach the same entry. A single non-letter character finds no entry and falls
            // through to being returned as it is.
            LATIN_LETTER_ZH_PLACEHOLDER[cleaned.first().uppercaseChar()]?.let { return it.hanzi }
        }

        // 其他输入：原样返回
        return cleaned
    }

    /**
     * One entry per Latin letter in the table below. ZH normalization reads only hanzi from it.
     */
    private data class LatinLetterZhPlaceholder(
        val hanzi: String,
        val pinyin: String
    )

        // 26 个字母的“占位汉字”对照表（只用于 ZH 查询）
        // 发音规则：只有 U 读 you1，其余全部留空。
        private val LATIN_LETTER_ZH_PLACEHOLDER: Map<Char, LatinLetterZhPlaceholder> = mapOf(
            'A' to LatinLetterZhPlaceholder("", ""),
            'B' to LatinLetterZhPlaceholder("", ""),
            'C' to LatinLetterZhPlaceholder("", ""),
            'D' to LatinLetterZhPlaceholder("", ""),
            'E' to LatinLetterZhPlaceholder("", ""),
            'F' to LatinLetterZhPlaceholder("", ""),
            'G' to LatinLetterZhPlaceholder("", ""),
            'H' to LatinLetterZhPlaceholder("", ""),
            'I' to LatinLetterZhPlaceholder("", ""),
            'J' to LatinLetterZhPlaceholder("", ""),
            'K' to LatinLetterZhPlaceholder("", ""),
            'L' to LatinLetterZhPlaceholder("", ""),
            'M' to LatinLetterZhPlaceholder("", ""),
            'N' to LatinLetterZhPlaceholder("", ""),
            'O' to LatinLetterZhPlaceholder("", ""),
            'P' to LatinLetterZhPlaceholder("", ""),
            'Q' to LatinLetterZhPlaceholder("", ""),
            'R' to LatinLetterZhPlaceholder("", ""),
            'S' to LatinLetterZhPlaceholder("", ""),
            'T' to LatinLetterZhPlaceholder("", ""),
            'U' to LatinLetterZhPlaceholder("", "you1"),
            'V' to LatinLetterZhPlaceholder("", ""),
            'W' to LatinLetterZhPlaceholder("", ""),
            'X' to LatinLetterZhPlaceholder("", ""),
            'Y' to LatinLetterZhPlaceholder("", ""),
            'Z' to LatinLetterZhPlaceholder("", "")
        )

    /**
     * Trims the query and ignores blank input. It builds a new engine on every call, so engines
     * hold no state between lookups. A new DictionaryType value needs its own branch here.
     */
    private inner class LocalDictService : DictService {
        override fun lookup(dictType: DictionaryType, query: String) {
            val q = query.trim()
            if (q.isBlank()) return

            when (dictType) {
                DictionaryType.ZH -> ChineseEngine().routeQuery(q)
                DictionaryType.EN -> EnglishEngine().routeQuery(q)
                DictionaryType.JA -> JapaneseEngine().routeQuery(q)
                DictionaryType.KO -> KoreanEngine().routeQuery(q)
                DictionaryType.RU -> RussianEngine().routeQuery(q)
                DictionaryType.FR -> FrenchEngine().routeQuery(q)
                DictionaryType.DE -> GermanEngine().routeQuery(q)
                DictionaryType.ES -> SpanishEngine().routeQuery(q)
            }
        }
    }

    /** EN：走远程（canUse=false → 仅提示）；其他语言：走本地逻辑 */
    inner class RemoteDictService : DictService {
        /**
         * Created once per RemoteDictService and reused for every non-EN lookup.
         */
        private val local = LocalDictService()

        override fun lookup(dictType: DictionaryType, query: String) {
            val q = query.trim()
            if (q.isBlank()) return

            when (dictType) {
                DictionaryType.EN -> {
                    lookupEnglishRemote(q)
                }
                else -> {
                    // 其他语言走本地逻辑
                    local.lookup(dictType, q)
                }
            }
        }

        /**
         * The token is captured before launching, so a dictionary switch during the request can be
         * detected afterwards. The blocking execute() runs on Dispatchers.IO, and the UI work
         * after it runs back in activityScope.
         */
        private fun lookupEnglishRemote(text: String) {
            val token = activity.currentDictSwitchToken()
            activity.activityScope.launch {
                try {
                    // For example, "苹果" is sent as type ZH_EN and "apple" as EN. The engine and
                    // voice come from AppPrefs on each call.
                    val typeParam = if (TextQueryUtils.isChinese(text)) "ZH_EN" else "EN"
                    val translatorEngine = AppPrefs.getTranslatorEngine(activity)
                    val voiceNameEN = AppPrefs.getVoiceNameEN(activity)

                    val resp = withContext(Dispatchers.IO) {
                        ApiClient.dictApi.lookup(
                            type = typeParam,
                            query = text,
                            engine = translatorEngine,
                            voice = voiceNameEN
                        ).execute()
                    }
                    // This check comes right after the network call, so a stale reply touches
                    // neither the querying label nor the snackbar nor the history.
                    if (!activity.isTokenStillValid(token, DictionaryType.EN)) return@launch

                    // A non-2xx reply clears the querying label and shows the message
                    // ApiErrorParser extracts. It does not fall back to the local EN engine.
                    if (!resp.isSuccessful) {
                        activity.historyUi.clearQueryingLabel()
                        val err = ApiErrorParser.parse(resp)
                        showSnack(activity.rootLayout, "${err.message}" )
                        return@launch
                    }

                    // A successful reply with no body ends the lookup after clearing the label,
                    // the same as an error.
                    val body = resp.body()
                    if (body == null) {
                        activity.historyUi.clearQueryingLabel()
                        showSnack(activity.rootLayout, "")
                        return@launch
                    }

                    // 1) 不可用：只提示，不跳转网页
                    if (!body.canUse) {
                        activity.historyUi.clearQueryingLabel()
                        showSnack(activity.rootLayout, body.reason ?: "当前账号无权使用该词典")
                        return@launch
                    }

                    // 2) 正常返回结果：写历史 + 播音
                    val foreignText = body.foreign
                    val zhText = body.zh

                    // The label is cleared before the branch below, so it is removed whether or
                    // not a result is shown.
                    activity.historyUi.clearQueryingLabel()

                    // Both texts must be non-blank. A reply missing either one produces the "no
                    // result" snackbar and is not written to history.
                    if (foreignText.isNotBlank() && zhText.isNotBlank()) {
                        val rawQuery = text.trim()
                        Log.i("DICT_AUDIO", "MainDictRouter.lookupEnglishRemote: typeParam=$typeParam, query='$text', " +
                                "foreign='${foreignText}${zhText}', singleForeignAudio=${body.singleForeignAudio}, singleNativeAudio=${body.singleNativeAudio}, audioSegments=${body.audioSegments}")
                        // History is written before any audio starts. The trimmed original query
                        // is stored next to the returned texts and the two single-audio values.
                        activity.addResultToHistoryForCoordinator(
                            foreignText,
                            zhText,
                            rawQuery,
                            body.singleForeignAudio,
                            body.singleNativeAudio
                        )

                        // 讲解音频开关：只有打开时才播放后端返回的讲解音频
                        if (activity.explainAudioOnForCoordinator()) {
                            // 非中文结果按英文播放，否则按通用词典结果播放；均使用 audioSegments
                            if (!TextQueryUtils.isChinese(foreignText)) {
                                // The branch follows the script of the returned foreign text, not
                                // of the query. A Chinese query can therefore still be played as
                                // an English result.
                                activity.ttsManager.playEnglishDictResultAudio(
                                    foreignText,
                                    zhText,
                                    body.audioSegments
                                )
                            } else {
                                activity.ttsManager.playDictResultAudio(
                                    foreignText,
                                    zhText,
                                    "",
                                    "",
                                    body.audioSegments
                                )
                            }
                        }
                    } else {
                        showSnack(activity.rootLayout, "暂时没有查到结果，请换个词试试")
                    }

                } catch (e: Exception) {
                    // A closed screen cancels its scope: that stops the lookup, it is no network error.
                    if (e is CancellationException) throw e
                    // Non-cancellation failures are printed, then filtered by the same token check
                    // as the success path. A failure from a lookup that has already been switched
                    // away stays silent.
                    e.printStackTrace()
                    if (!activity.isTokenStillValid(token, DictionaryType.EN)) return@launch
                    activity.historyUi.clearQueryingLabel()
                    showSnack(activity.rootLayout, "${ApiErrorParser.mapNetworkException(e)}")
                }
            }
        }
    }

    /**
     * A query reaches the standard flow only when it normalizes to one character in
     * U+4E00..U+9FFF. "好" goes there, while "你好", or a character outside that range, opens the web
     * dictionary instead.
     */
    private inner class ChineseEngine : DictionaryEngine {
        override fun routeQuery(query: String) {
            val q = normalizeZhQuery(query)
            if (q.isBlank()) return

            if (q.length == 1 && q.matches(Regex("[\\u4E00-\\u9FFF]"))) {
                // 单字：走标准词典流程
                activity.processChineseQueryForRouter(q)
            } else {
                // 其他情况：交给网页词典
                DictWebNavigator.openChineseWithProvider(activity, q)
                // Only the web branch clears the querying label inside this method.
                activity.historyUi.clearQueryingLabel()
            }
        }
    }

    /**
     * Chinese input is reduced to its Han characters before it reaches the Chinese handler. Any
     * other text goes to the English word handler unchanged.
     */
    private inner class EnglishEngine : DictionaryEngine {
        override fun routeQuery(query: String) {
            val word = query.trim()
            if (word.isBlank()) return

            // 中文输入：提取汉字走中文流程
            if (TextQueryUtils.isChinese(word)) {
                activity.handleChineseWordForRouter(TextQueryUtils.onlyHan(word))
            } else {
                activity.handleEnglishWordForRouter(word)
            }
        }
    }

    /**
     * Unlike the other engines, this one branches first on how the text was entered, read from the
     * activity at call time, and only then on its script.
     */
    private inner class JapaneseEngine : DictionaryEngine {
        override fun routeQuery(query: String) {
            val text = query.trim()
            if (text.isBlank()) return

            // 日语词典：按输入来源分流
            when (activity.currentInputSourceForRouter()) {
                // Chinese speech always goes Chinese-to-Japanese, with the text reduced to Han
                // characters and no ambiguity check.
                InputSource.SPEECH_ZH -> {
                    // 中文语音输入：提取汉字转中 → 日
                    activity.handleChineseToJapaneseForRouter(TextQueryUtils.onlyHan(text))
                }
                // Foreign speech is passed on as typed Japanese would be, even if it contains
                // Chinese characters.
                InputSource.SPEECH_FOREIGN -> {
                    // 日语语音输入：按日语单词走，不自动转中文
                    activity.handleJapaneseWordForRouter(text)
                }
                InputSource.TYPED -> {
                    // 键盘输入：中文走中 → 日（日/汉重叠的汉字交给歧义处理），其余按日语单词查
                    if (TextQueryUtils.isChinese(text)) {
                        val onlyHan = TextQueryUtils.onlyHan(text)
                        // Only typed Chinese is checked for the Japanese/Chinese overlap, and only
                        // its Han-only form is checked.
                        if (activity.isAmbiguousJaZhHanziForRouter(onlyHan)) {
                            // 日/汉重叠区：交给歧义处理
                            activity.handleAmbiguousJaZhQueryForRouter(onlyHan)
                        } else {
                            activity.handleChineseToJapaneseForRouter(onlyHan)
                        }
                    } else {
                        activity.handleJapaneseWordForRouter(text)
                    }
                }
            }
        }
    }

    /**
     * This engine and the French, Spanish, Russian and German engines below share one pattern:
     * trim, drop blank input, then pass Chinese input reduced to Han characters to the
     * Chinese-to-target handler, or pass any other text to the word handler.
     */
    private inner class KoreanEngine : DictionaryEngine {
        override fun routeQuery(query: String) {
            val word = query.trim()
            if (word.isBlank()) return

            // 韩语词典：中文输入走中 → 韩
            if (TextQueryUtils.isChinese(word)) {
                // 提取汉字
                activity.handleChineseToKoreanForRouter(TextQueryUtils.onlyHan(word))
            } else {
                // 韩文查词
                activity.handleKoreanWordForRouter(word)
            }
        }
    }

    /**
     * Same pattern as KoreanEngine, using the French handlers.
     */
    private inner class FrenchEngine : DictionaryEngine {
        override fun routeQuery(query: String) {
            val word = query.trim()
            if (word.isBlank()) return

            // 法语词典：中文输入走中 → 法
            if (TextQueryUtils.isChinese(word)) {
                activity.handleChineseToFrenchForRouter(TextQueryUtils.onlyHan(word))
            } else {
                activity.handleFrenchWordForRouter(word)
            }
        }
    }

    /**
     * Same pattern as KoreanEngine, using the Spanish handlers.
     */
    private inner class SpanishEngine : DictionaryEngine {
        override fun routeQuery(query: String) {
            val word = query.trim()
            if (word.isBlank()) return

            // 西班牙语词典：中文输入走中 → 西
            if (TextQueryUtils.isChinese(word)) {
                activity.handleChineseToSpanishForRouter(TextQueryUtils.onlyHan(word))
            } else {
                activity.handleSpanishWordForRouter(word)
            }
        }
    }

    /**
     * Same pattern as KoreanEngine, using the Russian handlers.
     */
    private inner class RussianEngine : DictionaryEngine {
        override fun routeQuery(query: String) {
            val word = query.trim()
            if (word.isBlank()) return

            // 俄语词典：中文输入走中 → 俄
            if (TextQueryUtils.isChinese(word)) {
                activity.handleChineseToRussianForRouter(TextQueryUtils.onlyHan(word))
            } else {
                activity.handleRussianWordForRouter(word)
            }
        }
    }

    /**
     * Same pattern as KoreanEngine, using the German handlers.
     */
    private inner class GermanEngine : DictionaryEngine {
        override fun routeQuery(query: String) {
            val word = query.trim()
            if (word.isBlank()) return

            // 德语词典：中文输入走中 → 德
            if (TextQueryUtils.isChinese(word)) {
                activity.handleChineseToGermanForRouter(TextQueryUtils.onlyHan(word))
            } else {
                activity.handleGermanWordForRouter(word)
            }
        }
    }

    /**
     * With true, EN lookups go to the backend and all other languages stay local. With false,
     * every language, EN included, uses the local engines. Each call returns a new service
     * instance.
     */
    fun createDictService(useRemoteDictForEn: Boolean): DictService {
        // 仅 EN 接到远程策略
        return if (useRemoteDictForEn) RemoteDictService() else LocalDictService()
    }
}
