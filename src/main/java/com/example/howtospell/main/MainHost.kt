/*
 * Declares what helper classes may ask of the hosting screen. It covers shared runtime objects (a
 * coroutine scope, the root view, history UI and the speech manager), the current dictionary,
 * input source and audio state, and callbacks that send a query to a per-language handler or
 * report a result or an error back to the screen.
 */
package com.example.howtospell.main

import android.view.View
import com.example.howtospell.speech.TtsManager
import com.example.howtospell.ui.HistoryUi
import kotlinx.coroutines.CoroutineScope

/**
 * Shared host contract for helpers.
 * Keeps collaborators independent from the concrete MainActivity type.
 */
interface MainHost {

    val activityScope: CoroutineScope
    val rootLayoutForHost: View
    val historyUi: HistoryUi
    /**
     * Both current selections are nullable, so helpers must handle the case where no value is set.
     */
    val currentDictType: DictionaryType?
    val currentInputSource: InputSource?
    val ttsManager: TtsManager
    val explainAudioOn: Boolean

    fun currentSpeechLocaleOrNull(): String?

    fun addZhDictResultCard(character: String, dictHtml: String)

    fun handleEnglishWord(word: String)
    fun handleChineseWord(zhWord: String)
    fun handleChineseToJapanese(zhWord: String)
    fun handleChineseToKorean(zhWord: String)
    fun handleChineseToRussian(zhWord: String)
    fun handleChineseToFrench(zhWord: String)
    fun handleChineseToGerman(zhWord: String)
    fun handleChineseToSpanish(zhWord: String)
    fun handleJapaneseWord(word: String)
    fun handleKoreanWord(word: String)
    fun handleRussianWord(word: String)
    fun handleFrenchWord(word: String)
    fun handleGermanWord(word: String)
    fun handleSpanishWord(word: String)

    /**
     * speechCharPinyin defaults to null, so callers without a pinyin hint can omit it.
     */
    fun processChineseQuery(text: String, speechCharPinyin: String? = null)
    fun addResultToHistory(finalForeign: String, finalZh: String)
    fun showError(message: String)

    /**
     * Returns a Boolean that a caller can check before choosing handleAmbiguousJaZhQuery over the
     * single-language handlers.
     */
    fun isAmbiguousJaZhHanzi(text: String): Boolean
    fun handleAmbiguousJaZhQuery(hanzi: String)
}
