/*
 * Looks up words and single Chinese characters against a dictionary service on background threads,
 * then shows the results in the activity's history or opens a web dictionary. Each public lookup
 * runs a blocking request on a new Thread and checks the activity's request token after the reply.
 * It posts the UI work with runOnUiThread and checks the token again there, so a reply that is no
 * longer current is dropped without touching the UI. A reply with canUse false shows a snackbar
 * and stops. A failed, empty or exception-raising request falls back to a web dictionary, except
 * in resolveZhForFavoriteGeneric, which returns the card text or null.
 */
package com.example.howtospell.main

import android.util.Log
import com.example.howtospell.ApiClient
import com.example.howtospell.DictResultDto
import com.example.howtospell.DictWebNavigator
import com.example.howtospell.MainActivity
import com.example.howtospell.prefs.AppPrefs
import com.example.howtospell.ui.TextQueryUtils
import com.example.howtospell.ui.showSnack

/**
 * Word-lookup dispatch & background HTTP lookups (EN/ZH/JA).
 */
class MainWordLookupCoordinator(private val activity: MainActivity) {

    /**
     * Table for a query that is a single Latin letter: normalizeZhLookup uppercases the letter and
     * looks it up here to get the hanzi and pinyin it returns. Letters outside A to Z have no
     * entry and fall through to the general case.
     */
    private val latinLetterZhPlaceholder: Map<Char, LatinLetterZhPlaceholder> = mapOf(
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

    /** 单字词典：去空白后只保留汉字；单个拉丁字母映射到占位汉字。 */
    private fun normalizeZhLookup(text: String, speechCharPinyin: String?): NormalizedZhLookup {
        // Trims surrounding whitespace before the character checks below, so " b " counts as the
        // single character "b".
        val cleaned = text.trim()
            .trimStart(*charArrayOf())
            .trimEnd(*charArrayOf())
            .trim()
        // Keeps only characters in the CJK Unified Ideographs block U+4E00 to U+9FFF. Punctuation,
        // kana, Latin letters and characters outside that block are dropped.
        val hanOnly = buildString {
            for (c in cleaned) {
                if (c.code in 0x4E00..0x9FFF) append(c)
            }
        }
        // A query holding exactly one Han character is reduced to that character, even if other
        // text surrounds it. For example, "‘杯’" becomes "杯", and the speech pinyin is kept only if
        // it is not blank.
        if (hanOnly.length == 1) {
            val py: String? = speechCharPinyin?.trim()?.takeIf { it.isNotBlank() }
            return NormalizedZhLookup(hanOnly,py)
        }
        // Reached when there are zero Han characters or more than one. A one-character query is
        // then tried as a Latin letter, case-insensitively, through the placeholder table.
        if (cleaned.length == 1) {
            val mapped = latinLetterZhPlaceholder[cleaned[0].uppercaseChar()]
            if (mapped != null) {
                return NormalizedZhLookup(mapped.hanzi, mapped.pinyin)
            }
        }

        // Otherwise the whole trimmed text is returned, not the Han-only string. So "杯子的杯" (four
        // Han characters) is looked up as typed.
        val py: String? = speechCharPinyin?.trim()?.takeIf { it.isNotBlank() }
        return NormalizedZhLookup(cleaned,py)
    }

    /**
     * Compares the token and dictionary type captured when the lookup started with the activity's
     * current ones. Callers check this after each network reply and again inside each UI-thread
     * block, because the user may start another query in between.
     */
    private fun isStillExpected(expectedDictType: DictionaryType, expectedToken: Long): Boolean {
        return activity.isTokenStillValid(expectedToken, expectedDictType)
    }

    /**
     * Maps the stored engine preference to a request value. Any case of "gpt" gives "gpt", and
     * every other value, including an unknown one, gives "azure".
     */
    fun currentTranslatorEngineParam(): String {
        val engine = AppPrefs.getTranslatorEngine(activity)
        return if (engine.equals("gpt", ignoreCase = true)) "gpt" else "azure"
    }

    // ----- Chinese characters -----

    fun processChineseQuery(
        text: String,
        speechCharPinyin: String? = null,
        expectedDictType: DictionaryType,
        expectedToken: Long
    ) {
        // Normalization runs on the caller's thread. An empty result clears the querying label and
        // shows the hint at once, without starting a thread.
        val (ch, charPinyin) = normalizeZhLookup(text, speechCharPinyin)
        if (ch.isEmpty()) {
            activity.historyUi.clearQueryingLabel()
            activity.showErrorForCoordinator("未检测到要查询的汉字，例如可以问“杯子的‘杯’怎么写？”")
            return
        }
        Thread {
            var mdOut: String? = null
            // Blank pinyin becomes an empty string here, and the request below sends null instead
            // of an empty value.
            val py: String = charPinyin?.trim()?.takeIf { it.isNotEmpty() } ?: ""
            try {
                val resp = ApiClient.dictApi.lookup(
                    type = "HANZI",
                    query = ch,
                    pinyin = py.takeIf { it.isNotEmpty() }
                ).execute()
                // If the query is no longer current, the thread exits before reading the body, so
                // nothing is shown.
                if (!isStillExpected(expectedDictType, expectedToken)) return@Thread
                val body = resp.body()
                if (resp.isSuccessful && body != null) {
                    // An account refusal ends the lookup with a snackbar only. The web fallback
                    // below is not opened in this case.
                    if (!body.canUse) {
                        activity.runOnUiThread {
                            if (!isStillExpected(expectedDictType, expectedToken)) return@runOnUiThread
                            activity.historyUi.clearQueryingLabel()
                            showSnack(activity.rootLayout, body.reason ?: "当前账号无权使用汉字词典")
                        }
                        return@Thread
                    }
                    // The HANZI reply's foreign field is used as the markdown shown in the result
                    // card and spoken by speakExplain.
                    mdOut = body.foreign
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (!isStillExpected(expectedDictType, expectedToken)) return@Thread
            // A non-success status, a null body or an exception all leave mdOut null, which
            // becomes empty here and sends the user to the web dictionary.
            val mdFinal = mdOut.orEmpty()
            activity.runOnUiThread {
                if (!isStillExpected(expectedDictType, expectedToken)) return@runOnUiThread
                activity.historyUi.clearQueryingLabel()
                if (mdFinal.isBlank()) {
                    DictWebNavigator.openChineseWithProvider(activity, ch)
                } else {
                    activity.addZhDictResultCardForCoordinator(ch, mdFinal)
                    val explainOn = activity.explainAudioOnForCoordinator()
                    Log.i(
                        "HANZI_AUDIO",
                        "processChineseQuery result ready: character=$ch, charPinyin=$py, mdLen=${mdFinal.length}, explainAudioOn=$explainOn"
                    )
                    if (explainOn) {
                        Log.i(
                            "HANZI_AUDIO",
                            "processChineseQuery will call speakExplain: character=$ch, charPinyin=$py"
                        )
                        // Runs only when explain audio is on. It passes the markdown, the pinyin
                        // and the character, with an empty completion callback.
                        activity.ttsManager.speakExplain(mdFinal, py, ch) { }
                    } else {
                        Log.i(
                            "HANZI_AUDIO",
                            "processChineseQuery skip speakExplain because explainAudioOn=false: character=$ch"
                        )
                    }
                }
            }
        }.start()
    }

    // ----- Chinese words -----

    fun handleChineseWord(zhWord: String, expectedDictType: DictionaryType, expectedToken: Long) {
        // Chinese-to-English word lookup. It sends the normalized engine and the English voice
        // preference with the request.
        Thread {
            var body: DictResultDto? = null
            try {
                val engine = currentTranslatorEngineParam()
                val voiceEn = AppPrefs.getVoiceNameEN(activity)
                Log.i(
                    "DICT_AUDIO",
                    "handleChineseWord request: word=$zhWord, engine=$engine, voice=$voiceEn"
                )
                val resp = ApiClient.dictApi.lookup(
                    type = "ZH_EN",
                    query = zhWord,
                    engine = engine,
                    voice = voiceEn
                ).execute()
                // The token is checked before reading the reply, so a stale request does not log
                // or show anything.
                if (!isStillExpected(expectedDictType, expectedToken)) return@Thread
                val data = resp.body()
                Log.i(
                    "DICT_AUDIO",
                    "handleChineseWord response: http=${resp.code()}, success=${resp.isSuccessful}, bodyNull=${data == null}"
                )
                if (resp.isSuccessful && data != null) {
                    Log.i(
                        "DICT_AUDIO",
                        "handleChineseWord body: foreign='${data.foreign}${data.zh}', prebuiltTts=${data.prebuiltTts}, audioSegments=${data.audioSegments}, singleForeignAudio=${data.singleForeignAudio}, singleNativeAudio=${data.singleNativeAudio}"
                    )
                    // A reply with canUse false shows the server's reason, or a default text, and
                    // returns without the web fallback.
                    if (!data.canUse) {
                        activity.runOnUiThread {
                            if (!isStillExpected(expectedDictType, expectedToken)) return@runOnUiThread
                            activity.historyUi.clearQueryingLabel()
                            showSnack(activity.rootLayout, data.reason ?: "当前账号无权使用该词典")
                        }
                        return@Thread
                    }
                    // body is a var captured by the UI lambda, so Kotlin cannot smart-cast it.
                    // That is why the code below reads it with !!.
                    body = data
                }
            } catch (e: Exception) {
                Log.e("DICT_AUDIO", "handleChineseWord exception: ${e.message}", e)
            }
            if (!isStillExpected(expectedDictType, expectedToken)) return@Thread
            activity.runOnUiThread {
                if (!isStillExpected(expectedDictType, expectedToken)) return@runOnUiThread
                activity.historyUi.clearQueryingLabel()
                // A card is added only when both the foreign and the Chinese text are non-blank. A
                // partial reply is treated like a failure and opens the web dictionary.
                if (body != null && body!!.foreign.isNotBlank() && body!!.zh.isNotBlank()) {
                    activity.addResultToHistoryForCoordinator(
                        body!!.foreign.trim(),
                        body!!.zh.trim(),
                        zhWord.trim(),
                        singleForeignAudio = body!!.singleForeignAudio,
                        singleNativeAudio = body!!.singleNativeAudio
                    )
                    // Audio plays only after the history entry is added and only when explain
                    // audio is on. The trimmed texts and the reply's audioSegments are passed to
                    // the player.
                    if (activity.explainAudioOnForCoordinator()) {
                        Log.i(
                            "DICT_AUDIO",
                            "handleChineseWord start play: prebuiltTts=${body!!.prebuiltTts}, audioSegments=${body!!.audioSegments}"
                        )
                        activity.ttsManager.playEnglishDictResultAudio(
                            body!!.foreign.trim(),
                            body!!.zh.trim(),
                            body!!.audioSegments
                        )
                    }
                } else {
                    DictWebNavigator.openChineseWithProvider(activity, zhWord)
                }
            }
        }.start()
    }

    // ----- English words -----

    fun handleEnglishWord(word: String, expectedDictType: DictionaryType, expectedToken: Long) {
        // Same flow as handleChineseWord, but with type EN and the English web dictionary as the
        // fallback.
        Thread {
            var body: DictResultDto? = null
            try {
                val engine = currentTranslatorEngineParam()
                val voiceEn = AppPrefs.getVoiceNameEN(activity)
                Log.i(
                    "DICT_AUDIO",
                    "handleEnglishWord request: word=$word, engine=$engine, voice=$voiceEn"
                )
                val resp = ApiClient.dictApi.lookup(
                    type = "EN",
                    query = word,
                    engine = engine,
                    voice = voiceEn
                ).execute()
                if (!isStillExpected(expectedDictType, expectedToken)) return@Thread
                val data = resp.body()
                Log.i(
                    "DICT_AUDIO",
                    "handleEnglishWord response: http=${resp.code()}, success=${resp.isSuccessful}, bodyNull=${data == null}"
                )
                // Only a successful status with a body reaches the canUse check. Other statuses
                // leave body null and lead to the fallback.
                if (resp.isSuccessful && data != null) {
                    Log.i(
                        "DICT_AUDIO",
                        "handleEnglishWord body: foreign='${data.foreign}${data.zh}', prebuiltTts=${data.prebuiltTts}, audioSegments=${data.audioSegments}, singleForeignAudio=${data.singleForeignAudio}, singleNativeAudio=${data.singleNativeAudio}"
                    )
                    if (!data.canUse) {
                        activity.runOnUiThread {
                            if (!isStillExpected(expectedDictType, expectedToken)) return@runOnUiThread
                            activity.historyUi.clearQueryingLabel()
                            showSnack(activity.rootLayout, data.reason ?: "当前账号无权使用该词典")
                        }
                        return@Thread
                    }
                    body = data
                }
            } catch (e: Exception) {
                Log.e("DICT_AUDIO", "handleEnglishWord exception: ${e.message}", e)
            }
            if (!isStillExpected(expectedDictType, expectedToken)) return@Thread
            activity.runOnUiThread {
                if (!isStillExpected(expectedDictType, expectedToken)) return@runOnUiThread
                activity.historyUi.clearQueryingLabel()
                if (body != null && body!!.foreign.isNotBlank() && body!!.zh.isNotBlank()) {
                    // The trimmed texts are computed once and used for both the history entry and
                    // the audio, so the two always match.
                    val foreignText = body!!.foreign.trim()
                    val zhText = body!!.zh.trim()
                    activity.addResultToHistoryForCoordinator(
                        foreignText,
                        zhText,
                        word.trim(),
                        singleForeignAudio = body!!.singleForeignAudio,
                        singleNativeAudio = body!!.singleNativeAudio
                    )
                    if (activity.explainAudioOnForCoordinator()) {
                        Log.i(
                            "DICT_AUDIO",
                            "handleEnglishWord start play: prebuiltTts=${body!!.prebuiltTts}, audioSegments=${body!!.audioSegments}"
                        )
                        activity.ttsManager.playEnglishDictResultAudio(
                            foreignText,
                            zhText,
                            body!!.audioSegments
                        )
                    }
                } else {
                    DictWebNavigator.openEnglishWithProvider(activity, word)
                }
            }
        }.start()
    }

    /** 收藏用：优先使用卡片上的中文，否则通过词典接口查询。 */
    fun resolveZhForFavoriteGeneric(
        currentDictType: DictionaryType,
        token: String,
        zhFromCard: String?
    ): Pair<String, Boolean>? {
        // Runs its request with a blocking execute() on the caller's thread, so the caller must
        // not be the UI thread. Every non-null result in this method pairs the text with false.
        val tk = token.trim()
        // With a blank token, no lookup is made. The card text is returned as is, even if blank,
        // or null when there is no card text.
        if (tk.isBlank()) return zhFromCard?.let { it to false }
        // Non-blank card text wins over a network lookup.
        if (!zhFromCard.isNullOrBlank()) return zhFromCard to false
        try {
            // Uses the raw engine preference here, without the "gpt" or "azure" normalization of
            // currentTranslatorEngineParam.
            val engine = AppPrefs.getTranslatorEngine(activity)
            val type = when (currentDictType) {
                // In the English dictionary, a Chinese token is looked up as ZH_EN and any other
                // token as EN. Types other than EN and ZH send the enum name as the type.
                DictionaryType.EN -> if (TextQueryUtils.isChinese(tk)) "ZH_EN" else "EN"
                DictionaryType.ZH -> "HANZI"
                else -> currentDictType.name
            }
            val resp = ApiClient.dictApi.lookup(
                type = type,
                query = tk,
                engine = engine
            ).execute()
            val body = resp.body()
            // The server's Chinese is used only when the reply is successful, usable and
            // non-blank.
            if (resp.isSuccessful && body != null && body.canUse && body.zh.isNotBlank()) {
                return body.zh to false
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Reached only when the card text was null or blank, so the takeIf filters it out and the
        // method returns null.
        return (zhFromCard?.takeIf { it.isNotBlank() })?.let { it to false }
    }

    /**
     * Looks up one Han string both as Japanese (JA) and as Chinese-to-Japanese (ZH_JA), one after
     * the other on the same thread. Either result, or both, may be shown.
     */
    fun handleAmbiguousJaZhQuery(hanzi: String, expectedDictType: DictionaryType, expectedToken: Long) {
        Thread {
            var jaForeign: String? = null
            var jaZh: String? = null
            var zhForeign: String? = null
            var zhZh: String? = null
            try {
                val engine = AppPrefs.getTranslatorEngine(activity)
                val respJa = ApiClient.dictApi.lookup(
                    type = "JA",
                    query = hanzi,
                    engine = engine,
                    voice = null
                ).execute()
                if (!isStillExpected(expectedDictType, expectedToken)) return@Thread
                val bodyJa = respJa.body()
                // A usable JA reply is kept only when both its fields are non-blank. A failed
                // status or null body is skipped silently, and the ZH_JA lookup still runs.
                if (respJa.isSuccessful && bodyJa != null && bodyJa.canUse) {
                    if (bodyJa.foreign.isNotBlank() && bodyJa.zh.isNotBlank()) {
                        jaForeign = bodyJa.foreign
                        jaZh = bodyJa.zh
                    }
                } else if (bodyJa != null && !bodyJa.canUse) {
                    activity.runOnUiThread {
                        if (!isStillExpected(expectedDictType, expectedToken)) return@runOnUiThread
                        activity.historyUi.clearQueryingLabel()
                        showSnack(activity.rootLayout, bodyJa.reason ?: "当前账号无权使用日汉词典")
                    }
                    return@Thread
                }

                // An exception in the JA request jumps past this call, because both requests share
                // one try block.
                val respZh = ApiClient.dictApi.lookup(
                    type = "ZH_JA",
                    query = hanzi,
                    engine = engine,
                    voice = ""
                ).execute()
                if (!isStillExpected(expectedDictType, expectedToken)) return@Thread
                val bodyZh = respZh.body()
                if (respZh.isSuccessful && bodyZh != null && bodyZh.canUse) {
                    if (bodyZh.foreign.isNotBlank() && bodyZh.zh.isNotBlank()) {
                        zhForeign = bodyZh.foreign
                        zhZh = bodyZh.zh
                    }
                } else if (bodyZh != null && !bodyZh.canUse) {
                    activity.runOnUiThread {
                        if (!isStillExpected(expectedDictType, expectedToken)) return@runOnUiThread
                        activity.historyUi.clearQueryingLabel()
                        showSnack(activity.rootLayout, bodyZh.reason ?: "当前账号无权使用中→日词典")
                    }
                    return@Thread
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (!isStillExpected(expectedDictType, expectedToken)) return@Thread
            activity.runOnUiThread {
                if (!isStillExpected(expectedDictType, expectedToken)) return@runOnUiThread
                activity.historyUi.clearQueryingLabel()
                val hasJa = !jaForeign.isNullOrEmpty() && !jaZh.isNullOrEmpty()
                val hasZh = !zhForeign.isNullOrEmpty() && !zhZh.isNullOrEmpty()
                // Neither lookup produced a complete pair, so the Japanese web dictionary opens
                // instead.
                if (!hasJa && !hasZh) {
                    DictWebNavigator.openJapaneseWithProvider(activity, hanzi)
                    return@runOnUiThread
                }
                // Both entries are keyed by the same query. When both exist, the JA entry is added
                // first, then the ZH_JA entry.
                if (hasJa) activity.addResultToHistoryForCoordinator(jaForeign!!.trim(), jaZh!!.trim(), hanzi.trim())
                if (hasZh) activity.addResultToHistoryForCoordinator(zhForeign!!.trim(), zhZh!!.trim(), hanzi.trim())

                if (!activity.explainAudioOnForCoordinator()) return@runOnUiThread
                // Both readings are spoken with the Japanese locale and language name, including
                // the ZH_JA result.
                val jaLocale = DictTypeUtils.getLocaleForType(DictionaryType.JA)
                val jaLangName = DictTypeUtils.getLangNameForType(DictionaryType.JA)
                if (hasJa && hasZh) {
                    // When both exist, the ZH_JA reading starts from the completion callback of
                    // the JA reading, so the two play one after the other instead of overlapping.
                    activity.ttsManager.ttsExplainByLocale(
                        jaForeign!!.trim(),
                        jaZh!!.trim(),
                        locale = jaLocale,
                        langName = jaLangName
                    ) {
                        activity.ttsManager.ttsExplainByLocale(
                            zhForeign!!.trim(),
                            zhZh!!.trim(),
                            locale = jaLocale,
                            langName = jaLangName
                        )
                    }
                } else if (hasJa) {
                    activity.ttsManager.ttsExplainByLocale(
                        jaForeign!!.trim(),
                        jaZh!!.trim(),
                        locale = jaLocale,
                        langName = jaLangName
                    )
                } else if (hasZh) {
                    activity.ttsManager.ttsExplainByLocale(
                        zhForeign!!.trim(),
                        zhZh!!.trim(),
                        locale = jaLocale,
                        langName = jaLangName
                    )
                }
            }
        }.start()
    }

    /**
     * Result of normalizeZhLookup: the text to query and optional pinyin. An empty character value
     * makes processChineseQuery show its hint.
     */
    private data class NormalizedZhLookup(val character: String, val charPinyin: String?)
    /**
     * One placeholder table entry, giving the hanzi and pinyin used for a single Latin letter
     * query.
     */
    private data class LatinLetterZhPlaceholder(val hanzi: String, val pinyin: String)
}
