/*
 * Loads one optional typeface per dictionary language from bundled font assets and hands out the
 * right one for a DictionaryType. load builds the whole pack at once from fixed asset paths.
 * typefaceFor then falls back to the English typeface whenever a language's own font is null, so a
 * caller gets null only when the English font is missing as well.
 */
package com.example.howtospell.main

import android.content.Context
import android.graphics.Typeface

/**
 * UI font pack for dictionary typefaces on the main screen.
 */
data class MainFontPack(
    val enTypeface: Typeface? = null,
    val jaTypeface: Typeface? = null,
    val koTypeface: Typeface? = null,
    val ruTypeface: Typeface? = null,
    val frTypeface: Typeface? = null,
    val deTypeface: Typeface? = null,
    val esTypeface: Typeface? = null
) {

    /**
     * Example: if fonts/ko.ttf failed to load, KO returns enTypeface. ZH, EN and any other type
     * without its own field go through the else branch and always get enTypeface.
     */
    fun typefaceFor(type: DictionaryType): Typeface? {
        return when (type) {
            DictionaryType.JA -> jaTypeface ?: enTypeface
            DictionaryType.KO -> koTypeface ?: enTypeface
            DictionaryType.RU -> ruTypeface ?: enTypeface
            DictionaryType.FR -> frTypeface ?: enTypeface
            DictionaryType.DE -> deTypeface ?: enTypeface
            DictionaryType.ES -> esTypeface ?: enTypeface
            else -> enTypeface
        }
    }

    companion object {
        fun load(context: Context): MainFontPack {
            // A missing or unreadable font asset yields null.
            fun loadOne(context: Context, path: String): Typeface? {
                return try {
                    Typeface.createFromAsset(context.assets, path)
                } catch (_: Exception) {
                    null
                }
            }

            return MainFontPack(
                enTypeface = loadOne(context, "fonts/en.ttf"),
                jaTypeface = loadOne(context, "fonts/ja.ttf"),
                koTypeface = loadOne(context, "fonts/ko.ttf"),
                ruTypeface = loadOne(context, "fonts/ru.ttf"),
                frTypeface = loadOne(context, "fonts/fr.ttf"),
                deTypeface = loadOne(context, "fonts/de.ttf"),
                esTypeface = loadOne(context, "fonts/es.ttf")
            )
        }
    }
}
