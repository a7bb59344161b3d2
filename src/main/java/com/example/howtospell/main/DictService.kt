package com.example.howtospell.main

/** 词典服务接口 */
interface DictService { fun lookup(dictType: DictionaryType, query: String) }
