package com.example.howtospell

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.example.howtospell.prefs.AppPrefs
import com.example.howtospell.ui.WebViewActivity

/**
 * 按设置中选择的网页词典打开 WebViewActivity。
 * 选中的不是默认词典时，带上默认词典作为超时兜底页。
 */
object DictWebNavigator {

    private const val CONNECT_TIMEOUT_MS = 8000

    fun openChineseWithProvider(context: Context, query: String) {
        val q = Uri.encode(query.trim())
        val guoxue = if (query.trim().length == 1) {
            "https://www.hanyuguoxue.com/zidian/search?words=$q"
        } else {
            "https://www.hanyuguoxue.com/cidian/search?words=$q"
        }
        val url = when (AppPrefs.getDictProviderZH(context).lowercase()) {
            "baidu" -> "https://hanyu.baidu.com/s?wd=$q&ptype=zici"
            "zdic" -> "https://www.zdic.net/hans/$q"
            else -> guoxue
        }
        open(context, "ZH", url, guoxue)
    }

    fun openEnglishWithProvider(context: Context, query: String) {
        val q = Uri.encode(query.trim())
        val iciba = "https://www.iciba.com/word?w=$q"
        when (AppPrefs.getDictProviderEN(context).lowercase()) {
            "cambridge" -> open(
                context, "EN",
                "https://dictionary.cambridge.org/dictionary/english-chinese-simplified/$q",
                iciba
            ) {
                putExtra("fallback_spell", "https://dictionary.cambridge.org/spellcheck/english-chinese-simplified/?q=$q")
            }
            "youdao" -> open(context, "EN", "https://dict.youdao.com/result?word=$q&lang=en", iciba)
            "bing" -> open(context, "EN", "https://cn.bing.com/dict/search?q=$q", iciba)
            else -> open(context, "EN", iciba, iciba)
        }
    }

    fun openJapaneseWithProvider(context: Context, query: String) {
        val q = Uri.encode(query.trim())
        val youdao = "https://dict.youdao.com/result?word=$q&lang=ja"
        val url = when (AppPrefs.getDictProviderJA(context).lowercase()) {
            "dictasia" -> "https://dict.asia/jc/$q"
            "weblio" -> "https://cjjc.weblio.jp/content/$q"
            else -> youdao
        }
        open(context, "JA", url, youdao)
    }

    fun openKoreanWithProvider(context: Context, query: String) {
        val q = Uri.encode(query.trim())
        val youdao = "https://dict.youdao.com/result?word=$q&lang=ko"
        val url = when (AppPrefs.getDictProviderKO(context).lowercase()) {
            "glosbe" -> "https://glosbe.com/ko/zh/$q"
            "naver" -> "https://korean.dict.naver.com/kozhdict/#/search?query=$q"
            "daum" -> "https://dic.daum.net/search.do?q=$q&dic=ch"
            else -> youdao
        }
        open(context, "KO", url, youdao)
    }

    fun openRussianWithProvider(context: Context, query: String) {
        val q = Uri.encode(query.trim())
        val igimu = "https://www.igimu.com/search?q=$q"
        val url = when (AppPrefs.getDictProviderRU(context).lowercase()) {
            "glosbe" -> "https://glosbe.com/ru/zh/$q"
            "bkrs" -> "https://bkrs.info/slovo.php?ch=$q"
            else -> igimu
        }
        open(context, "RU", url, igimu)
    }

    fun openFrenchWithProvider(context: Context, query: String) {
        val q = Uri.encode(query.trim())
        val youdao = "https://dict.youdao.com/result?word=$q&lang=fr"
        val url = when (AppPrefs.getDictProviderFR(context).lowercase()) {
            "frdic" -> "https://www.frdic.com/dicts/fr/$q"
            "reverso" -> "https://dictionary.reverso.net/french-chinese/$q"
            else -> youdao
        }
        open(context, "FR", url, youdao)
    }

    fun openGermanWithProvider(context: Context, query: String) {
        val q = Uri.encode(query.trim())
        val godic = "https://www.godic.net/dicts/de/$q"
        val url = when (AppPrefs.getDictProviderDE(context).lowercase()) {
            "leo" -> "https://dict.leo.org/chinesisch-deutsch/$q"
            "pons" -> "https://en.pons.com/translate/german-chinese/$q"
            else -> godic
        }
        open(context, "DE", url, godic)
    }

    fun openSpanishWithProvider(context: Context, query: String) {
        val q = Uri.encode(query.trim())
        val wordreference = "https://www.wordreference.com/eszh/$q"
        val url = when (AppPrefs.getDictProviderES(context).lowercase()) {
            "reverso" -> "https://dictionary.reverso.net/spanish-chinese/$q"
            "glosbe" -> "https://glosbe.com/es/zh/$q"
            "esdict" -> "https://www.esdict.cn/dicts/es/$q"
            else -> wordreference
        }
        open(context, "ES", url, wordreference)
    }

    private fun open(
        context: Context,
        dictType: String,
        url: String,
        defaultUrl: String,
        extras: Intent.() -> Unit = {}
    ) {
        val intent = Intent(context, WebViewActivity::class.java).apply {
            putExtra("url", url)
            putExtra("dict_type", dictType)
            if (url != defaultUrl) {
                putExtra("fallback_url", defaultUrl)
                putExtra("connect_timeout_ms", CONNECT_TIMEOUT_MS)
            }
            extras()
        }
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
