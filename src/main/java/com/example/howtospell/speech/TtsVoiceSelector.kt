/*
 * Maps voice name strings to speech locales and picks voices from the user's AppPrefs settings,
 * using hardcoded voice names when a setting is blank. Nothing is stored between calls, so each
 * picker reads the current settings. The pair pickers return a target-language voice together with
 * a matching Chinese voice. pickWelcomeVoiceForDict returns a Chinese voice for JA, KO, RU and ES,
 * keyed to the chosen foreign voice. For EN, FR and DE it returns the user's own voice in that
 * language.
 */
package com.example.howtospell.speech

import android.content.Context

import com.example.howtospell.main.DictionaryType
import com.example.howtospell.prefs.AppPrefs

import java.util.Locale

/**
 * 集中管理“音色到语言 / 语言到音色”的映射，避免在多处重复硬编码。
 * 这里只放轻量逻辑，不做缓存。
 */
class TtsVoiceSelector(private val ctx: Context) {

    // —— 通用：voice -> speech locale ——
    fun localeFromVoice(voice: String): String {
        // Matching is case-insensitive and by substring, tried in the order listed, so the first
        // tag found wins. For example, "en-gb-RyanNeural" yields "en-GB". A name with none of
        // these tags, including an empty one, gives "en-US".
        val v = voice.trim()
        return when {
            v.contains("de-DE", true) -> "de-DE"
            v.contains("fr-FR", true) -> "fr-FR"
            v.contains("en-GB", true) -> "en-GB"
            v.contains("en-US", true) -> "en-US"
            v.contains("zh-CN", true) -> "zh-CN"
            v.contains("ja-JP", true) -> "ja-JP"
            v.contains("ko-KR", true) -> "ko-KR"
            v.contains("ru-RU", true) -> "ru-RU"
            v.contains("es-ES", true) -> "es-ES"
            else -> "en-US" // 防御性兜底，避免空
        }
    }

    /**
     * Unlike localeFromVoice, this checks US before GB and does no trim. Any non-English voice,
     * such as a French one, comes back as "en-US".
     */
    fun englishLangFromVoice(voice: String): String = when {
        voice.contains("en-US", true) -> "en-US"
        voice.contains("en-GB", true) -> "en-GB"
        else -> "en-US"
    }

    // —— 合成语言 -> 用户设定的音色，未设定时用默认音色（英语默认 OllieMultilingual；中文默认 Xiaoxiao）——
    fun pickVoiceForLocale(locale: String): String {
        // Lowercasing with Locale.ROOT lets "ZH-cn" match regardless of the device locale. Because
        // this is a prefix test, "zh-TW" also uses the Chinese setting. A blank setting (empty or
        // whitespace only) falls back to the default. Unknown locales use the English setting.
        val loc = locale.lowercase(Locale.ROOT)
        return when {
            loc.startsWith("zh") -> AppPrefs.getVoiceNameZH(ctx).ifBlank { "zh-CN-XiaoxiaoNeural" }
            loc.startsWith("en") -> AppPrefs.getVoiceNameEN(ctx).ifBlank { "en-GB-OllieMultilingualNeural" }
            loc.startsWith("fr") -> AppPrefs.getVoiceNameFR(ctx).ifBlank { "fr-FR-VivienneMultilingualNeural" }
            loc.startsWith("de") -> AppPrefs.getVoiceNameDE(ctx).ifBlank { "de-DE-SeraphinaMultilingualNeural" }
            loc.startsWith("ja") -> AppPrefs.getVoiceNameJA(ctx).ifBlank { "ja-JP-NanamiNeural" }
            loc.startsWith("ko") -> AppPrefs.getVoiceNameKO(ctx).ifBlank { "ko-KR-SunHiNeural" }
            loc.startsWith("ru") -> AppPrefs.getVoiceNameRU(ctx).ifBlank { "ru-RU-SvetlanaNeural" }
            loc.startsWith("es") -> AppPrefs.getVoiceNameES(ctx).ifBlank { "es-ES-ElviraNeural" }
            else -> AppPrefs.getVoiceNameEN(ctx).ifBlank { "en-GB-OllieMultilingualNeural" }
        }
    }

    // 根据用户设置选择日/中近音色（使用 AppPrefs 的辅助方法）
    fun pickJaCnVoicesByPreference(): Pair<String, String> {
        // A failing JA lookup counts as empty. The Nanami
        // pair results whenever neither names Keita.
        val base = AppPrefs.getVoiceName(ctx)
        val ja = runCatching { AppPrefs.getVoiceNameJA(ctx) }.getOrNull().orEmpty()
        // The check is a case-insensitive substring test on both the JA setting and the main
        // voice. So a main voice naming Keita selects the Keita pair even when the JA setting
        // names Nanami.
        return if (ja.contains("ja-JP-KeitaNeural", true) || base.contains("ja-JP-KeitaNeural", true)) {
            "ja-JP-KeitaNeural" to "zh-CN-YunyangNeural"
        } else {
            "ja-JP-NanamiNeural" to "zh-CN-XiaochenNeural"
        }
    }

    // 根据用户设置选择韩/中近音色
    fun pickKoCnVoicesByPreference(): Pair<String, String> {
        val base = AppPrefs.getVoiceName(ctx)
        // A throwing KO lookup becomes an empty string, which leaves the main voice as the only
        // deciding input. With no InJoon match, the SunHi pair is returned.
        val ko = runCatching { AppPrefs.getVoiceNameKO(ctx) }.getOrNull().orEmpty()
        return if (ko.contains("ko-KR-InJoonNeural", true) || base.contains("ko-KR-InJoonNeural", true)) {
            "ko-KR-InJoonNeural" to "zh-CN-YunfengNeural"
        } else {
            "ko-KR-SunHiNeural" to "zh-CN-XiaomoNeural"
        }
    }

    // 根据用户设置选择俄/中近音色
    fun pickRuCnVoicesByPreference(): Pair<String, String> {
        val base = AppPrefs.getVoiceName(ctx)
        val ru = runCatching { AppPrefs.getVoiceNameRU(ctx) }.getOrNull().orEmpty()
        // Same rule as the JA and KO pickers: Dmitry in either the RU setting or the main voice
        // selects the Dmitry pair.
        return if (ru.contains("ru-RU-DmitryNeural", true) || base.contains("ru-RU-DmitryNeural", true)) {
            "ru-RU-DmitryNeural" to "zh-CN-YunhaoNeural"
        } else {
            "ru-RU-SvetlanaNeural" to "zh-CN-XiaoxiaoMultilingualNeural"
        }
    }

    // 根据用户设置选择西/中近音色
    fun pickEsCnVoicesByPreference(): Pair<String, String> {
        val base = AppPrefs.getVoiceName(ctx)
        val es = runCatching { AppPrefs.getVoiceNameES(ctx) }.getOrNull().orEmpty()
        // Alvaro in either the ES setting or the main voice selects the Alvaro pair; otherwise the
        // Elvira pair is returned.
        return if (es.contains("es-ES-AlvaroNeural", true) || base.contains("es-ES-AlvaroNeural", true)) {
            "es-ES-AlvaroNeural" to "zh-CN-YunfengNeural"
        } else {
            "es-ES-ElviraNeural" to "zh-CN-XiaomengNeural"
        }
    }

    /** 取主音色为基准，按词典类型叠加“近音选择” —— PrefsType 版本 */
    fun pickWelcomeVoiceForDict(prefsType: String): String {
        // This is evaluated on every call, although only the "ZH" branch uses it.
        val zhAuto = AppPrefs.getVoiceNameZH(ctx).ifBlank { "zh-CN-XiaoxiaoNeural" }
        // Uppercasing lets "ja" and "Ja" reach the JA branch. Any unrecognised type gets Xiaoxiao.
        return when (prefsType.uppercase(Locale.ROOT)) {
            "ZH" -> zhAuto

            "EN" -> {
                // This returns the user's English voice itself, not a Chinese one.
                val eng = AppPrefs.getVoiceNameEN(ctx)
                if (eng.isNotBlank()) eng
                else "zh-CN-XiaoxiaoNeural"
            }

            "JA" -> {
                // Only the JA setting is read here, not the main voice, and without runCatching.
                // For example, "ja-JP-KeitaNeural" lowercases to contain "ja-jp-keita" and gives
                // Yunyang. A blank setting gives Xiaoxiao here, where pickJaCnVoicesByPreference
                // would give Xiaochen.
                val base = AppPrefs.getVoiceNameJA(ctx).lowercase(Locale.ROOT)
                when {
                    base.contains("ja-jp-keita") -> "zh-CN-YunyangNeural"
                    base.contains("ja-jp-nanami") -> "zh-CN-XiaochenNeural"
                    else -> "zh-CN-XiaoxiaoNeural"
                }
            }

            "KO" -> {
                // Only the KO setting decides. Any name other than InJoon or SunHi gives Xiaoxiao.
                val base = AppPrefs.getVoiceNameKO(ctx).lowercase(Locale.ROOT)
                when {
                    base.contains("ko-kr-injoon") -> "zh-CN-YunfengNeural"
                    base.contains("ko-kr-sunhi") -> "zh-CN-XiaomoNeural"
                    else -> "zh-CN-XiaoxiaoNeural"
                }
            }

            "RU" -> {
                // Only the RU setting decides. Any name other than Dmitry or Svetlana gives
                // Xiaoxiao.
                val base = AppPrefs.getVoiceNameRU(ctx).lowercase(Locale.ROOT)
                when {
                    base.contains("ru-ru-dmitry") -> "zh-CN-YunhaoNeural"
                    base.contains("ru-ru-svetlana") -> "zh-CN-XiaoxiaoMultilingualNeural"
                    else -> "zh-CN-XiaoxiaoNeural"
                }
            }

            "FR" -> {
                // 使用用户设定的 FR 主音色（或兜底）
                val fr = AppPrefs.getVoiceNameFR(ctx)
                // The French voice is returned as is. Only a blank setting switches to a Chinese
                // voice.
                if (fr.isNotBlank()) fr else "zh-CN-XiaoxiaoNeural"
            }

            "DE" -> {
                // 直接用 DE 主音色（或兜底）
                val de = AppPrefs.getVoiceNameDE(ctx)
                // As with FR, a non-blank DE setting is returned unchanged.
                if (de.isNotBlank()) de else "zh-CN-XiaoxiaoNeural"
            }

            "ES" -> {
                // Only the ES setting decides. Any name other than Alvaro or Elvira gives
                // Xiaoxiao.
                val base = AppPrefs.getVoiceNameES(ctx).lowercase(Locale.ROOT)
                when {
                    base.contains("es-es-alvaro") -> "zh-CN-YunfengNeural"
                    base.contains("es-es-elvira") -> "zh-CN-XiaomengNeural"
                    else -> "zh-CN-XiaoxiaoNeural"
                }
            }

            else -> "zh-CN-XiaoxiaoNeural"
        }
    }

    /**
     * The when has no else branch, so a new DictionaryType constant fails to compile until it gets
     * a welcome text here.
     */
    fun defaultWelcomeTextFor(type: DictionaryType): String = when (type) {
        DictionaryType.ZH -> "你好，滴声后请说需要翻译的中文。"
        DictionaryType.EN -> "你好，滴声后请说需要翻译的中英文。"
        DictionaryType.JA -> "你好，滴声后请说需要翻译的中日文。"
        DictionaryType.KO -> "你好，滴声后请说需要翻译的中韩文。"
        DictionaryType.RU -> "你好，滴声后请说需要翻译的中俄文。"
        DictionaryType.FR -> "你好，滴声后请说需要翻译的中法文。"
        DictionaryType.DE -> "你好，滴声后请说需要翻译的中德文。"
        DictionaryType.ES -> "你好，滴声后请说需要翻译的中西文。"
    }

    /**
     * This is an exhaustive one-to-one mapping. Adding a DictionaryType constant requires a
     * matching AppPrefs.DictType case.
     */
    fun prefsTypeOf(type: DictionaryType): AppPrefs.DictType = when (type) {
        DictionaryType.EN -> AppPrefs.DictType.EN
        DictionaryType.JA -> AppPrefs.DictType.JA
        DictionaryType.KO -> AppPrefs.DictType.KO
        DictionaryType.RU -> AppPrefs.DictType.RU
        DictionaryType.FR -> AppPrefs.DictType.FR
        DictionaryType.DE -> AppPrefs.DictType.DE
        DictionaryType.ES -> AppPrefs.DictType.ES
        DictionaryType.ZH -> AppPrefs.DictType.ZH
    }


}
