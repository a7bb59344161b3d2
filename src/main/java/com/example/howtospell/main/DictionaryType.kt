package com.example.howtospell.main

/**
 * 词典类型
 *
 * - ZH：中文词典
 * - EN：英文词典
 * - JA：日语词典
 * - KO：韩语词典
 * - RU：俄语词典
 * - FR：法语词典
 * - DE：德语词典
 * - ES：西语词典
 */
enum class DictionaryType { ZH, EN, JA, KO, RU, FR, DE, ES }
