/*
 * Drives the VIP welcome-sound settings: a radio group picks the builtin, tts or recorded mode,
 * each with its own panel, and the chosen mode, welcome text and recording path are written to
 * AppPrefs under the prefs type of the current dictionary type. The dictionary type and the UI
 * mode string come from provider lambdas on every call, so each action uses whatever type is
 * current at that moment. The save actions write prefs first, then update the UI mode, the radio
 * check and the panel visibility together. The preview actions stop the audio coordinator's player
 * and any TTS audio before playing.
 */
package com.example.howtospell.vip

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import com.example.howtospell.R
import com.example.howtospell.prefs.AppPrefs
import com.example.howtospell.speech.TtsManager
import java.io.File

class VipWelcomeCoordinator(
    private val context: Context,
    private val currentDictTypeProvider: () -> VipDictionaryType,
    private val rgWelcomeMode: RadioGroup,
    private val panelBuiltin: View,
    private val panelTts: View,
    private val panelRecorded: View,
    private val etWelcomeText: EditText,
    private val audioCoordinator: VipAudioCoordinator,
    private val ttsManagerProvider: () -> TtsManager?,
    private val showTip: (String, Boolean) -> Unit,
    private val getUiWelcomeMode: () -> String,
    private val setUiWelcomeMode: (String) -> Unit
) {

    fun initWelcomeModeFromPrefs() {
        val type = currentDictTypeProvider()
        val mode = getUiWelcomeMode()
        // An empty or unrecognised mode string checks the builtin radio button.
        val checkedId = when (mode) {
            "tts" -> R.id.rbWelcomeTts
            "recorded" -> R.id.rbWelcomeRecorded
            else -> R.id.rbWelcomeBuiltin
        }
        rgWelcomeMode.check(checkedId)
        val defaultText = VipConfigSupport.defaultWelcomeTextFor(type)
        val prefsType = VipConfigSupport.toPrefsType(type)
        val stored = AppPrefs.getWelcomeText(context, prefsType)
        // For ZH, a blank stored text or one equal to that fixed text is replaced by the default
        // and written back. For other types, a blank stored text only shows the default in the
        // field and leaves prefs unchanged.
        val initText = when {
            type == VipDictionaryType.ZH && (stored.isBlank() || stored == "你好，滴声后请说需要翻译的中文。") -> {
                AppPrefs.setWelcomeText(context, prefsType, defaultText)
                defaultText
            }
            stored.isNotBlank() -> stored
            else -> defaultText
        }
        etWelcomeText.setText(initText)
        switchWelcomePanel(if (mode.isNotEmpty()) mode else "builtin")
    }

    /**
     * Each of the three known modes shows exactly its own panel; any other string hides all three.
     */
    fun switchWelcomePanel(mode: String) {
        panelBuiltin.visibility = if (mode == "builtin") View.VISIBLE else View.GONE
        panelTts.visibility = if (mode == "tts") View.VISIBLE else View.GONE
        panelRecorded.visibility = if (mode == "recorded") View.VISIBLE else View.GONE
    }

    /**
     * Updates only the in-memory UI mode and the panels; prefs change only in the use and save
     * methods below.
     */
    fun onWelcomeModeCheckedChanged(checkedId: Int) {
        val mode = when (checkedId) {
            R.id.rbWelcomeTts -> "tts"
            R.id.rbWelcomeRecorded -> "recorded"
            else -> "builtin"
        }
        setUiWelcomeMode(mode)
        switchWelcomePanel(mode)
    }

    fun useBuiltinWelcome() {
        val type = currentDictTypeProvider()
        val prefsType = VipConfigSupport.toPrefsType(type)
        // Also clears the stored recording path but keeps the saved welcome text.
        AppPrefs.setWelcomeMode(context, prefsType, "builtin")
        AppPrefs.setWelcomeRecordPath(context, prefsType, "")
        setUiWelcomeMode("builtin")
        rgWelcomeMode.check(R.id.rbWelcomeBuiltin)
        switchWelcomePanel("builtin")
        // This is a `when` expression over the enum with no else branch, so a new
        // VipDictionaryType will not compile until it gets a branch here and in the other two such
        // blocks.
        val tipMsg = when (type) {
            VipDictionaryType.ZH -> "已切换为默认欢迎音"
            VipDictionaryType.EN -> "已切换为默认欢迎音"
            VipDictionaryType.JA -> "已切换为默认日语欢迎音"
            VipDictionaryType.KO -> "已切换为默认韩语欢迎音"
            VipDictionaryType.FR -> "已切换为默认法语欢迎音"
            VipDictionaryType.DE -> "已切换为默认德语欢迎音"
            VipDictionaryType.RU -> "已切换为默认俄语欢迎音"
            VipDictionaryType.ES -> "已切换为默认西语欢迎音"
        }
        showTip(tipMsg, true)
    }

    fun previewBuiltinWelcome() {
        val type = currentDictTypeProvider()
        audioCoordinator.stopPlayerIfAny()
        // Any exception from stopping TTS is ignored so that the builtin clip still plays.
        try {
            ttsManagerProvider()?.stopAllAudio()
        } catch (_: Exception) {
        }
        val rawRes = when (type) {
            VipDictionaryType.ZH -> R.raw.welcome_zh
            VipDictionaryType.EN -> R.raw.welcome_en
            VipDictionaryType.JA -> R.raw.welcome_ja
            VipDictionaryType.KO -> R.raw.welcome_ko
            VipDictionaryType.FR -> R.raw.welcome_fr
            VipDictionaryType.DE -> R.raw.welcome_de
            VipDictionaryType.RU -> R.raw.welcome_ru
            VipDictionaryType.ES -> R.raw.welcome_es
        }
        audioCoordinator.playRawRes(rawRes)
    }

    fun previewTtsWelcome() {
        val type = currentDictTypeProvider()
        audioCoordinator.stopPlayerIfAny()
        // Stop any audio still playing before speaking the preview.
        try {
            ttsManagerProvider()?.stopAllAudio()
        } catch (_: Exception) {
        }

        val defaultText = VipConfigSupport.defaultWelcomeTextFor(type)
        // Reads the unsaved text in the field rather than prefs, so the preview matches current
        // edits. For example, a field holding only spaces falls back to the type's default text.
        val textToCheck = etWelcomeText.text?.toString().orEmpty()
        val finalText = if (textToCheck.isNotBlank()) textToCheck else defaultText
        val lang = when (type) {
            VipDictionaryType.ZH -> "ZH"
            VipDictionaryType.EN -> "EN"
            VipDictionaryType.JA -> "JA"
            VipDictionaryType.KO -> "KO"
            VipDictionaryType.FR -> "FR"
            VipDictionaryType.DE -> "DE"
            VipDictionaryType.RU -> "RU"
            VipDictionaryType.ES -> "ES"
        }
        // If the provider returns null, nothing is spoken and no tip is shown.
        ttsManagerProvider()?.speakZhWelcomeText(finalText, lang)
    }

    fun saveTtsWelcome() {
        val type = currentDictTypeProvider()
        // Stops only the coordinator's player; unlike the previews, TTS audio is not stopped here.
        audioCoordinator.stopPlayerIfAny()

        val defaultText = VipConfigSupport.defaultWelcomeTextFor(type)
        // A blank field is saved as the default text, so the stored TTS text is never blank after
        // this call.
        val text = etWelcomeText.text?.toString().orEmpty().ifBlank { defaultText }
        val prefsType = VipConfigSupport.toPrefsType(type)
        AppPrefs.setWelcomeText(context, prefsType, text)
        AppPrefs.setWelcomeMode(context, prefsType, "tts")
        setUiWelcomeMode("tts")
        rgWelcomeMode.check(R.id.rbWelcomeTts)
        switchWelcomePanel("tts")
        showTip("欢迎音已保存，将使用实时语音合成播放", true)
    }

    fun saveRecordedWelcome(recordedPath: String?) {
        val type = currentDictTypeProvider()
        // A null or blank path, or a file that does not exist, shows a failure tip (flag false)
        // and changes no prefs or UI state.
        if (recordedPath.isNullOrBlank() || !File(recordedPath).exists()) {
            showTip("请先录音，再保存为欢迎音", false)
            return
        }
        val prefsType = VipConfigSupport.toPrefsType(type)
        AppPrefs.setWelcomeRecordPath(context, prefsType, recordedPath)
        AppPrefs.setWelcomeMode(context, prefsType, "recorded")
        setUiWelcomeMode("recorded")
        rgWelcomeMode.check(R.id.rbWelcomeRecorded)
        switchWelcomePanel("recorded")
        showTip("已保存为录音欢迎音", true)
    }
}
