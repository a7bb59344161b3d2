/*
 * Runs remote dictionary lookups for several foreign languages, in both directions, on the
 * activity's coroutine scope. Each public handler fixes a server type code, the DictionaryType
 * used for speech, a denial message and a web fallback, then hands off to one of two shared
 * routines. Those routines fetch on the IO dispatcher and check the activity's token before using
 * the result, so a lookup that is no longer expected is dropped. A usable result is added to
 * history and may be spoken, a denial shows a snackbar, and anything else opens the web fallback
 * with the original word.
 */
package com.example.howtospell.main

import com.example.howtospell.ApiClient
import com.example.howtospell.DictWebNavigator
import com.example.howtospell.MainActivity
import com.example.howtospell.prefs.AppPrefs
import com.example.howtospell.ui.showSnack

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps no state of its own; the scope, history UI, TTS manager and token check all belong to the
 * activity passed in.
 */
internal class MainLookupCoordinator(private val activity: MainActivity) {

    /**
     * The activity decides validity from the token and dictionary type; a false result means this
     * lookup must not touch the UI.
     */
    private fun isStillExpected(expectedDictType: DictionaryType, expectedToken: Long): Boolean {
        return activity.isTokenStillValid(expectedToken, expectedDictType)
    }

    /**
     * Foreign-to-Chinese path. serverType picks the server dictionary, dictType picks the speech
     * locale and language name, and deniedMessage is shown only when the server gives no reason.
     */
    fun handleRemoteForeignLookup(
        serverType: String,
        query: String,
        dictType: DictionaryType,
        expectedDictType: DictionaryType,
        expectedToken: Long,
        deniedMessage: String,
        openFallback: (String) -> Unit
    ) {
        activity.activityScope.launch {
            // These stay null unless a successful, usable response arrives, so an exception, an
            // HTTP error or a null body all lead to the fallback.
            var foreign: String? = null
            var zh: String? = null
            try {
                val engine = AppPrefs.getTranslatorEngine(activity)
                // execute() blocks, so it runs on the IO dispatcher; the rest of the coroutine
                // resumes on the scope's own dispatcher.
                val response = withContext(Dispatchers.IO) {
                    ApiClient.dictApi.lookup(
                        serverType,
                        query,
                        engine,
                        fromLocale = activity.currentSpeechLocaleOrNullForCoordinator()
                    ).execute()
                }
                // Checked before reading the body so that a lookup which is no longer expected
                // cannot show a denial snackbar.
                if (!isStillExpected(expectedDictType, expectedToken)) return@launch
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    // A denial ends the lookup here, so no fallback page opens.
                    if (!body.canUse) {
                        activity.historyUi.clearQueryingLabel()
                        showSnack(activity.rootLayout, body.reason ?: deniedMessage)
                        return@launch
                    }
                    foreign = body.foreign
                    zh = body.zh
                }
            } catch (e: Exception) {
                // The exception is only printed; foreign and zh remain null, so the fallback runs
                // below.
                e.printStackTrace()
            }
            // Checked again because the exception and HTTP-error paths never reached the first
            // check.
            if (!isStillExpected(expectedDictType, expectedToken)) return@launch
            // Cleared on both the success and the fallback path.
            activity.historyUi.clearQueryingLabel()
            // Both values must be non-empty; for example, foreign "Haus" with an empty zh still
            // opens the fallback.
            if (!foreign.isNullOrEmpty() && !zh.isNullOrEmpty()) {
                activity.addResultToHistoryForCoordinator(foreign, zh)
                // Speech uses dictType rather than serverType, so a "ZH_JA" lookup with
                // DictionaryType.JA is still spoken with the Japanese locale.
                if (activity.explainAudioOnForCoordinator()) {
                    activity.ttsManager.ttsExplainByLocale(
                        foreign,
                        zh,
                        DictTypeUtils.getLocaleForType(dictType),
                        DictTypeUtils.getLangNameForType(dictType)
                    )
                }
            } else {
                // The fallback receives the text exactly as the user queried it.
                openFallback(query)
            }
        }
    }

    /**
     * Same steps as the foreign lookup. The Chinese word is sent as the query and passed to the
     * fallback, while dictType still names the foreign language used for speech.
     */
    fun handleRemoteChineseToForeignLookup(
        serverType: String,
        zhWord: String,
        dictType: DictionaryType,
        expectedDictType: DictionaryType,
        expectedToken: Long,
        deniedMessage: String,
        openFallback: (String) -> Unit
    ) {
        activity.activityScope.launch {
            var foreign: String? = null
            var zh: String? = null
            try {
                val engine = AppPrefs.getTranslatorEngine(activity)
                val response = withContext(Dispatchers.IO) {
                    ApiClient.dictApi.lookup(
                        serverType,
                        zhWord,
                        engine,
                        fromLocale = activity.currentSpeechLocaleOrNullForCoordinator()
                    ).execute()
                }
                if (!isStillExpected(expectedDictType, expectedToken)) return@launch
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    if (!body.canUse) {
                        activity.historyUi.clearQueryingLabel()
                        showSnack(activity.rootLayout, body.reason ?: deniedMessage)
                        return@launch
                    }
                    foreign = body.foreign
                    zh = body.zh
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (!isStillExpected(expectedDictType, expectedToken)) return@launch
            activity.historyUi.clearQueryingLabel()
            if (!foreign.isNullOrEmpty() && !zh.isNullOrEmpty()) {
                activity.addResultToHistoryForCoordinator(foreign, zh)
                if (activity.explainAudioOnForCoordinator()) {
                    activity.ttsManager.ttsExplainByLocale(
                        foreign,
                        zh,
                        DictTypeUtils.getLocaleForType(dictType),
                        DictTypeUtils.getLangNameForType(dictType)
                    )
                }
            } else {
                openFallback(zhWord)
            }
        }
    }

    /**
     * Each language has a pair of handlers: a plain code ("JA") for foreign-to-Chinese and a "ZH_"
     * code for Chinese-to-foreign. Both share one DictionaryType and one provider page as the
     * fallback.
     */
    fun handleJapaneseWord(word: String, expectedDictType: DictionaryType, expectedToken: Long) {
        handleRemoteForeignLookup("JA", word, DictionaryType.JA, expectedDictType, expectedToken, "当前账号无权使用日汉词典") {
            DictWebNavigator.openJapaneseWithProvider(activity, it)
        }
    }

    /**
     * Uses the Chinese-to-foreign routine, so the Chinese word, not a Japanese one, reaches the
     * Japanese provider page on fallback.
     */
    fun handleChineseToJapanese(zhWord: String, expectedDictType: DictionaryType, expectedToken: Long) {
        handleRemoteChineseToForeignLookup("ZH_JA", zhWord, DictionaryType.JA, expectedDictType, expectedToken, "当前账号无权使用中→日词典") {
            DictWebNavigator.openJapaneseWithProvider(activity, it)
        }
    }

    /**
     * Korean counterpart of the Japanese handler, using the "KO" server code.
     */
    fun handleKoreanWord(word: String, expectedDictType: DictionaryType, expectedToken: Long) {
        handleRemoteForeignLookup("KO", word, DictionaryType.KO, expectedDictType, expectedToken, "当前账号无权使用韩汉词典") {
            DictWebNavigator.openKoreanWithProvider(activity, it)
        }
    }

    fun handleChineseToKorean(zhWord: String, expectedDictType: DictionaryType, expectedToken: Long) {
        handleRemoteChineseToForeignLookup("ZH_KO", zhWord, DictionaryType.KO, expectedDictType, expectedToken, "当前账号无权使用中→韩词典") {
            DictWebNavigator.openKoreanWithProvider(activity, it)
        }
    }

    fun handleRussianWord(word: String, expectedDictType: DictionaryType, expectedToken: Long) {
        handleRemoteForeignLookup("RU", word, DictionaryType.RU, expectedDictType, expectedToken, "当前账号无权使用俄汉词典") {
            DictWebNavigator.openRussianWithProvider(activity, it)
        }
    }

    /**
     * Russian Chinese-to-foreign handler; on fallback the Russian provider page opens with the
     * Chinese word.
     */
    fun handleChineseToRussian(zhWord: String, expectedDictType: DictionaryType, expectedToken: Long) {
        handleRemoteChineseToForeignLookup("ZH_RU", zhWord, DictionaryType.RU, expectedDictType, expectedToken, "当前账号无权使用中→俄词典") {
            DictWebNavigator.openRussianWithProvider(activity, it)
        }
    }

    /**
     * French foreign-to-Chinese handler using the "FR" server code.
     */
    fun handleFrenchWord(word: String, expectedDictType: DictionaryType, expectedToken: Long) {
        handleRemoteForeignLookup("FR", word, DictionaryType.FR, expectedDictType, expectedToken, "当前账号无权使用法汉词典") {
            DictWebNavigator.openFrenchWithProvider(activity, it)
        }
    }

    fun handleChineseToFrench(zhWord: String, expectedDictType: DictionaryType, expectedToken: Long) {
        handleRemoteChineseToForeignLookup("ZH_FR", zhWord, DictionaryType.FR, expectedDictType, expectedToken, "当前账号无权使用中→法词典") {
            DictWebNavigator.openFrenchWithProvider(activity, it)
        }
    }

    /**
     * German foreign-to-Chinese handler using the "DE" server code.
     */
    fun handleGermanWord(word: String, expectedDictType: DictionaryType, expectedToken: Long) {
        handleRemoteForeignLookup("DE", word, DictionaryType.DE, expectedDictType, expectedToken, "当前账号无权使用德汉词典") {
            DictWebNavigator.openGermanWithProvider(activity, it)
        }
    }

    fun handleChineseToGerman(zhWord: String, expectedDictType: DictionaryType, expectedToken: Long) {
        handleRemoteChineseToForeignLookup("ZH_DE", zhWord, DictionaryType.DE, expectedDictType, expectedToken, "当前账号无权使用中→德词典") {
            DictWebNavigator.openGermanWithProvider(activity, it)
        }
    }

    /**
     * Spanish foreign-to-Chinese handler; speech uses DictionaryType.ES.
     */
    fun handleSpanishWord(word: String, expectedDictType: DictionaryType, expectedToken: Long) {
        handleRemoteForeignLookup("ES", word, DictionaryType.ES, expectedDictType, expectedToken, "当前账号无权使用西汉词典") {
            DictWebNavigator.openSpanishWithProvider(activity, it)
        }
    }

    /**
     * Spanish Chinese-to-foreign handler; like the other "ZH_" handlers, it passes the Chinese
     * word to the fallback.
     */
    fun handleChineseToSpanish(zhWord: String, expectedDictType: DictionaryType, expectedToken: Long) {
        handleRemoteChineseToForeignLookup("ZH_ES", zhWord, DictionaryType.ES, expectedDictType, expectedToken, "当前账号无权使用中→西词典") {
            DictWebNavigator.openSpanishWithProvider(activity, it)
        }
    }
}
