/*
 * Keeps the app's user settings in Android SharedPreferences: a text-to-speech voice name, welcome
 * mode, welcome recording path, welcome text and dictionary provider ID for each language, plus
 * the translator engine and the agreement flag. All of these live in the "settings" file, while
 * the speaker profile ID lives in a separate VIP file. Each getter reads its key with a fallback,
 * and many first try a per-language key, then an older single global key, then a built-in default.
 * Some getters map old provider IDs to new ones on every read but never write the result back.
 * Every write goes through apply(), and init must run before the methods that take no Context.
 */
package com.example.howtospell.prefs

import android.annotation.SuppressLint
import android.content.Context

object AppPrefs {

    /**
     * The generic dispatchers use these eight values, and each constant's name also forms part of
     * the welcome mode and record keys. Renaming a constant therefore changes the keys it reads
     * and writes.
     */
    enum class DictType { ZH, EN, FR, DE, JA, KO, RU, ES }

    /**
     * Every key below except the speaker profile ID is stored in this file. Renaming it would make
     * all existing settings appear unset.
     */
    private const val FILE = "settings"

    /**
     * This is the older global voice key. getVoiceName reads it directly, and getVoiceNameEN uses
     * it as the fallback when no English-specific voice is stored.
     */
    private const val KEY_VOICE = "tts_voice_name"
    private const val KEY_VOICE_ZH = "tts_voice_name_zh"
    private const val KEY_VOICE_EN = "tts_voice_name_en"
    private const val KEY_VOICE_FR = "tts_voice_name_fr"
    private const val KEY_VOICE_DE = "tts_voice_name_de"
    private const val KEY_VOICE_JA = "tts_voice_name_ja"
    private const val KEY_VOICE_KO = "tts_voice_name_ko"
    private const val KEY_VOICE_RU = "tts_voice_name_ru"
    private const val KEY_VOICE_ES = "tts_voice_name_es"

    private const val KEY_WELCOME_TEXT = "welcome_text"
    /**
     * getWelcomeText sets this flag the first time it runs, so the legacy text is split across the
     * languages at most once.
     */
    private const val KEY_WELCOME_TEXT_MIGRATED = "welcome_text_migrated"

    /**
     * These are the older global welcome mode and record path. The per-language welcome getters
     * fall back to them.
     */
    private const val KEY_WELCOME_MODE = "welcome_mode"
    private const val KEY_WELCOME_RECORD = "welcome_record_path"

    private const val KEY_WELCOME_TEXT_ZH = "welcome_text_zh"
    private const val KEY_WELCOME_TEXT_EN = "welcome_text_en"
    private const val KEY_WELCOME_TEXT_FR = "welcome_text_fr"
    private const val KEY_WELCOME_TEXT_DE = "welcome_text_de"
    private const val KEY_WELCOME_TEXT_JA = "welcome_text_ja"
    private const val KEY_WELCOME_TEXT_KO = "welcome_text_ko"
    private const val KEY_WELCOME_TEXT_RU = "welcome_text_ru"
    private const val KEY_WELCOME_TEXT_ES = "welcome_text_es"

    private const val KEY_DICT_PROVIDER_LEGACY = "dict_provider" // 旧单值（回退用）
    private const val KEY_DICT_PROVIDER_EN = "dict_provider_en"
    private const val KEY_DICT_PROVIDER_FR = "dict_provider_fr"
    private const val KEY_DICT_PROVIDER_DE = "dict_provider_de"
    // 中文/日语/韩语/俄语/西班牙语独立词典
    private const val KEY_DICT_PROVIDER_ZH = "dict_provider_zh"
    private const val KEY_DICT_PROVIDER_JA = "dict_provider_ja"
    private const val KEY_DICT_PROVIDER_KO = "dict_provider_ko"
    private const val KEY_DICT_PROVIDER_RU = "dict_provider_ru"
    private const val KEY_DICT_PROVIDER_ES = "dict_provider_es"

    // —— VIP 语音档案（独立存储）——
    private const val VIP_FILE = "vip_prefs"
    /**
     * This key is written in VIP_FILE, not FILE, so clearing one file does not touch the other.
     */
    private const val KEY_ZH_SPEAKER_PROFILE_ID = "zh_speaker_profile_id"

    // 是否已同意应用内协议
    private const val KEY_APP_AGREEMENTS_ACCEPTED = "app_agreements_accepted"

    private const val KEY_TRANSLATOR_ENGINE = "translator_engine" // "azure" / "gpt"

    /**
     * Only the application context is kept here, because init stores ctx.applicationContext. This
     * is why holding it in a static field is suppressed as a lint warning.
     */
    @SuppressLint("StaticFieldLeak")
    @Volatile
    private var appContext: Context? = null

    /**
     * The first call stores the context. Later calls, even with a different context, leave the
     * stored one unchanged.
     */
    fun init(ctx: Context) {
        if (appContext == null) {
            appContext = ctx.applicationContext
        }
    }

    /**
     * This throws if init was never called. Every no-Context speaker profile method depends on it.
     */
    fun getAppContext(): Context {
        return appContext ?: throw UninitializedPropertyAccessException("lateinit property appContext has not been initialized")
    }

    // ===== 英文：语音槽位 =====
    private fun enSlotKey(slot: Int): String = "en_voice_slot_${slot}"

    // 给指定槽位分配一个固定语音
    fun setEnVoiceNameForSlot(ctx: Context, slot: Int, voiceName: String) {
        // Each slot gets its own key. For example, slot 3 writes "en_voice_slot_3" and slot -1
        // writes "en_voice_slot_-1".
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit()
            .putString(enSlotKey(slot), voiceName)
            .apply()
    }

    // ===== 全局默认（保留兼容） =====

    fun getVoiceName(ctx: Context): String =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getString(KEY_VOICE, "de-DE-SeraphinaMultilingualNeural") ?: "de-DE-SeraphinaMultilingualNeural"

    /**
     * Writing the global key also changes what getVoiceNameEN returns whenever no English-specific
     * voice is stored or the stored one is blank.
     */
    fun setVoiceName(ctx: Context, name: String) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY_VOICE, name).apply()
    }

    /**
     * 语音设置是否被锁住：游客（GUEST）或过期用户（USER_EXPIRED）。
     * 锁住后中文/英文一律使用默认语音。
     */
    fun isVoiceSettingLocked(ctx: Context): Boolean {
        // Only the GUEST and USER_EXPIRED membership levels lock voices. Any other level,
        // including ones added later, unlocks them.
        return when (AuthPrefs.getMembershipLevel(ctx)) {
            AuthPrefs.MembershipLevel.GUEST,
            AuthPrefs.MembershipLevel.USER_EXPIRED -> true
            else -> false
        }
    }

    // ===== 中文 =====
    fun getVoiceNameZH(ctx: Context): String {
        // While locked, this returns the fixed default without reading storage. The user's stored
        // choice stays in place and comes back once the lock lifts.
        if (isVoiceSettingLocked(ctx)) {
            return "zh-CN-XiaoxiaoNeural"
        }
        return ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getString(KEY_VOICE_ZH, "zh-CN-XiaoxiaoNeural")
            ?: "zh-CN-XiaoxiaoNeural"
    }

    fun setVoiceNameZH(ctx: Context, name: String) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY_VOICE_ZH, name).apply()
    }

    // ===== 英文 =====
    fun getVoiceNameEN(ctx: Context): String {
        // The lock check comes first, so a locked user gets the default even when an English voice
        // is stored.
        if (isVoiceSettingLocked(ctx)) {
            return "en-GB-OllieMultilingualNeural"
        }
        val sp = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        val specific = sp.getString(KEY_VOICE_EN, null)
        // A blank English value falls through to the global key, and a missing global key gives
        // the default. For example, an English value of "" with a stored global name returns that
        // global name.
        if (!specific.isNullOrBlank()) return specific
        return sp.getString(KEY_VOICE, null)
            ?: "en-GB-OllieMultilingualNeural"
    }

    fun setVoiceNameEN(ctx: Context, name: String) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY_VOICE_EN, name).apply()
    }

    // ===== 日语 =====
    fun getVoiceNameJA(ctx: Context): String =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getString(KEY_VOICE_JA, "ja-JP-NanamiNeural") ?: "ja-JP-NanamiNeural"

    fun setVoiceNameJA(ctx: Context, name: String) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY_VOICE_JA, name).apply()
    }

    // ===== 韩语 =====
    fun getVoiceNameKO(ctx: Context): String =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getString(KEY_VOICE_KO, "ko-KR-SunHiNeural") ?: "ko-KR-SunHiNeural"

    fun setVoiceNameKO(ctx: Context, name: String) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY_VOICE_KO, name).apply()
    }

    // ===== 俄语 =====
    fun getVoiceNameRU(ctx: Context): String =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getString(KEY_VOICE_RU, "ru-RU-SvetlanaNeural") ?: "ru-RU-SvetlanaNeural"

    fun setVoiceNameRU(ctx: Context, name: String) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY_VOICE_RU, name).apply()
    }

    // ===== 法语 =====
    fun getVoiceNameFR(ctx: Context): String =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getString(KEY_VOICE_FR, "fr-FR-VivienneMultilingualNeural") ?: "fr-FR-VivienneMultilingualNeural"

    fun setVoiceNameFR(ctx: Context, name: String) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY_VOICE_FR, name).apply()
    }

    // ===== 德语 =====
    fun getVoiceNameDE(ctx: Context): String =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getString(KEY_VOICE_DE, "de-DE-SeraphinaMultilingualNeural") ?: "de-DE-SeraphinaMultilingualNeural"

    fun setVoiceNameDE(ctx: Context, name: String) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY_VOICE_DE, name).apply()
    }

    // ===== 西班牙语 =====
    fun getVoiceNameES(ctx: Context): String =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getString(KEY_VOICE_ES, "es-ES-ElviraNeural") ?: "es-ES-ElviraNeural"

    fun setVoiceNameES(ctx: Context, name: String) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY_VOICE_ES, name).apply()
    }

    // 通用获取/设置接口
    fun getVoiceNameFor(ctx: Context, type: DictType): String = when (type) {
        // Only ZH and EN route through getters that honour the membership lock. The other six
        // always return the stored name or their default.
        DictType.ZH -> getVoiceNameZH(ctx)
        DictType.EN -> getVoiceNameEN(ctx)
        DictType.FR -> getVoiceNameFR(ctx)
        DictType.DE -> getVoiceNameDE(ctx)
        DictType.JA -> getVoiceNameJA(ctx)
        DictType.KO -> getVoiceNameKO(ctx)
        DictType.RU -> getVoiceNameRU(ctx)
        DictType.ES -> getVoiceNameES(ctx)
    }
    /**
     * None of the setters check the lock, so a locked user's writes are still stored and take
     * effect once the lock lifts.
     */
    fun setVoiceNameFor(ctx: Context, type: DictType, name: String) {
        when (type) {
            DictType.ZH -> setVoiceNameZH(ctx, name)
            DictType.EN -> setVoiceNameEN(ctx, name)
            DictType.FR -> setVoiceNameFR(ctx, name)
            DictType.DE -> setVoiceNameDE(ctx, name)
            DictType.JA -> setVoiceNameJA(ctx, name)
            DictType.KO -> setVoiceNameKO(ctx, name)
            DictType.RU -> setVoiceNameRU(ctx, name)
            DictType.ES -> setVoiceNameES(ctx, name)
        }
    }

    /**
     * Keys are built from the enum name, so FR gives "welcome_mode_FR" and
     * "welcome_record_path_FR".
     */
    private fun welcomeModeKey(type: DictType): String = "welcome_mode_${type.name}"
    private fun welcomeRecordKey(type: DictType): String = "welcome_record_path_${type.name}"

    /**
     * Resolution order is the per-language mode, then the global mode (for ZH and EN only), then
     * "builtin". A blank value counts as unset at each step.
     */
    fun getWelcomeMode(ctx: Context, type: DictType): String {
        val sp = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        val specific = sp.getString(welcomeModeKey(type), null)
        if (!specific.isNullOrBlank()) return specific
        
        // Only ZH and EN fall back to the global legacy key; other languages default to "builtin".
        if (type == DictType.ZH || type == DictType.EN) {
            val fallback = sp.getString(KEY_WELCOME_MODE, null)
            if (!fallback.isNullOrBlank()) return fallback
        }
        return "builtin"
    }
    fun setWelcomeMode(ctx: Context, type: DictType, mode: String) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(welcomeModeKey(type), mode).apply()
    }

    /**
     * Unlike the mode, every language falls back to the global record path. When neither is
     * stored, the result is an empty string, never null.
     */
    fun getWelcomeRecordPath(ctx: Context, type: DictType): String {
        val sp = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        val specific = sp.getString(welcomeRecordKey(type), null)
        if (!specific.isNullOrBlank()) return specific
        return sp.getString(KEY_WELCOME_RECORD, "") ?: ""
    }
    /**
     * Passing null to putString removes the per-language key. Later reads then fall back to the
     * global record path.
     */
    fun setWelcomeRecordPath(ctx: Context, type: DictType, path: String?) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(welcomeRecordKey(type), path).apply()
    }

    // 原先全局 legacy 方法，依然保留兼容但仅作为回退配置
    fun getWelcomeMode(ctx: Context): String =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY_WELCOME_MODE, "builtin") ?: "builtin"

    /**
     * This writes the global mode, which only becomes visible to ZH and EN, and only when their
     * own mode is unset or blank.
     */
    fun setWelcomeMode(ctx: Context, mode: String) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY_WELCOME_MODE, mode).apply()
    }

    /**
     * Unlike the per-language getter, this returns null rather than "" when nothing is stored.
     */
    fun getWelcomeRecordPath(ctx: Context): String? =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY_WELCOME_RECORD, null)

    fun setWelcomeRecordPath(ctx: Context, path: String?) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY_WELCOME_RECORD, path).apply()
    }

    /**
     * Any caller, whatever the language, may trigger the one-time migration below before the text
     * is looked up. The lookup then uses the per-language key and a built-in default.
     */
    fun getWelcomeText(ctx: Context, type: DictType): String {
        val sp = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        
        // One-time migration of the legacy single welcome text
        if (!sp.getBoolean(KEY_WELCOME_TEXT_MIGRATED, false)) {
            // The migration runs on the first call for any language and then never again, because
            // both branches set the flag.
            val legacy = sp.getString(KEY_WELCOME_TEXT, null)
            if (!legacy.isNullOrBlank()) {
                // All copies and the flag are queued on one editor and applied together.
                val editor = sp.edit()
                // Assign the legacy text to the languages inferred from its content
                if (sp.getString(KEY_WELCOME_TEXT_ZH, null).isNullOrBlank() && (legacy.contains("中文") || legacy.contains("汉语"))) {
                    // Each language takes the legacy text only if its own text is blank and the
                    // legacy text contains its marker. For example, the legacy text
                    // "你好，滴声后请说需要翻译的中英文。" contains "中英文" but not "中文" or "汉语", so only EN receives
                    // it.
                    editor.putString(KEY_WELCOME_TEXT_ZH, legacy)
                }
                if (sp.getString(KEY_WELCOME_TEXT_EN, null).isNullOrBlank() && legacy.contains("中英文")) {
                    editor.putString(KEY_WELCOME_TEXT_EN, legacy)
                }
                if (sp.getString(KEY_WELCOME_TEXT_FR, null).isNullOrBlank() && legacy.contains("中法文")) {
                    editor.putString(KEY_WELCOME_TEXT_FR, legacy)
                }
                if (sp.getString(KEY_WELCOME_TEXT_DE, null).isNullOrBlank() && legacy.contains("中德文")) {
                    editor.putString(KEY_WELCOME_TEXT_DE, legacy)
                }
                if (sp.getString(KEY_WELCOME_TEXT_JA, null).isNullOrBlank() && legacy.contains("中日文")) {
                    editor.putString(KEY_WELCOME_TEXT_JA, legacy)
                }
                if (sp.getString(KEY_WELCOME_TEXT_KO, null).isNullOrBlank() && legacy.contains("中韩文")) {
                    editor.putString(KEY_WELCOME_TEXT_KO, legacy)
                }
                if (sp.getString(KEY_WELCOME_TEXT_RU, null).isNullOrBlank() && legacy.contains("中俄文")) {
                    editor.putString(KEY_WELCOME_TEXT_RU, legacy)
                }
                if (sp.getString(KEY_WELCOME_TEXT_ES, null).isNullOrBlank() && legacy.contains("中西文")) {
                    editor.putString(KEY_WELCOME_TEXT_ES, legacy)
                }
                // apply() updates the in-memory values at once, so the read at the end of this
                // same call already sees the migrated text.
                editor.putBoolean(KEY_WELCOME_TEXT_MIGRATED, true).apply()
            } else {
                // With no legacy text, only the flag is set, so later calls skip the migration
                // check.
                sp.edit().putBoolean(KEY_WELCOME_TEXT_MIGRATED, true).apply()
            }
        }

        val key = when(type) {
            DictType.ZH -> KEY_WELCOME_TEXT_ZH
            DictType.EN -> KEY_WELCOME_TEXT_EN
            DictType.FR -> KEY_WELCOME_TEXT_FR
            DictType.DE -> KEY_WELCOME_TEXT_DE
            DictType.JA -> KEY_WELCOME_TEXT_JA
            DictType.KO -> KEY_WELCOME_TEXT_KO
            DictType.RU -> KEY_WELCOME_TEXT_RU
            DictType.ES -> KEY_WELCOME_TEXT_ES
        }
        
        // Each default names the language pair to speak after the beep. The EN default is also the
        // final fallback of the deprecated getter.
        val defaultText = when(type) {
            DictType.ZH -> "你好，滴声后请说需要翻译的中文。"
            DictType.EN -> "你好，滴声后请说需要翻译的中英文。"
            DictType.FR -> "你好，滴声后请说需要翻译的中法文。"
            DictType.DE -> "你好，滴声后请说需要翻译的中德文。"
            DictType.JA -> "你好，滴声后请说需要翻译的中日文。"
            DictType.KO -> "你好，滴声后请说需要翻译的中韩文。"
            DictType.RU -> "你好，滴声后请说需要翻译的中俄文。"
            DictType.ES -> "你好，滴声后请说需要翻译的中西文。"
        }

        // Only a missing key gives the default. A stored empty string is returned as an empty
        // string.
        return sp.getString(key, null) ?: defaultText
    }
    
    /**
     * This does not touch the migration flag. If it runs before any get, the later migration
     * leaves this text alone, because a language's text must be blank before the legacy text is
     * copied into it.
     */
    fun setWelcomeText(ctx: Context, type: DictType, text: String) {
        val sp = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        val key = when(type) {
            DictType.ZH -> KEY_WELCOME_TEXT_ZH
            DictType.EN -> KEY_WELCOME_TEXT_EN
            DictType.FR -> KEY_WELCOME_TEXT_FR
            DictType.DE -> KEY_WELCOME_TEXT_DE
            DictType.JA -> KEY_WELCOME_TEXT_JA
            DictType.KO -> KEY_WELCOME_TEXT_KO
            DictType.RU -> KEY_WELCOME_TEXT_RU
            DictType.ES -> KEY_WELCOME_TEXT_ES
        }
        sp.edit().putString(key, text).apply()
    }

    @Deprecated("Use getWelcomeText(ctx, DictType) instead")
    fun getWelcomeText(ctx: Context): String {
        // This getter does not run the migration. It reads the eight per-language texts as they
        // currently stand.
        val sp = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        val zh = sp.getString(KEY_WELCOME_TEXT_ZH, null)
        val en = sp.getString(KEY_WELCOME_TEXT_EN, null)
        val fr = sp.getString(KEY_WELCOME_TEXT_FR, null)
        val de = sp.getString(KEY_WELCOME_TEXT_DE, null)
        val ja = sp.getString(KEY_WELCOME_TEXT_JA, null)
        val ko = sp.getString(KEY_WELCOME_TEXT_KO, null)
        val ru = sp.getString(KEY_WELCOME_TEXT_RU, null)
        val es = sp.getString(KEY_WELCOME_TEXT_ES, null)

        // A per-language text is returned only when it is the sole one of the eight that is set.
        // With none set or several set, the result is the legacy text, or the EN default when that
        // is missing.
        return when {
            zh != null && en == null && fr == null && de == null && ja == null && ko == null && ru == null && es == null -> zh
            en != null && zh == null && fr == null && de == null && ja == null && ko == null && ru == null && es == null -> en
            fr != null && zh == null && en == null && de == null && ja == null && ko == null && ru == null && es == null -> fr
            de != null && zh == null && en == null && fr == null && ja == null && ko == null && ru == null && es == null -> de
            ja != null && zh == null && en == null && fr == null && de == null && ko == null && ru == null && es == null -> ja
            ko != null && zh == null && en == null && fr == null && de == null && ja == null && ru == null && es == null -> ko
            ru != null && zh == null && en == null && fr == null && de == null && ja == null && ko == null && es == null -> ru
            es != null && zh == null && en == null && fr == null && de == null && ja == null && ko == null && ru == null -> es
            else -> sp.getString(KEY_WELCOME_TEXT, "你好，滴声后请说需要翻译的中英文。") ?: "你好，滴声后请说需要翻译的中英文。"
        }
    }

    @Deprecated("Use setWelcomeText(ctx, DictType, text) instead")
    fun setWelcomeText(ctx: Context, text: String) {
        // This writes only the legacy key. Once the migration flag is set, the value reaches no
        // per-language text and is read back only by the deprecated getter's fallback branch.
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY_WELCOME_TEXT, text).apply()
    }

    // ===== 英文 Provider =====
    fun getDictProviderEN(ctx: Context): String {
        val sp = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        // Resolution order is the English key, then the legacy single provider key, then the
        // default. Only null moves on to the next step, so a stored empty string is returned as it
        // is.
        return sp.getString(KEY_DICT_PROVIDER_EN, null) ?: sp.getString(KEY_DICT_PROVIDER_LEGACY, null) ?: "iciba"
    }
    fun setDictProviderEN(ctx: Context, provider: String) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY_DICT_PROVIDER_EN, provider).apply()
    }

    // ===== 法语 Provider =====
    fun getDictProviderFR(ctx: Context): String =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY_DICT_PROVIDER_FR, null) ?: "youdao"
    /**
     * The FR and DE getters have no legacy fallback and do no ID mapping. Whatever is stored is
     * returned, and the default applies only when nothing is stored.
     */
    fun setDictProviderFR(ctx: Context, provider: String) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY_DICT_PROVIDER_FR, provider).apply()
    }

    // ===== 德语 Provider =====
    fun getDictProviderDE(ctx: Context): String =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY_DICT_PROVIDER_DE, null) ?: "godic"
    fun setDictProviderDE(ctx: Context, provider: String) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY_DICT_PROVIDER_DE, provider).apply()
    }

    // ===== 中文 Provider =====
    fun getDictProviderZH(ctx: Context): String {
        // The comparison is done in lower case. For example, a stored known name in capitals comes
        // back in lower case, while an unknown mixed-case value comes back exactly as stored.
        val sp = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        val raw = sp.getString(KEY_DICT_PROVIDER_ZH, null)
        // Known providers are normalized to lower case; other values are kept as stored
        val stored = when (raw?.lowercase()) {
            "hanyuguoxue", "xinhua", "zdic", "baidu" -> raw?.lowercase()
            else -> raw
        }
        // Both a missing value and a blank one give the default here, unlike the JA, KO, RU and ES
        // getters, which return a blank value unchanged.
        return if (!stored.isNullOrBlank()) stored else "hanyuguoxue"
    }
    fun setDictProviderZH(ctx: Context, provider: String) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY_DICT_PROVIDER_ZH, provider).apply()
    }

    // ===== 日语 Provider =====
    fun getDictProviderJA(ctx: Context): String {
        val sp = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        
        val raw = sp.getString(KEY_DICT_PROVIDER_JA, null)
        
        // The one old suffixed ID maps to its bare form in any letter case. Any other value,
        // including an empty string, is returned as stored, and only null gives the default.
        return when (raw?.lowercase()) {
            "youdao_ja" -> "youdao"
            else -> raw ?: "youdao"
        }
    }
    fun setDictProviderJA(ctx: Context, provider: String) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY_DICT_PROVIDER_JA, provider).apply()
    }

    // ===== 韩语 Provider =====
    fun getDictProviderKO(ctx: Context): String {
        val sp = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        val raw = sp.getString(KEY_DICT_PROVIDER_KO, null)
        
        // Migration from old language-prefixed IDs
        val migrated = when (raw?.lowercase()) {
            "youdao_ko" -> "youdao"
            "glosbe_ko" -> "glosbe"
            "daum_ko"   -> "daum"
            "naver_ko"  -> "naver"
            else        -> raw
        }
        // The mapping happens only on read. Storage keeps the old ID until setDictProviderKO
        // writes a new one, and only null gives the default.
        return migrated ?: "youdao"
    }
    fun setDictProviderKO(ctx: Context, provider: String) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY_DICT_PROVIDER_KO, provider).apply()
    }

    // ===== 俄语 Provider =====
    fun getDictProviderRU(ctx: Context): String {
        val sp = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        // Old "_ru" IDs map to their bare names on read only. Only null gets the default "qianyi".
        val raw = sp.getString(KEY_DICT_PROVIDER_RU, null)

        // The match is done in lower case, so an old suffixed ID written in capitals still maps to
        // its bare form. Values that match nothing keep their original case.
        val migrated = when (raw?.lowercase()) {
            "igimu_ru"     -> "igimu"
            "youdao_ru"    -> "youdao"
            "wiktionary_ru"-> "wiktionary"
            "glosbe_ru"    -> "glosbe"
            else           -> raw
        }
        return migrated ?: "qianyi"   // 默认千亿俄语词典
    }
    fun setDictProviderRU(ctx: Context, provider: String) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY_DICT_PROVIDER_RU, provider).apply()
    }

    // ===== 西班牙语 Provider =====
    fun getDictProviderES(ctx: Context): String {
        val sp = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        val raw = sp.getString(KEY_DICT_PROVIDER_ES, null)
        
        // A short alias and two older spellings all collapse to the current IDs. The default is
        // used only when nothing is stored.
        val migrated = when (raw?.lowercase()) {
            "wr" -> "wordreference"
            "esdic" -> "esdict"
            "esdict_cn" -> "esdict"
            else -> raw
        }
        return migrated ?: "wordreference"
    }
    fun setDictProviderES(ctx: Context, provider: String) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY_DICT_PROVIDER_ES, provider).apply()
    }

    // ===== 兼容旧方法（映射到英文） =====
    @Deprecated("Use getDictProviderEN/FR/DE/ZH/JA/KO/RU/ES instead")
    fun getDictProvider(ctx: Context): String = getDictProviderEN(ctx)

    /**
     * Writing through this method changes the English provider only. The legacy key that
     * getDictProviderEN falls back to is left alone.
     */
    @Deprecated("Use setDictProviderEN/FR/DE/ZH/JA/KO/RU/ES instead")
    fun setDictProvider(ctx: Context, provider: String) = setDictProviderEN(ctx, provider)

    /**
     * 保存当前中文声纹 profileId（可为空字符串）
     */
    fun setZhSpeakerProfileId(ctx: Context, id: String) {
        // An empty string is stored as given, so the getter cannot tell it apart from a missing
        // value.
        ctx.getSharedPreferences(VIP_FILE, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ZH_SPEAKER_PROFILE_ID, id)
            .apply()
    }

    /**
     * 读取当前中文声纹 profileId，未设置时返回空字符串
     */
    fun getZhSpeakerProfileId(ctx: Context): String {
        val sp = ctx.getSharedPreferences(VIP_FILE, Context.MODE_PRIVATE)
        // A missing value returns "". Callers see the same result after clearZhSpeakerProfileId as
        // after storing an empty ID.
        return sp.getString(KEY_ZH_SPEAKER_PROFILE_ID, "") ?: ""
    }

    /**
     * 清理当前中文声纹 profileId
     */
    fun clearZhSpeakerProfileId(ctx: Context) {
        ctx.getSharedPreferences(VIP_FILE, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_ZH_SPEAKER_PROFILE_ID)
            .apply()
    }

    // 便捷版本（使用 AppPrefs 自己缓存的 applicationContext）
    fun setZhSpeakerProfileId(id: String) {
        // These three methods use the cached application context and throw
        // UninitializedPropertyAccessException if init has not run yet.
        setZhSpeakerProfileId(getAppContext(), id)
    }

    fun getZhSpeakerProfileId(): String {
        return getZhSpeakerProfileId(getAppContext())
    }

    fun clearZhSpeakerProfileId() {
        clearZhSpeakerProfileId(getAppContext())
    }

    // ===== 应用内协议同意状态 =====
    fun hasAcceptedAppAgreements(ctx: Context): Boolean {
        val sp = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        // Until setAppAgreementsAccepted writes a value, the agreements count as not accepted.
        return sp.getBoolean(KEY_APP_AGREEMENTS_ACCEPTED, false)
    }

    fun setAppAgreementsAccepted(ctx: Context, accepted: Boolean) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_APP_AGREEMENTS_ACCEPTED, accepted)
            .apply()
    }
    /**
     * The stored value is returned without any normalization, and the default is used only when
     * nothing is stored.
     */
    fun getTranslatorEngine(ctx: Context): String {
        val sp = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        return sp.getString(KEY_TRANSLATOR_ENGINE, "azure") ?: "azure"
    }

    fun setTranslatorEngine(ctx: Context, engine: String) {
        // The input is compared in lower case, so "GPT" stores "gpt". Any other input, including
        // "" or a misspelling, stores the default engine string, so only these two values are ever
        // written.
        val value = when (engine.lowercase()) {
            "gpt" -> "gpt"
            else -> "azure"
        }
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_TRANSLATOR_ENGINE, value)
            .apply()
    }

}
