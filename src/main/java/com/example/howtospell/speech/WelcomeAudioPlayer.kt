/*
 * Plays a welcome clip for each dictionary, choosing the source from a stored mode: a recorded
 * file, text passed to a speaking callback, or a bundled raw resource. playWelcomeAudioForDict is
 * the entry point. It does nothing while recognition is running; otherwise it stops any previous
 * clip and then branches on the mode. The field welcomePlayer is the one shared MediaPlayer slot;
 * stopWelcomeAudio and the completion listeners clear it. Speech sent through speakZhWelcomeText
 * is not held in that slot, so stopWelcomeAudio does not stop it.
 */
package com.example.howtospell.speech

import android.content.Context
import android.media.MediaPlayer
import android.util.Log
import com.example.howtospell.R
import com.example.howtospell.main.DictionaryType
import com.example.howtospell.prefs.AppPrefs

/**
 * 专门负责「欢迎语与开场音频」逻辑的播放器。
 */
class WelcomeAudioPlayer(
    private val ctx: Context,
    private val isRecognizingNow: () -> Boolean,
    private val speakZhWelcomeText: (text: String, prefsType: String, onDone: (() -> Unit)?) -> Unit,
    private val voiceSelector: TtsVoiceSelector
) {

    /**
     * Holds the player that is now playing, or null when nothing is playing.
     */
    private var welcomePlayer: MediaPlayer? = null

    /** 停止当前欢迎语/开场音频播放。 */
    fun stopWelcomeAudio() {
        // Stop and release are guarded separately, so release still runs when stop throws on a
        // player in a bad state.
        try { welcomePlayer?.stop() } catch (_: Exception) {}
        try { welcomePlayer?.release() } catch (_: Exception) {}
        welcomePlayer = null
    }

    /**
     * 针对不同语种词典播放对应的开场/欢迎语。
     *
     * - 如果当前正在识别，则直接跳过。
     * - 按 prefsTypeOf(type) 读取 welcome_mode / welcome_record_path / welcome_text。
     * - 根据模式调用录音 / TTS / 内置 raw 资源。
     */
    fun playWelcomeAudioForDict(type: DictionaryType) {
        val isRec = isRecognizingNow()
        Log.i("TtsDebug", "playWelcomeAudioForDict() called, type=$type, isRecognizingNow=$isRec")
        if (isRec) return
        try {
            stopWelcomeAudio()
            val prefsType = voiceSelector.prefsTypeOf(type)
            // A blank stored mode becomes "builtin". Any value other than "recorded" or "tts" also
            // ends up playing the built-in clip.
            val mode = AppPrefs.getWelcomeMode(ctx, prefsType).ifBlank { "builtin" }
            Log.i("TtsDebug", "playWelcomeAudioForDict() prefsType=$prefsType, mode='$mode'")
            if (mode == "recorded") {
                val path = AppPrefs.getWelcomeRecordPath(ctx, prefsType)
                Log.i("TtsDebug", "playWelcomeAudioForDict() mode=recorded, path='$path'")
                if (path.isNotBlank()) {
                    playLocalFile(path)
                } else {
                    Log.i("TtsDebug", "playWelcomeAudioForDict() recorded path blank, fallback to builtin")
                    playBuiltin(type)
                }
                return
            }
            if (mode == "tts") {
                val raw = AppPrefs.getWelcomeText(ctx, prefsType)
                Log.i("TtsDebug", "playWelcomeAudioForDict() mode=tts, rawWelcomeText='$raw'")
                // Stored text that contains "中英文" on any dictionary other than EN is replaced by
                // the selector's default. The default is written back, so later calls read it
                // directly.
                val welcomeText = if (type != DictionaryType.EN && raw.contains("中英文")) {
                    Log.i("TtsDebug", "playWelcomeAudioForDict() detected legacy '中英文' text on non-EN dict, replace with default")
                    val def = voiceSelector.defaultWelcomeTextFor(type)
                    AppPrefs.setWelcomeText(ctx, prefsType, def)
                    def
                } else raw
                Log.i("TtsDebug", "playWelcomeAudioForDict() finalWelcomeText='$welcomeText', will call speakZhWelcomeText()")
                // 将欢迎语作为“中文文本 + prefsType”交给上层按当前语种选择音色。
                speakZhWelcomeText(welcomeText, prefsType.name, null)
                return
            }
            // 默认 / fallback：播放原有内置语音
            Log.i("TtsDebug", "playWelcomeAudioForDict() mode=builtin, playBuiltin for type=$type")
            playBuiltin(type)
        } catch (e: Exception) {
            // Failures while reading prefs or starting playback are only logged; the caller gets
            // no signal.
            Log.e("TtsManager", "playWelcomeAudioForDict error: ${e.message}", e)
            Log.e("TtsDebug", "playWelcomeAudioForDict() exception: ${e.message}", e)
        }
    }

    /** 播放内置的开场 raw 音频（fallback）。 */
    private fun playBuiltin(type: DictionaryType) {
        // This is a when expression with no else branch, so each DictionaryType value needs its
        // own raw resource here.
        val resId = when (type) {
            DictionaryType.ZH -> R.raw.welcome_zh
            DictionaryType.EN -> R.raw.welcome_en
            DictionaryType.JA -> R.raw.welcome_ja
            DictionaryType.KO -> R.raw.welcome_ko
            DictionaryType.RU -> R.raw.welcome_ru
            DictionaryType.FR -> R.raw.welcome_fr
            DictionaryType.DE -> R.raw.welcome_de
            DictionaryType.ES -> R.raw.welcome_es
        }
        try {
            // MediaPlayer.create returns null on failure, which leaves the slot null and turns the
            // safe calls below into no-ops.
            welcomePlayer = MediaPlayer.create(ctx, resId)
            // When playback finishes on its own, the player releases itself and clears the slot,
            // so a later stop has nothing left to do.
            welcomePlayer?.setOnCompletionListener { try { it.release() } catch (_: Exception) {}; welcomePlayer = null }
            welcomePlayer?.start()
        } catch (_: Exception) {}
    }

    /** 播放本地录音文件（出错时静默忽略）。 */
    private fun playLocalFile(path: String) {
        val mp = MediaPlayer()
        try {
            mp.setDataSource(path)
            mp.prepare()
            mp.setOnCompletionListener { try { it.release() } catch (_: Exception) {}; welcomePlayer = null }
            mp.start()
            // The slot is set only after start succeeds, so a file that fails to play never
            // occupies it.
            welcomePlayer = mp
        } catch (_: Exception) {
            // A deleted or unreadable file: this player is released.
            try { mp.release() } catch (_: Exception) {}
        }
    }
}
