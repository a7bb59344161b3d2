/*
 * Turns dictionary-style Chinese definitions, foreign word lists and character lookup results into
 * plain strings for text-to-speech. Part-of-speech labels, bracketed notes and links are stripped,
 * and the remaining senses are rejoined with Chinese punctuation. buildEnglishExplainCombinedText
 * puts the Chinese prompt from buildExplainPromptZhSentence in front of the cleaned English forms.
 * removeBracketsLikeUi and stripLinks are cleaners used by the other methods. The class keeps no
 * mutable state, only one precompiled regex.
 */
package com.example.howtospell.speech

import com.example.howtospell.ui.TextQueryUtils

class TtsTextFormatter {

    /**
     * Matches a part-of-speech label anywhere in the text, plus its half- or full-width colon and
     * any spaces after it, so labels in the middle of the text are removed too.
     */
    private val posTagAnywhere = Regex(
        "(副词|形容词|冠词|动词|情态动词|名词|介词|限定词|代词|感叹词|连词|数词|序数词|不定式标记|系动词|名词&形容词|形容词&名词|动词&名词|名词&动词|副词&形容词|形容词&副词)[:：]\\s*"
    )

    fun buildExplainPromptZhSentence(finalZh: String, langName: String): String {
        val idxFullColon = finalZh.indexOf('：')
        val idxHalfColon = finalZh.indexOf(':')
        // The earliest colon of either width ends the headword; when neither colon appears the
        // index is -1 and the headword is empty.
        val colonIdx = when {
            idxFullColon >= 0 && idxHalfColon >= 0 -> minOf(idxFullColon, idxHalfColon)
            idxFullColon >= 0 -> idxFullColon
            else -> idxHalfColon
        }

        val headword = if (colonIdx >= 0) finalZh.substring(0, colonIdx) else ""
        // An '&' in the headword switches the separator used to join the senses from "，" to "、".
        val isPhrase = headword.contains('&')

        val body = finalZh
            .trim()
            .removePrefix("释义：")

        val bodyNoPos = posTagAnywhere.replace(body, "")
        val bodyNoBrackets = removeBracketsLikeUi(bodyNoPos)
        // For example, "名词：苹果；水果（食物）" loses its label, then "（食物）", and splits into 苹果 and 水果,
        // giving "“苹果，水果”的英语是。".
        val parts = bodyNoBrackets
            .split(Regex("[；;、，]\\s*"))
            .map { it.trim() }
            .filter { it.isNotEmpty() }

        return if (parts.isNotEmpty()) {
            val joined = parts.joinToString(if (isPhrase) "、" else "，")
            "“$joined”的${langName}是。"
        } else {
            "请听下面的${langName}。"
        }
    }

    fun buildEnglishExplainCombinedText(finalEn: String, finalZh: String): String {
        val prompt = buildExplainPromptZhSentence(finalZh, "英语")

        // Falls back to the whole string when splitting yields nothing, so blank English input
        // adds nothing after the prompt.
        val enList = TextQueryUtils.splitEnParts(finalEn).ifEmpty { listOf(finalEn) }
        val enJoined = enList.joinToString(", ") { it.trim() }.trim()

        return buildString {
            append(prompt)
            if (enJoined.isNotEmpty()) {
                append(" ")
                append(enJoined)
            }
        }.trim()
    }

    fun buildForeignPlainText(finalForeign: String): String {
        val cleaned = removeBracketsLikeUi(finalForeign)
        return TextQueryUtils.splitEnParts(cleaned)
            .ifEmpty { listOf(cleaned) }
            .joinToString(", ") { it.trim() }
            .trim()
    }

    fun extractHanziWordsFromDictResult(dictResult: String, character: String): List<String> {
        // Only the text before the first run of two or more newlines is scanned.
        val firstBlock = dictResult.split(Regex("\\n{2,}")).firstOrNull() ?: dictResult
        val cleaned = stripLinks(firstBlock)

        val result = mutableListOf<String>()
        var inPhraseSection = false

        // Numbered entries are collected after a section header until the next blank line.
        for (line in cleaned.lines()) {
            val trimmed = line.trim()
            if (trimmed == "组词：" || trimmed == "成语：") {
                inPhraseSection = true
                continue
            }
            // Keeps the text after the first dot and cuts it at the first opening parenthesis of
            // either width; for example, "1. 好人（hǎo rén）" becomes "好人".
            if (inPhraseSection && trimmed.matches(Regex("^\\d+\\.\\s*.+"))) {
                result.add(
                    trimmed.substringAfter(".")
                        .substringBefore("（")
                        .substringBefore("(")
                        .trim()
                )
                continue
            }
            // Unnumbered lines that are not blank leave the section open.
            if (trimmed.isBlank()) inPhraseSection = false
        }
        return result
    }

    fun stripLinks(text: String): String {
        // Markdown links keep only their label; bare http or https URLs are then removed up to the
        // next whitespace.
        var out = text.replace(Regex("\\[(.+?)]\\((https?://[^)]+)\\)"), "$1")
        out = out.replace(Regex("https?://\\S+"), "")
        return out
    }

    fun containsChinese(text: String): Boolean {
        if (text.isEmpty()) return false
        for (ch in text) {
            val block = Character.UnicodeBlock.of(ch)
            // Only these ideograph blocks count, so text with Chinese punctuation but no
            // ideographs returns false.
            if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS ||
                block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A ||
                block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B ||
                block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS ||
                block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT
            ) return true
        }
        return false
    }

    fun removeBracketsLikeUi(s: String): String {
        var out = s
        // Deletes each opening character through the nearest closing character after it, then
        // searches again from the deletion point; an unmatched opening character stops the loop
        // and is kept.
        fun removePaired(out: String, open: Char, close: Char): String {
            val sb = StringBuilder(out)
            var i = 0
            while (true) {
                val start = sb.indexOf(open, i)
                if (start < 0) break
                val end = sb.indexOf(close, start + 1)
                if (end < 0) break
                sb.delete(start, end + 1)
                i = start
            }
            return sb.toString()
        }

        val pairs = listOf(
            '（' to '）',
            '(' to ')',
            '<' to '>',
            '〈' to '〉',
            '[' to ']',
            '《' to '》'
        )
        // Pairs are applied in list order, each pass working on the result of the one before.
        for ((open, close) in pairs) out = removePaired(out, open, close)
        return out
    }
}
