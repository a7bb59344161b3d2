/*
 * Maps each DictionaryType to a spinner position, display language name, locale tag, title and
 * input hint, and maps a position back to a type. posOf and typeOf are inverses for positions 0 to
 * 7. dictNames and flagResIds list their entries in that same ZH, EN, JA, KO, RU, FR, DE, ES
 * order, so one position indexes all of them and reordering any one requires reordering the rest.
 */
package com.example.howtospell.main

import com.example.howtospell.R

/**
 * 词典类型的共享工具
 */
object DictTypeUtils {
    
    /**
     * 词典类型对应的spinner选项位置索引
     */
    fun posOf(type: DictionaryType): Int {
        // The when covers every enum value, so adding a DictionaryType fails to compile until it
        // gets a position here; for example, KO yields 3, which matches the fourth dictNames entry
        // and the Korean flag resource.
        return when (type) {
            DictionaryType.ZH -> 0
            DictionaryType.EN -> 1
            DictionaryType.JA -> 2
            DictionaryType.KO -> 3
            DictionaryType.RU -> 4
            DictionaryType.FR -> 5
            DictionaryType.DE -> 6
            DictionaryType.ES -> 7
        }
    }

    /**
     * 从spinner位置索引获取词典类型
     */
    fun typeOf(position: Int): DictionaryType {
        // Inverse of posOf for 0 to 7; any other position, such as -1 or 8, falls back to EN
        // instead of throwing.
        return when (position) {
            0 -> DictionaryType.ZH
            1 -> DictionaryType.EN
            2 -> DictionaryType.JA
            3 -> DictionaryType.KO
            4 -> DictionaryType.RU
            5 -> DictionaryType.FR
            6 -> DictionaryType.DE
            7 -> DictionaryType.ES
            else -> DictionaryType.EN
        }
    }

    /**
     * 获取词典类型对应的语言名称（用于显示）
     */
    fun getLangNameForType(type: DictionaryType): String {
        // Short language label for display; the when covers every enum value, so any new type must
        // be added here too.
        return when (type) {
            DictionaryType.ZH -> "中文"
            DictionaryType.EN -> "英语"
            DictionaryType.JA -> "日语"
            DictionaryType.KO -> "韩语"
            DictionaryType.RU -> "俄语"
            DictionaryType.FR -> "法语"
            DictionaryType.DE -> "德语"
            DictionaryType.ES -> "西语"
        }
    }

    /**
     * 获取词典类型对应的区域代码
     */
    fun getLocaleForType(type: DictionaryType): String {
        // Returns a BCP 47 language-region tag as a plain string rather than a Locale object, for
        // example ja-JP for JA.
        return when (type) {
            DictionaryType.ZH -> "zh-CN"
            DictionaryType.EN -> "en-US"
            DictionaryType.JA -> "ja-JP"
            DictionaryType.KO -> "ko-KR"
            DictionaryType.RU -> "ru-RU"
            DictionaryType.FR -> "fr-FR"
            DictionaryType.DE -> "de-DE"
            DictionaryType.ES -> "es-ES"
        }
    }

    /**
     * 词典名称（8个语言）
     */
    fun dictNames(): Array<String> = 
        arrayOf("汉语词典", "英汉词典", "日汉词典", "韩中词典", "俄汉词典", "法汉词典", "德汉词典", "西汉词典")

    /**
     * 各语言对应的spinner背景资源ID
     */
    fun flagResIds(): IntArray = intArrayOf(
        R.drawable.bg_spinner_chinese,
        R.drawable.bg_spinner_english,
        R.drawable.bg_spinner_japanese,
        R.drawable.bg_spinner_korean,
        R.drawable.bg_spinner_russian,
        R.drawable.bg_spinner_french,
        R.drawable.bg_spinner_german,
        R.drawable.bg_spinner_spanish
    )

    /**
     * 获取指定词典类型的标题
     */
    fun titleFor(type: DictionaryType): String {
        // Prompt title per type; each one shows the same example word written in that type's
        // language.
        return when (type) {
            DictionaryType.ZH -> "滴声后说（杯子的杯）怎么写"
            DictionaryType.EN -> "滴声后说（杯子/cup）"
            DictionaryType.JA -> "滴声后说（杯子/カップ）"
            DictionaryType.KO -> "滴声后说（杯子/머그컵）"
            DictionaryType.RU -> "滴声后说（杯子/чашка）"
            DictionaryType.FR -> "滴声后说（杯子/tasse）"
            DictionaryType.DE -> "滴声后说（杯子/Tasse）"
            DictionaryType.ES -> "滴声后说（杯子/taza）"
        }
    }

    /**
     * 获取指定词典类型的输入提示
     */
    fun hintFor(type: DictionaryType): String {
        // Input hint per type; ZH asks only for Chinese characters, while every other type also
        // accepts Chinese input.
        return when (type) {
            DictionaryType.ZH -> "输入汉字/词语"
            DictionaryType.EN -> "输入英文或中文"
            DictionaryType.JA -> "输入日语或中文"
            DictionaryType.KO -> "输入韩语或中文"
            DictionaryType.RU -> "输入俄语或中文"
            DictionaryType.FR -> "输入法语或中文"
            DictionaryType.DE -> "输入德语或中文"
            DictionaryType.ES -> "输入西语或中文"
        }
    }
}
