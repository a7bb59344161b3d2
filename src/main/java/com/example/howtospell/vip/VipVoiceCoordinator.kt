/*
 * Ties the VIP page's voice choice to four radio buttons split across two RadioGroups and to the
 * saved preferences, reading the dictionary type from the provider on every call so the Chinese
 * and English lists switch without rebuilding the object. configureVoiceOptions writes each
 * option's label and key onto the buttons, with the key in the tag, and must run before
 * initVoiceSelectionFromPrefs and saveSelectedVoice, since both read keys from tags and only
 * visible buttons are considered. previewVoice stops current audio, then plays either a
 * cloned-voice sample or a bundled raw preview through VipAudioCoordinator. saveSelectedVoice
 * checks membership and clone-profile rules before writing, and handleAdoptResult stores an
 * adopted clone and re-syncs the selection.
 */
package com.example.howtospell.vip

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.util.Log
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import com.example.howtospell.R
import com.example.howtospell.prefs.AppPrefs
import com.example.howtospell.speech.PersonalVoiceSamplePlayer
import com.example.howtospell.speech.TtsManager
import java.util.Locale

/**
 * VIP 页面音色协调器：
 * - 根据当前词典类型动态配置音色列表
 * - 根据已保存的 voice key 初始化选中状态
 * - 负责试听多种音色（包括亲子复刻 embed 试听）
 * - 保存当前音色
 * - 处理亲子复刻录音结束后的“采纳结果”回写到 UI 与 Prefs
 *
 * 对外尽量提供“决策 + UI 绑定 + 调用外部功能”的入口，不直接管理 Activity 生命周期，
 * 也尽量不持有复杂状态。
 */
class VipVoiceCoordinator(
    private val context: Context,
    /**
     * 当前词典类型（ZH/EN），通过 provider 动态取值，确保与 Activity 中的状态保持一致
     */
    private val currentDictTypeProvider: () -> VipDictionaryType,
    // 音色相关 UI 控件
    private val rgVoiceRow1: RadioGroup,
    private val rgVoiceRow2: RadioGroup,
    private val rbVoice1: RadioButton,
    private val rbVoice2: RadioButton,
    private val rbVoice3: RadioButton,
    private val rbVoice4: RadioButton,
    // 与音频播放相关的协调器 & TTS
    private val audioCoordinator: VipAudioCoordinator,
    private val ttsManagerProvider: () -> TtsManager?,
    // 与 UI 交互的回调
    private val showTip: (message: String, success: Boolean) -> Unit
) {

    /**
     * 根据当前词典类型配置音色列表（动态显示 RadioButton）。
     */
    fun configureVoiceOptions() {
        val currentDictType = currentDictTypeProvider()
        val options = VipConfigSupport.buildVoiceOptions(currentDictType)
        val rbAll = listOf(rbVoice1, rbVoice2, rbVoice3, rbVoice4)

        // Buttons past the option count are hidden, unchecked and given a null tag, so a stale key
        // cannot be matched later; for example, with two options rbVoice3 and rbVoice4 go away and
        // the second row is hidden below.
        rbAll.forEachIndexed { index, rb ->
            if (index < options.size) {
                val opt = options[index]
                rb.visibility = View.VISIBLE
                rb.text = opt.label
                rb.tag = opt.key
            } else {
                rb.visibility = View.GONE
                rb.isChecked = false
                rb.tag = null
            }
        }

        // 选项不超过两个时将第二行整体隐藏，避免出现奇怪的空白区域
        rgVoiceRow2.visibility = if (options.size <= 2) View.GONE else View.VISIBLE
        // Drops any check left in the second row from the previous list, so a hidden or reused
        // button is not reported as selected by saveSelectedVoice.
        rgVoiceRow2.clearCheck()
    }

    /** 根据已保存的音色初始化选中状态。 */
    fun initVoiceSelectionFromPrefs() {
        val dictType = currentDictTypeProvider()
        val allButtons = allVoiceButtons()
        val saved = VipConfigSupport.getSavedVoiceName(context, dictType)
        val defaultKeyForType = VipConfigSupport.defaultVoiceKeyForType(dictType)

        Log.i(
            "PV_DEBUG",
            "VipVoiceCoordinator.initVoiceSelectionFromPrefs currentDictType=" + dictType +
                ", saved='" + saved + "', defaultKeyForType='" + defaultKeyForType + "', allTags=" + allButtons.map { it.tag }
        )

        // 选中规则：
        // 1) saved 优先（忽略大小写匹配）
        // 2) saved 没命中再用默认（默认本身就是 key）
        // 3) 都没有则兜底到第一个按钮，并回写保存
        val target = allButtons.firstOrNull { (it.tag as? String).equals(saved, ignoreCase = true) }
            ?: allButtons.firstOrNull { (it.tag as? String).equals(defaultKeyForType, ignoreCase = true) }
            ?: allButtons.firstOrNull()
            ?: rbVoice1

        Log.i(
            "PV_DEBUG",
            "VipVoiceCoordinator.initVoiceSelectionFromPrefs targetTag='" + target.tag + "', targetText='" + target.text + "'"
        )

        // A RadioGroup only manages its own direct children, so the check has to go through the
        // group that holds the target button.
        if (target.parent === rgVoiceRow1) rgVoiceRow1.check(target.id) else rgVoiceRow2.check(target.id)

        // The saved key is rewritten only when the pick differs from it, ignoring case, so a
        // fallback to the default or first button becomes the stored value. A matching saved key
        // causes no write.
        val pickedKey = target.tag as? String
        if (pickedKey != null && !pickedKey.equals(saved, ignoreCase = true)) {
            VipConfigSupport.saveVoiceName(context, dictType, pickedKey)
            Log.i("PV_DEBUG", "VipVoiceCoordinator.initVoiceSelectionFromPrefs rewrote saved voice to pickedKey='" + pickedKey + "'")
        }
    }

    /** 试听音色。 */
    fun previewVoice(voice: String) {
        val dictType = currentDictTypeProvider()
        // Keys are lowercased first, so "DragonLatestNeural#embed" becomes
        // "dragonlatestneural#embed", which takes the clone branch through its "dragon" substring,
        // and the English lookup below compares lowercase literals.
        val vKey = voice.lowercase(Locale.ROOT)

        Log.i(
            "PV_DEBUG",
            "VipVoiceCoordinator.previewVoice start currentDictType=" + dictType + ", inputVoice='" + voice + "', normalizedKey='" + vKey + "'"
        )

        // 停掉内置播放器与 TTS，避免叠音/抢音频焦点
        audioCoordinator.stopPlayerIfAny()
        // Errors from stopping TTS are ignored so that the preview still goes ahead.
        try { ttsManagerProvider()?.stopAllAudio() } catch (_: Exception) { }

        // 亲子复刻试听
        val isEmbedVoice = dictType == VipDictionaryType.ZH && (
            vKey.contains("dragon", true) || vKey.contains("embed", true)
            )

        // The clone sample is played by PersonalVoiceSamplePlayer, not from a raw resource, and
        // needs a stored speaker profile id. Without one the user is told to record first and
        // nothing plays.
        if (isEmbedVoice) {
            val profile = AppPrefs.getZhSpeakerProfileId(context).orEmpty()
            val hasProfile = profile.isNotBlank()
            val voiceNameZH = AppPrefs.getVoiceNameZH(context)

            Log.i(
                "PV_DEBUG",
                "VipVoiceCoordinator.previewVoice isEmbedVoice=true, currentDictType=" + dictType +
                    ", hasSpeakerId=" + hasProfile + ", voiceNameZH='" + voiceNameZH + "'"
            )

            if (profile.isBlank()) {
                showTip("请先在下方录音并制作复刻音色", false)
                return
            }

            PersonalVoiceSamplePlayer.play(
                context,
                profile,
                listener = object : PersonalVoiceSamplePlayer.Listener {
                    override fun onPrepared(mp: MediaPlayer) {
                        // Handing the prepared player to the audio coordinator lets a later
                        // stopPlayerIfAny call, such as one from the next preview, stop this
                        // sample too.
                        audioCoordinator.attachExternalPlayer(mp)
                        Log.i("PV_DEBUG", "VipVoiceCoordinator.previewVoice sample onPrepared")
                    }
                    override fun onCompletion() {
                        Log.i("PV_DEBUG", "VipVoiceCoordinator.previewVoice sample onCompletion")
                        audioCoordinator.stopPlayerIfAny()
                    }
                    override fun onError(message: String) {
                        Log.e("PV_DEBUG", "VipVoiceCoordinator.previewVoice sample onError, msg=" + message)
                        showTip("复刻试听失败，请稍后重试", false)
                    }
                }
            )
            return
        }

        // EN 强制优先匹配 preview_xxx
        val previewResStrict = resolvePreviewResForVoiceStrict(dictType, vKey)

        Log.i(
            "PV_DEBUG",
            "VipVoiceCoordinator.previewVoice resolved preview resId=" + previewResStrict +
                " for key='" + vKey + "', dictType=" + dictType
        )

        // A result of 0 means no preview resource was found for the key, and playRawRes is not
        // called.
        if (previewResStrict == 0) {
            showTip("试听暂时不可用，请稍后重试", false)
            return
        }

        audioCoordinator.playRawRes(previewResStrict)
    }

    /**
     * EN 类型：显式兜底映射（保证 en_gb_* / en-gb-*#edge 等都稳定命中 preview_xxx）
     */
    private fun resolvePreviewResForVoiceStrict(dictType: VipDictionaryType, key: String): Int {
        // For English, substring checks come first, so a key such as "en-gb-ollie#edge" still maps
        // to preview_en_gb_male. Then exact short keys are tried, and anything else falls through
        // to VipConfigSupport; other dictionary types go straight there.
        return when (dictType) {
            VipDictionaryType.EN -> {
                when {
                    key.contains("en-gb-ollie") -> R.raw.preview_en_gb_male
                    key.contains("en-gb-ada") -> R.raw.preview_en_gb_female
                    key.contains("en-us-brian") -> R.raw.preview_en_us_male
                    key.contains("en-us-emma") -> R.raw.preview_en_us_female

                    key == "en_gb_male" -> R.raw.preview_en_gb_male
                    key == "en_gb_female" -> R.raw.preview_en_gb_female
                    key == "en_us_male" -> R.raw.preview_en_us_male
                    key == "en_us_female" -> R.raw.preview_en_us_female

                    key == "gb_male" -> R.raw.preview_en_gb_male
                    key == "gb_female" -> R.raw.preview_en_gb_female
                    key == "us_male" -> R.raw.preview_en_us_male
                    key == "us_female" -> R.raw.preview_en_us_female

                    else -> VipConfigSupport.resolvePreviewResForVoice(context, dictType, key)
                }
            }
            else -> VipConfigSupport.resolvePreviewResForVoice(context, dictType, key)
        }
    }

    /** 保存当前选中的音色。 */
    fun saveSelectedVoice(): Boolean {
        val dictType = currentDictTypeProvider()
        // Row 1 is read before row 2, so if both groups hold a check, the row 1 button wins.
        val checkedId = when {
            rgVoiceRow1.checkedRadioButtonId != View.NO_ID -> rgVoiceRow1.checkedRadioButtonId
            rgVoiceRow2.checkedRadioButtonId != View.NO_ID -> rgVoiceRow2.checkedRadioButtonId
            else -> View.NO_ID
        }
        if (checkedId == View.NO_ID) {
            showTip("请先选择一个音色", false)
            return false
        }

        // Lookup by id needs the context to be an Activity; otherwise, or when the button has no
        // string tag, the method returns false without showing a tip.
        val rb = (context as? Activity)?.findViewById<RadioButton>(checkedId) ?: return false
        val newVoiceName = rb.tag as? String ?: return false

        val defaultKeyForType = VipConfigSupport.defaultVoiceKeyForType(dictType)
        val isDefault = newVoiceName.equals(defaultKeyForType, ignoreCase = true)
        val isEmbedVoice = dictType == VipDictionaryType.ZH && (newVoiceName.contains("dragon", true) || newVoiceName.contains("embed", true))

        // The default voice skips the membership check. Any other voice must pass
        // canSetNonDefaultVoice, which is told whether it is the clone voice, before the profile
        // check below runs.
        if (!isDefault) {
            if (!VipMembershipHelper.canSetNonDefaultVoice(context, isEmbedVoice)) return false
        }
        // A clone voice also needs a stored speaker profile id, so selecting it before adopting a
        // recording is refused.
        if (isEmbedVoice) {
            val speakerProfileId = AppPrefs.getZhSpeakerProfileId(context)
            if (speakerProfileId.isNullOrBlank()) {
                showTip("当前没有可用的复刻音色，请先完成复刻并采纳", false)
                return false
            }
        }

        // The tip and the true result only follow a write, so callers can treat true as "saved".
        VipConfigSupport.saveVoiceName(context, dictType, newVoiceName)
        showTip("已设置为该音色", true)
        return true
    }

    /**
     * 处理亲子复刻录音界面返回的“采纳结果”。
     */
    fun handleAdoptResult(data: Intent?): Boolean {
        // Returns false only when both extras are missing or blank, for example when data is null.
        // In that case prefs and the UI are left untouched.
        val adoptedSpeakerId = data?.getStringExtra("adopted_speaker_profile_id").orEmpty()
        val adoptedDisplayName = data?.getStringExtra("adopted_voice_name_zh").orEmpty()
        if (adoptedSpeakerId.isBlank() && adoptedDisplayName.isBlank()) return false

        // A blank id keeps the existing profile id, while the display name always gets written,
        // falling back to "DragonLatestNeural#embed" when blank.
        if (adoptedSpeakerId.isNotBlank()) AppPrefs.setZhSpeakerProfileId(context, adoptedSpeakerId)
        AppPrefs.setVoiceNameZH(context, adoptedDisplayName.ifBlank { "DragonLatestNeural#embed" })

        Log.i(
            "PV_DEBUG",
            "VipVoiceCoordinator.handleAdoptResult after save: voiceNameZH=" + AppPrefs.getVoiceNameZH(context) +
                ", hasSpeakerId=" + AppPrefs.getZhSpeakerProfileId(context).isNullOrBlank().not()
        )

        // Re-runs selection so the radio buttons match the prefs just written. Like any call to
        // initVoiceSelectionFromPrefs, this may also rewrite the saved voice key.
        initVoiceSelectionFromPrefs()

        Log.i(
            "PV_DEBUG",
            "VipVoiceCoordinator.handleAdoptResult after initVoiceSelectionFromPrefs: voiceNameZH=" + AppPrefs.getVoiceNameZH(context) +
                ", hasSpeakerId=" + AppPrefs.getZhSpeakerProfileId(context).isNullOrBlank().not() +
                ", checkedRow1=" + rgVoiceRow1.checkedRadioButtonId +
                ", checkedRow2=" + rgVoiceRow2.checkedRadioButtonId
        )

        // The success tip is shown whenever at least one of the two extras was present.
        showTip("复刻音色已生效", true)
        return true
    }

    // ------------ 辅助方法 ------------

    fun allVoiceButtons(): List<RadioButton> =
        listOf(rbVoice1, rbVoice2, rbVoice3, rbVoice4).filter { it.visibility == View.VISIBLE }

}
