/*
 * Acts as a central table of per-language settings for the dictionary feature. It maps a language
 * code string to VipDictionaryType and on to AppPrefs.DictType, and supplies each type's default
 * greeting, voice key and dictionary key along with the voice and dictionary choices offered for
 * it. The get and save pairs route a VipDictionaryType to the matching per-language AppPrefs
 * getter or setter, so callers hold a single type value instead of choosing among eight preference
 * accessors. resolvePreviewResForVoice turns a voice key into a raw resource ID for a sample clip.
 * The object holds no state of its own; every persisted value lives in AppPrefs.
 */
package com.example.howtospell.vip

import android.annotation.SuppressLint
import android.content.Context
import com.example.howtospell.prefs.AppPrefs

object VipConfigSupport {
    /**
     * Matching ignores case, so "ja" and "Ja" both give JA, while null, an empty string or any
     * unlisted code such as "jp" falls through to EN rather than failing.
     */
    fun parseDictType(raw: String?): VipDictionaryType {
        return when (raw?.uppercase()) {
            "EN" -> VipDictionaryType.EN
            "DE" -> VipDictionaryType.DE
            "ES" -> VipDictionaryType.ES
            "FR" -> VipDictionaryType.FR
            "RU" -> VipDictionaryType.RU
            "JA" -> VipDictionaryType.JA
            "KO" -> VipDictionaryType.KO
            "ZH" -> VipDictionaryType.ZH
            else -> VipDictionaryType.EN
        }
    }

    /**
     * Maps each constant to the one of the same name; because this when is an expression with no
     * else branch, adding a VipDictionaryType constant stops compilation here and in the other
     * expression-style whens below until it gets a branch.
     */
    fun toPrefsType(type: VipDictionaryType): AppPrefs.DictType {
        return when (type) {
            VipDictionaryType.EN -> AppPrefs.DictType.EN
            VipDictionaryType.DE -> AppPrefs.DictType.DE
            VipDictionaryType.ES -> AppPrefs.DictType.ES
            VipDictionaryType.FR -> AppPrefs.DictType.FR
            VipDictionaryType.RU -> AppPrefs.DictType.RU
            VipDictionaryType.JA -> AppPrefs.DictType.JA
            VipDictionaryType.KO -> AppPrefs.DictType.KO
            VipDictionaryType.ZH -> AppPrefs.DictType.ZH
        }
    }

    /**
     * Returns a fixed Chinese prompt per type; the seven foreign-language types share one sentence
     * pattern that differs only in the language pair, while ZH uses a different sentence.
     */
    fun defaultWelcomeTextFor(type: VipDictionaryType): String {
        return when (type) {
            VipDictionaryType.EN -> "你好，滴声后请说需要翻译的中英文。"
            VipDictionaryType.DE -> "你好，滴声后请说需要翻译的中德文。"
            VipDictionaryType.ES -> "你好，滴声后请说需要翻译的中西文。"
            VipDictionaryType.FR -> "你好，滴声后请说需要翻译的中法文。"
            VipDictionaryType.RU -> "你好，滴声后请说需要翻译的中俄文。"
            VipDictionaryType.JA -> "你好，滴声后请说需要翻译的中日文。"
            VipDictionaryType.KO -> "你好，滴声后请说需要翻译的中韩文。"
            VipDictionaryType.ZH -> "你好，滴声后请说要查的汉字。"
        }
    }

    /**
     * Each default key also appears in buildVoiceOptions for the same type; for EN and ZH it is
     * the first entry there, for the other six it is the second, so editing either function means
     * checking the other.
     */
    fun defaultVoiceKeyForType(type: VipDictionaryType): String {
        return when (type) {
            VipDictionaryType.EN -> "en-GB-OllieMultilingualNeural"
            VipDictionaryType.DE -> "de-DE-SeraphinaMultilingualNeural"
            VipDictionaryType.ES -> "es-ES-ElviraNeural"
            VipDictionaryType.FR -> "fr-FR-VivienneMultilingualNeural"
            VipDictionaryType.RU -> "ru-RU-SvetlanaNeural"
            VipDictionaryType.JA -> "ja-JP-NanamiNeural"
            VipDictionaryType.KO -> "ko-KR-SunHiNeural"
            VipDictionaryType.ZH -> "zh-CN-XiaoxiaoNeural"
        }
    }

    /**
     * Each key here is one of the buildDictOptions keys for that type and equals the blank-value
     * replacement in getSavedDictProvider, so these three places must change together.
     */
    fun defaultDictKeyForCurrentType(type: VipDictionaryType): String {
        return when (type) {
            VipDictionaryType.ZH -> "hanyuguoxue"
            VipDictionaryType.JA -> "youdao"
            VipDictionaryType.KO -> "youdao"
            VipDictionaryType.FR -> "youdao"
            VipDictionaryType.DE -> "godic"
            VipDictionaryType.RU -> "qianyi"
            VipDictionaryType.ES -> "wordreference"
            VipDictionaryType.EN -> "iciba"
        }
    }

    /**
     * The first field is the voice key that saveVoiceName stores and resolvePreviewResForVoice
     * matches against; the second is a Chinese label.
     */
    fun buildVoiceOptions(type: VipDictionaryType): List<VoiceOption> {
        return when (type) {
            VipDictionaryType.EN -> listOf(
                VoiceOption("en-GB-OllieMultilingualNeural", "英式英语-男声"),
                VoiceOption("en-GB-AdaMultilingualNeural", "英式英语-女声"),
                VoiceOption("en-US-BrianMultilingualNeural", "美式英语-男声"),
                VoiceOption("en-US-EmmaMultilingualNeural", "美式英语-女声")
            )
            VipDictionaryType.DE -> listOf(
                VoiceOption("de-DE-FlorianMultilingualNeural", "德语-男声"),
                VoiceOption("de-DE-SeraphinaMultilingualNeural", "德语-女声")
            )
            VipDictionaryType.ES -> listOf(
                VoiceOption("es-ES-AlvaroNeural", "西班牙语-男声"),
                VoiceOption("es-ES-ElviraNeural", "西班牙语-女声")
            )
            VipDictionaryType.FR -> listOf(
                VoiceOption("fr-FR-RemyMultilingualNeural", "法语-男声"),
                VoiceOption("fr-FR-VivienneMultilingualNeural", "法语-女声")
            )
            VipDictionaryType.RU -> listOf(
                VoiceOption("ru-RU-DmitryNeural", "俄语-男声"),
                VoiceOption("ru-RU-SvetlanaNeural", "俄语-女声")
            )
            VipDictionaryType.JA -> listOf(
                VoiceOption("ja-JP-KeitaNeural", "日语-男声"),
                VoiceOption("ja-JP-NanamiNeural", "日语-女声")
            )
            VipDictionaryType.KO -> listOf(
                VoiceOption("ko-KR-InJoonNeural", "韩语-男声"),
                VoiceOption("ko-KR-SunHiNeural", "韩语-女声")
            )
            // ZH alone lists three voices; the third key matches none of the patterns in
            // resolvePreviewResForVoice, so its preview goes to the ZH candidates and then
            // preview_sample.
            VipDictionaryType.ZH -> listOf(
                VoiceOption("zh-CN-XiaoxiaoNeural", "汉语-女声"),
                VoiceOption("zh-CN-YunyangNeural", "汉语-男声"),
                VoiceOption("DragonLatestNeural#embed", "复刻音色（先在下方录音后制作复刻）")
            )
        }
    }

    /**
     * Keys are compared as exact strings, and the same key can appear under several types, so a
     * key by itself does not identify the language it was chosen for.
     */
    fun buildDictOptions(type: VipDictionaryType): List<DictOption> {
        return when (type) {
            VipDictionaryType.ZH -> listOf(
                DictOption("hanyuguoxue", "汉语国学词典（信息全面，适合学习）"),
                DictOption("baidu", "百度汉语（收录广泛，查询便捷）"),
                DictOption("zdic", "汉典（词库丰富，释义详尽）")
            )
            VipDictionaryType.JA -> listOf(
                DictOption("youdao", "有道日语词典（适合中国日语学习者）"),
                DictOption("dictasia", "DICT.ASIA（另一种选择）"),
                DictOption("weblio", "Weblio词典（词汇丰富，需要翻墙）")
            )
            VipDictionaryType.KO -> listOf(
                DictOption("youdao", "有道韩语词典（适合中国韩语学习者）"),
                DictOption("glosbe", "Glosbe韩中词典（词汇丰富）"),
                DictOption("naver", "Naver韩中词典（内容丰富，需要翻墙）"),
                DictOption("daum", "Daum韩中词典（简短解释，需要翻墙）")
            )
            VipDictionaryType.FR -> listOf(
                DictOption("frdic", "法语助手（使用广泛，内容详实）"),
                DictOption("Reverso", "Reverso法语词典（例句丰富）"),
                DictOption("youdao", "有道法语词典（内容相对详实）")
            )
            VipDictionaryType.DE -> listOf(
                DictOption("godic", "德语助手（适合中国德语学习者）"),
                DictOption("leo", "LEO 词典（词汇专业，社区活跃）"),
                DictOption("pons", "PONS词典（权威详实，例句丰富）")
            )
            VipDictionaryType.RU -> listOf(
                DictOption("qianyi", "千亿俄语在线词典（例句丰富）"),
                DictOption("glosbe", "glosbe俄语词典（语料广泛）"),
                DictOption("bkrs", "大БКРС词典（权威详尽，需要翻墙）")
            )
            VipDictionaryType.ES -> listOf(
                DictOption("wordreference", "WordReference词典（覆盖常用，有论坛）"),
                DictOption("reverso", "Reverso词典（例句丰富）"),
                DictOption("glosbe", "glosbe西班牙语词典（语料广泛）"),
                DictOption("esdict", "西语助手（词汇量大，释义详细）")
            )
            VipDictionaryType.EN -> listOf(
                DictOption("cambridge", "Cambridge词典（权威、高质量例句）"),
                DictOption("youdao", "有道词典（常用、中文释义全）"),
                DictOption("iciba", "爱词霸词典（学习应试用途、释义清楚）"),
                DictOption("bing", "Bing词典（多源聚合、有图有真相）")
            )
        }
    }

    /**
     * Returns whatever AppPrefs returns for that type; unlike getSavedDictProvider, no replacement
     * for a blank value is applied here.
     */
    fun getSavedVoiceName(ctx: Context, type: VipDictionaryType): String {
        return when (type) {
            VipDictionaryType.EN -> AppPrefs.getVoiceNameEN(ctx)
            VipDictionaryType.DE -> AppPrefs.getVoiceNameDE(ctx)
            VipDictionaryType.ES -> AppPrefs.getVoiceNameES(ctx)
            VipDictionaryType.FR -> AppPrefs.getVoiceNameFR(ctx)
            VipDictionaryType.RU -> AppPrefs.getVoiceNameRU(ctx)
            VipDictionaryType.JA -> AppPrefs.getVoiceNameJA(ctx)
            VipDictionaryType.KO -> AppPrefs.getVoiceNameKO(ctx)
            VipDictionaryType.ZH -> AppPrefs.getVoiceNameZH(ctx)
        }
    }

    /**
     * Writes only the preference for the given type; the voice settings of the other seven types
     * are left untouched.
     */
    fun saveVoiceName(ctx: Context, type: VipDictionaryType, voice: String) {
        when (type) {
            VipDictionaryType.EN -> AppPrefs.setVoiceNameEN(ctx, voice)
            VipDictionaryType.DE -> AppPrefs.setVoiceNameDE(ctx, voice)
            VipDictionaryType.ES -> AppPrefs.setVoiceNameES(ctx, voice)
            VipDictionaryType.FR -> AppPrefs.setVoiceNameFR(ctx, voice)
            VipDictionaryType.RU -> AppPrefs.setVoiceNameRU(ctx, voice)
            VipDictionaryType.JA -> AppPrefs.setVoiceNameJA(ctx, voice)
            VipDictionaryType.KO -> AppPrefs.setVoiceNameKO(ctx, voice)
            VipDictionaryType.ZH -> AppPrefs.setVoiceNameZH(ctx, voice)
        }
    }

    /**
     * A blank stored value, whitespace included, reads back as the type's default key from
     * defaultDictKeyForCurrentType; the stored value itself is not rewritten by this read.
     */
    fun getSavedDictProvider(ctx: Context, type: VipDictionaryType): String {
        return when (type) {
            VipDictionaryType.EN -> AppPrefs.getDictProviderEN(ctx).ifBlank { "iciba" }
            VipDictionaryType.DE -> AppPrefs.getDictProviderDE(ctx).ifBlank { "godic" }
            VipDictionaryType.ES -> AppPrefs.getDictProviderES(ctx).ifBlank { "wordreference" }
            VipDictionaryType.FR -> AppPrefs.getDictProviderFR(ctx).ifBlank { "youdao" }
            VipDictionaryType.RU -> AppPrefs.getDictProviderRU(ctx).ifBlank { "qianyi" }
            VipDictionaryType.JA -> AppPrefs.getDictProviderJA(ctx).ifBlank { "youdao" }
            VipDictionaryType.KO -> AppPrefs.getDictProviderKO(ctx).ifBlank { "youdao" }
            VipDictionaryType.ZH -> AppPrefs.getDictProviderZH(ctx).ifBlank { "hanyuguoxue" }
        }
    }

    /**
     * Stores the key as given, with no check that it is one of the buildDictOptions keys for the
     * type.
     */
    fun saveDictProvider(ctx: Context, type: VipDictionaryType, key: String) {
        when (type) {
            VipDictionaryType.EN -> AppPrefs.setDictProviderEN(ctx, key)
            VipDictionaryType.DE -> AppPrefs.setDictProviderDE(ctx, key)
            VipDictionaryType.ES -> AppPrefs.setDictProviderES(ctx, key)
            VipDictionaryType.FR -> AppPrefs.setDictProviderFR(ctx, key)
            VipDictionaryType.RU -> AppPrefs.setDictProviderRU(ctx, key)
            VipDictionaryType.JA -> AppPrefs.setDictProviderJA(ctx, key)
            VipDictionaryType.KO -> AppPrefs.setDictProviderKO(ctx, key)
            VipDictionaryType.ZH -> AppPrefs.setDictProviderZH(ctx, key)
        }
    }

    /**
     * Returns the raw resource ID of a preview clip for the voice, or 0 when no candidate name
     * exists in this package; the annotation silences the lint warning on getIdentifier.
     */
    @SuppressLint("DiscouragedApi")
    fun resolvePreviewResForVoice(context: Context, currentDictType: VipDictionaryType, voice: String): Int {
        // Lowercasing lets the lowercase patterns below match stored keys, e.g.
        // "en-GB-OllieMultilingualNeural" becomes "en-gb-olliemultilingualneural", which contains
        // "en-gb-ollie" and so yields preview_en_gb_male.
        val v = voice.lowercase()
        val candidates = mutableListOf<String>()
        // Branches test by substring and the first hit wins, so a key only has to contain the
        // locale-and-name prefix, and a recognised voice adds exactly one named clip.
        when {
            "zh-cn-xiaoxiao" in v -> candidates += "preview_zh_female"
            "zh-cn-yunyang" in v -> candidates += "preview_zh_male"
            "en-gb-ollie" in v -> candidates += "preview_en_gb_male"
            "en-gb-ada" in v -> candidates += "preview_en_gb_female"
            "en-us-brian" in v -> candidates += "preview_en_us_male"
            "en-us-emma" in v -> candidates += "preview_en_us_female"
            "ja-jp-keita" in v -> candidates += "preview_ja_male"
            "ja-jp-nanami" in v -> candidates += "preview_ja_female"
            "ko-kr-injoon" in v -> candidates += "preview_ko_male"
            "ko-kr-sunhi" in v -> candidates += "preview_ko_female"
            "fr-fr-remy" in v -> candidates += "preview_fr_male"
            "fr-fr-vivienne" in v -> candidates += "preview_fr_female"
            "de-de-florian" in v -> candidates += "preview_de_male"
            "de-de-seraphina" in v -> candidates += "preview_de_female"
            "ru-ru-dmitry" in v -> candidates += "preview_ru_male"
            "ru-ru-svetlana" in v -> candidates += "preview_ru_female"
            "es-es-alvaro" in v -> candidates += "preview_es_male"
            "es-es-elvira" in v -> candidates += "preview_es_female"
            else -> {
                // Unknown voice: try the language's own previews first
                when (currentDictType) {
                    // List order sets preference: for an unrecognised ZH voice such as the
                    // "#embed" key, preview_zh_female is tried before preview_zh_male, whereas EN
                    // and ES try a male clip first.
                    VipDictionaryType.ZH -> candidates += listOf("preview_zh_female", "preview_zh_male")
                    VipDictionaryType.EN -> candidates += listOf("preview_en_gb_male", "preview_en_us_male")
                    VipDictionaryType.JA -> candidates += listOf("preview_ja_female", "preview_ja_male")
                    VipDictionaryType.KO -> candidates += listOf("preview_ko_female", "preview_ko_male")
                    VipDictionaryType.FR -> candidates += listOf("preview_fr_female", "preview_fr_male")
                    VipDictionaryType.DE -> candidates += listOf("preview_de_female", "preview_de_male")
                    VipDictionaryType.RU -> candidates += listOf("preview_ru_female", "preview_ru_male")
                    VipDictionaryType.ES -> candidates += listOf("preview_es_male", "preview_es_female")
                }
            }
        }
        // Appended in every case, so a generic clip is always the last name tried, whether or not
        // the voice was recognised.
        candidates += "preview_sample"
        // Tries candidates in list order and returns the first that exists; getIdentifier yields 0
        // for a missing name, which is why a 0 result moves on to the next candidate.
        for (name in candidates) {
            @SuppressLint("DiscouragedApi")
            val resId = context.resources.getIdentifier(name, "raw", context.packageName)
            if (resId != 0) return resId
        }
        // Reached only when even preview_sample is absent; 0 is never a valid Android resource ID,
        // so callers have to treat it as no preview.
        return 0
    }
}
