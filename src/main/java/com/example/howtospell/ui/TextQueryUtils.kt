/*
 * Cleans and extracts query words from typed or spoken English and Chinese text. sanitizeToken
 * trims quotes, whitespace and trailing punctuation, and splitEnParts and normalizeEnKey build on
 * it. onlyHan keeps only Han characters and feeds clampForGptInput and cleanZh. The speech
 * extractors try question patterns first, then fall back to the whole cleaned text. No state is
 * kept.
 */
package com.example.howtospell.ui

object TextQueryUtils {
    fun sanitizeToken(token: String): String {
        // Quotes are stripped before trailing punctuation, so `cat."` becomes `cat`.
        var s = token.replace(Regex("^[\"“”'‘’\\s]+"), "")
        s = s.replace(Regex("[\"“”'‘’\\s]+$"), "")
        s = s.replace(Regex("[,，;；/、。.!！?？·…]+$"), "")
        return s.trim()
    }

    /**
     * Newlines become spaces, then text splits on ASCII or full-width commas, slashes, semicolons
     * or 、, and empty pieces are dropped, so "cat, kitty/puss" gives [cat, kitty, puss].
     */
    fun splitEnParts(enRaw: String): List<String> =
        enRaw.replace("\n", " ")
            .split(Regex("\\s*,\\s*|\\s*，\\s*|\\s*/\\s*|\\s*;\\s*|、"))
            .map { sanitizeToken(it) }
            .filter { it.isNotEmpty() }

    fun onlyHan(s: String): String =
        s.replace(Regex("[^\u3400-\u4DBF\u4E00-\u9FFF\uF900-\uFAFF]"), "")

    fun isChinese(str: String): Boolean = str.any { it.code in 0x4E00..0x9FFF }

    fun stripPunctAndLineBreaks(s: String): String =
        s.replace(Regex("[\\r\\n]+"), " ")
            .replace(Regex("[\\p{Punct}，。！？；：、（）【】《》“”‘’—…·]+"), "")
            .replace(Regex("\\s{2,}"), " ").trim()

    fun clampForGptInput(raw: String): String {
        var s = raw.trim()
        // Text with any character in 4E00–9FFF keeps only Han characters and is cut to 20, so "苹果
        // apple" becomes "苹果"; other text is cut to 40.
        val maxLen = if (isChinese(s)) 20 else 40
        if (isChinese(s)) s = onlyHan(s)
        return s.take(maxLen)
    }

    fun extractEnglishWordFromSpeech(text: String): String? {
        val s = text.trim()
        // "How do you spell banana?" yields "banana" if it is 1–30 letters, hyphens or spaces;
        // otherwise the whole text must start with a letter.
        Regex("how (?:do you|to) spell\\s+([a-zA-Z\\- ]+)", RegexOption.IGNORE_CASE)
            .find(s)?.let { m ->
                val w = m.groupValues[1]
                    .trim()
                    .replace(Regex("^[\"“”'‘’\\s]+"), "")
                    .replace(Regex("[\\p{Punct}\\s]+$"), "")
                if (w.matches(Regex("[A-Za-z\\- ]{1,30}"))) return w
            }
        return s.replace(Regex("^[\"“”'‘’\\s]+"), "")
            .replace(Regex("[\\p{Punct}\\s]+$"), "")
            .takeIf { it.matches(Regex("(?i)[a-z][a-z\\- ]{0,29}")) }
    }

    fun extractChineseWordFromSpeech(text: String): String? {
        val s = text.trim()
        if (s.isEmpty()) return null
        // Text after the question phrase wins over text before it, so "苹果用英语怎么说呀" gives "苹果".
        val askZh = Regex("(?:用|的)?(?:英?语|英文)怎么(?:写|说)(?:[啊呀呢哇]+)?", RegexOption.IGNORE_CASE)
        askZh.find(s)?.let { m ->
            val before = cleanZh(s.substring(0, m.range.first))
            val after  = cleanZh(s.substring(m.range.last + 1))
            after.takeIf { it.isNotEmpty() }?.let { return it }
            before.takeIf { it.isNotEmpty() }?.let { return it }
        }
        Regex("(?:英?语|英文)怎么(?:写|说)(?:[啊呀呢哇]+)?(.+)$", RegexOption.IGNORE_CASE)
            .find(s)?.let { m -> cleanZh(m.groupValues[1]).takeIf { it.isNotEmpty() }?.let { return it } }
        Regex("^(.+?)(?:英?语|英文)怎么(?:写|说)(?:[啊呀呢哇]+)?", RegexOption.IGNORE_CASE)
            .find(s)?.let { m -> cleanZh(m.groupValues[1]).takeIf { it.isNotEmpty() }?.let { return it } }
        // As a last resort, the Han characters of the whole text are returned, or null when there
        // are none.
        return cleanZh(s).takeIf { it.isNotEmpty() }
    }

    /**
     * Particles are removed only at the end, after non-Han characters are dropped, so "苹果吧!" gives
     * "苹果".
     */
    private fun cleanZh(s: String): String =
        onlyHan(s).replace(Regex("[啊呀呢哇吧嘛啦]+$"), "")

    fun normalizeEnKey(s: String): String = sanitizeToken(s).lowercase()
}
