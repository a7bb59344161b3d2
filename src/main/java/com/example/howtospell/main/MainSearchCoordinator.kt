/*
 * Routes search input from typed text, speech recognition and OCR selection into lookup callbacks
 * supplied by the caller, and handles the microphone permission and the soft keyboard for the
 * activity. Text and OCR input are trimmed and dropped when empty. Speech callbacks take a
 * snapshot of the dictionary, input source and switch token when listening begins, and drop
 * partial or final results once that token is no longer valid. The keep-alive audio is stopped
 * when listening starts and restarted after a final result, a stale result or an error.
 */
package com.example.howtospell.main

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.view.inputmethod.InputMethodManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.example.howtospell.MainActivity
import com.example.howtospell.speech.WsSpeechManager
import com.example.howtospell.ui.showSnack

/**
 * 搜索与输入入口调度：
 * - 文本搜索（executeSearch）
 * - 日语/中文消歧触发规则（isAmbiguousJaZhHanzi）
 * - 录音权限申请（ensureMicPermission）
 * - 隐藏输入法（hideKeyboard）
 * - 构建语音识别回调（buildSpeechCallbacks）
 * - OCR 选词结果处理（handleOcrResult）
 *
 * 注意：本类不直接操作复杂页面逻辑，具体行为通过回调方法交由MainActivity处理。
 */
class MainSearchCoordinator(
    private val activity: MainActivity
) {

    /**
     * The system returns the permission result to the activity with this request code, so the
     * handler there must check for the same value.
     */
    companion object {
        /** 录音权限请求码。 */
        const val REQ_MIC = 2001
    }

    /**
     * 当前输入源对应的语音识别语言。
     *
     * SPEECH_ZH：固定中文
     * SPEECH_FOREIGN：按当前词典返回其语言
     * 其他：null
     */
    fun currentSpeechLocaleOrNull(
        currentInputSource: InputSource,
        currentDictType: DictionaryType
    ): String? {
        // SPEECH_ZH always gives "zh-CN", whatever the current dictionary is; every other source
        // except SPEECH_FOREIGN gives null.
        return when (currentInputSource) {
            InputSource.SPEECH_ZH -> "zh-CN"
            InputSource.SPEECH_FOREIGN -> DictTypeUtils.getLocaleForType(currentDictType)
            else -> null
        }
    }

    /**
     * 文本搜索总入口：
     * 包含 UI切换、按词典分发查询、日语消歧拆分，均由MainActivity提供。
     */
    fun executeSearch(
        queryText: String,
        beforeLookup: () -> Unit,
        onLookup: (String) -> Unit
    ) {
        // The callbacks get the trimmed text, so "  cat " is looked up as "cat", and beforeLookup
        // never runs for blank input.
        val query = queryText.trim()
        if (query.isBlank()) return

        beforeLookup()
        onLookup(query)
    }

    /**
     * 判断词是否为“日语/中文歧义”文本：
     * - 仅包含汉字与空白，且至少有一个汉字；
     * - 长度不超过特定阈值（当前6）。
     */
    fun isAmbiguousJaZhHanzi(text: String): Boolean {
        val q = text.trim()
        if (q.isEmpty()) return false
        // The length counts inner whitespace too, so seven characters, for example "日 本 語 文", are
        // rejected.
        if (q.length > 6) return false

        var hasHan = false
        for (ch in q) {
            val isHan = ch in '\u4E00'..'\u9FFF'
            if (isHan) {
                hasHan = true
                continue
            }
            if (ch.isWhitespace()) continue
            // Any other character ends the check at once, so "日本a" returns false at 'a';
            // whitespace alone returns false because hasHan stays false.
            return false
        }
        return hasHan
    }

    /**
     * 检查 RECORD_AUDIO 权限，缺失时申请。
     */
    fun ensureMicPermission(): Boolean {
        val granted = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED

        // Returns true only when the permission is already held, so on the first request the
        // caller gets false and has to start recording again after the user answers.
        if (!granted) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.RECORD_AUDIO),
                REQ_MIC
            )
        }
        return granted
    }

    /**
     * 隐藏输入法。
     */
    fun hideKeyboard() {
        // Any exception, such as a failed cast or a problem fetching the window token, is ignored
        // and the keyboard stays as it is.
        try {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(activity.getSearchWindowToken(), 0)
        } catch (_: Exception) { }
    }

    /**
     * 构建持续语音识别回调，并将具体业务交由外部lambda处理。
     */
    fun buildSpeechCallbacks(
        getCurrentDictType: () -> DictionaryType,
        getCurrentInputSource: () -> InputSource,
        getCurrentDictSwitchToken: () -> Long,
        isTokenStillValid: (Long, DictionaryType) -> Boolean,
        onProcessChineseQuery: (String, String?, DictionaryType, Long) -> Unit,
        onDictLookup: (DictionaryType, String, Long) -> Unit,
        onError: (String) -> Unit
    ): WsSpeechManager.SpeechCallbacks {

        return object : WsSpeechManager.SpeechCallbacks {
            private var listeningDictType: DictionaryType? = null
            private var listeningInputSource: InputSource? = null
            private var listeningToken: Long = 0L

            override fun onBeginListening(promptText: String) {
                // The snapshot is kept per session, so if the dictionary is switched during
                // recording, the token check makes later results for the old dictionary be
                // dropped.
                listeningDictType = getCurrentDictType()
                listeningInputSource = getCurrentInputSource()
                listeningToken = getCurrentDictSwitchToken()

                // 先打断 keepAlive 与 TTS 再显示提示
                activity.ttsManager.stopKeepAlive()
                activity.ttsManager.stopAllAudio()

                // listeningDictType was assigned just above, so the non-null assertion rests on
                // that order.
                if (isTokenStillValid(listeningToken, listeningDictType!!)) {
                    activity.historyUi.showRecognizingPrompt(promptText)
                }
            }

            override fun onPartialResult(displayText: String, rawText: String) {
                // A partial result that arrives before onBeginListening has set the dictionary is
                // ignored.
                val dict = listeningDictType ?: return
                val tk = listeningToken
                if (!isTokenStillValid(tk, dict)) return

                val shown = if (displayText.isNotBlank()) displayText else rawText
                if (shown.isBlank()) return

                activity.historyUi.updateRecognizingPartial(shown)
            }

            override fun onFinalResult(textToRoute: String, displayText: String, cause: String, zhCharPinyin: String?) {
                val dict = listeningDictType
                if (dict == null) {
                    return
                }
                val tk = listeningToken

                // A stale result still removes the recognizing label and restarts keep-alive, but
                // nothing is looked up.
                if (!isTokenStillValid(tk, dict)) {
                    activity.historyUi.clearRecognizingLabelNow()
                    activity.ttsManager.startKeepAlive()
                    return
                }

                activity.historyUi.updateRecognizingPartial(displayText)
                activity.historyUi.fadeOutRecognizingAndRemove(displayText)

                if (isTokenStillValid(tk, dict)) {
                    activity.historyUi.ensureQueryingLabel(dict)
                }

                // Only the ZH dictionary routes textToRoute along with the per-character pinyin;
                // other dictionaries look up the display text.
                val q = if (dict == DictionaryType.ZH) textToRoute else displayText

                if (dict == DictionaryType.ZH) {
                    onProcessChineseQuery(q, zhCharPinyin, dict, tk)
                } else {
                    onDictLookup(dict, q, tk)
                }

                activity.ttsManager.startKeepAlive()
            }

            /**
             * Errors skip the token check, so the label is cleared even for a session that is
             * already stale.
             */
            override fun onError(message: String) {
                activity.historyUi.clearRecognizingLabelNow()
                activity.ttsManager.startKeepAlive()
                onError.invoke(message)
            }
        }
    }

    /**
     * 处理OCR选择文本结果：
     * 非空时执行搜索，空时提示“未选中文本”。
     */
    fun handleOcrResult(
        selectedText: String?,
        currentDictType: DictionaryType,
        beforeLookup: () -> Unit,
        onLookup: (DictionaryType, String) -> Unit
    ) {
        // Null and whitespace-only selections both become "", which shows the snackbar instead of
        // running a lookup.
        val t = selectedText?.trim().orEmpty()
        if (t.isNotEmpty()) {
            beforeLookup()
            onLookup(currentDictType, t)
        } else {
            showSnack(activity.rootLayout, "未选中文本", 0)
        }
    }
}
