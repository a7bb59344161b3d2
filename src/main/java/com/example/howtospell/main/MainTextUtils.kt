package com.example.howtospell.main

import androidx.core.text.HtmlCompat
import com.example.howtospell.ui.TextQueryUtils

/**
 * Stateless text utility functions.
 * All functions are pure (no Activity state, no I/O except Html.fromHtml).
 */
object MainTextUtils {

    // ========= Key normalization =========

    fun stripEdgePunct(s: String): String = s.trim().trimStart(*charArrayOf()).trimEnd(*charArrayOf())

    fun normalizeJaKey(s: String): String = s.trim()

    fun normalizeKoKey(s: String): String = s.trim()

    fun normalizeRuKey(s: String): String = s.replace(Regex(""), "").trim()

    fun normalizeFrKey(s: String): String = s.replace(Regex(""), "").trim()

    fun normalizeDeKey(s: String): String = s.replace(Regex(""), "").trim()

    fun normalizeEsKey(s: String): String = s.replace(Regex(""), "").trim()

    /**
     * Generate the favorite key used by the dictionary list.
     */
    fun favoriteKeyFor(currentDictType: DictionaryType, token: String): String {
        return when (currentDictType) {
            DictionaryType.JA -> normalizeJaKey(token)
            DictionaryType.KO -> normalizeKoKey(token)
            DictionaryType.RU -> normalizeRuKey(token)
            DictionaryType.FR -> normalizeFrKey(token)
            DictionaryType.DE -> normalizeDeKey(token)
            DictionaryType.ES -> normalizeEsKey(token)
            DictionaryType.EN -> TextQueryUtils.normalizeEnKey(token)
            else -> TextQueryUtils.sanitizeToken(token)
        }
    }

    /**
     * Split foreign dict term into multiple favoritable items.
     * - JA/KO: split on separator characters
     * - RU/FR/DE/ES: split by commas
     * - EN: split via TextQueryUtils.splitEnParts
     * - Others: single token
     * Items are edge-trimmed, blank ones dropped and duplicates removed.
     */
    fun splitForeignForFavorites(currentDictType: DictionaryType, full: String): List<String> {
        val t = full.trim()
        if (t.isEmpty()) return emptyList()

        val parts = when (currentDictType) {
            DictionaryType.JA -> {
                t.split(*charArrayOf())
            }
            DictionaryType.KO -> {
                t.split(*charArrayOf())
            }
            DictionaryType.RU, DictionaryType.FR, DictionaryType.DE, DictionaryType.ES -> {
                t.split(',')
            }
            DictionaryType.EN -> {
                TextQueryUtils.splitEnParts(t)
            }
            else -> listOf(t)
        }

        return parts
            .map { stripEdgePunct(it) }
            .filter { it.isNotBlank() }
            .distinct()
    }

    // ========= zh readings helpers =========

    fun md2Html(md: String): String {
        return md
            .replace(Regex("\\[(.+?)\\]\\((https?://[^\\)]+)\\)")) { m ->
                "<a href=\"${m.groupValues[2]}\">${m.groupValues[1]}</a>"
            }
            .replace("\n", "<br>")
    }

    fun normalizePyForZhKey(py: String): String = py.trim().replace(Regex(""), "")

    /**
     * Scan dict content for "建(jian4)" style markers.
     */
    fun collectZhReadingPositions(plain: String, character: String): List<ZhReadingPos> {
        val ch = character.trim().firstOrNull() ?: return emptyList()
        val out = ArrayList<ZhReadingPos>()
        var idx = 0

        while (true) {
            idx = plain.indexOf(ch, idx)
            if (idx < 0) break

            // Heuristic: only accept "line starts with char" patterns to avoid inline references.
            val atLineStart = (idx == 0) || (plain[idx - 1] == '\n')
            if (atLineStart) {
                val lineEnd = plain.indexOf('\n', idx).let { if (it == -1) plain.length else it }
                val line = plain.substring(idx, lineEnd)

                // take the text inside the first parentheses as pinyin
                val lp = listOf(line.indexOf('(', 0), line.indexOf('（', 0)).filter { it >= 0 }.minOrNull() ?: -1
                if (lp >= 0) {
                    val start = lp + 1
                    val rp = listOf(line.indexOf(')', start), line.indexOf('）', start)).filter { it >= 0 }.minOrNull() ?: -1
                    if (rp > start) {
                        val py = line.substring(start, rp).trim()
                        if (py.isNotEmpty()) {
                            val pyKey = normalizePyForZhKey(py)
                            val favKey = "$character#$pyKey"   // key format: 建#jian4
                            out.add(ZhReadingPos(pos = idx, key = favKey, rawPy = py))
                        }
                    }
                }
            }

            idx += 1
        }

        return out
    }

    /**
     * For a specific reading (ch + rawPy), find its header line and collect the
     * dependent lines that follow the section marker, up to the next header or blank line.
     */
    fun extractZhGroupsForReading(dictHtml: String, ch: String, rawPy: String): String {
        val html = md2Html(dictHtml)
        val plain = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
        val lines = plain.split('\n')

        val primary = "${ch} (${rawPy})"
        val primaryJa = "${ch}（${rawPy}）"

        val meaningLines = ArrayList<String>()
        var inTarget = false
        var inDepSection = false

        for (line in lines) {
            val l = line.trim()
            if (!inTarget) {
                if (l.startsWith(ch) && (l.contains(primary) || l.contains(primaryJa))) {
                    inTarget = true
                    inDepSection = false
                }
                continue
            }

            // Stop at next primary header
            if (l.startsWith(ch) && (l.contains("(") && l.contains(")") || l.contains("（") && l.contains("）"))) {
                break
            }

            // enter dependent section
            if (l.startsWith("组词")) {
                inDepSection = true
            } else if (inDepSection) {
                if (Regex(".+").matches(l)) {
                    meaningLines.add(l)
                } else if (l.isBlank()) {
                    break
                }
            }
        }

        return if (meaningLines.isNotEmpty()) {
            "" + meaningLines.joinToString("  ")
        } else {
            ""
        }
    }

    /**
     * Lowercase hexadecimal code of the given char.
     */
    fun getUnicodeHex(ch: Char): String = Integer.toHexString(ch.code)

    fun extractZhSummaryFromDictHtml(dictHtml: String): String {
        val plain = HtmlCompat.fromHtml(md2Html(dictHtml), HtmlCompat.FROM_HTML_MODE_LEGACY)
            .toString()
            .replace(Regex(""), " ")
            .trim()
        if (plain.length <= 60) return plain
        return plain.substring(0, 60) + ""
    }

    data class ZhReadingPos(
        val pos: Int,
        val key: String,
        val rawPy: String
    )
}
