/*
 * Eight dictionary types; EN matches the default the migration gives dictType.
 */
package com.example.howtospell.wordbook

enum class DictionaryType {
    ZH, EN, JA, KO, RU, FR, DE, ES
}
