/*
 * Eight dictionary types, one of which decides the dictionary options offered.
 */
package com.example.howtospell.vip

enum class VipDictionaryType {
    ZH,
    EN,
    JA,
    KO,
    RU,
    FR,
    DE,
    ES
}
