/*
 * Builds SSML documents for the speech service from pinyin, dictionary text and mixed Chinese and
 * English strings. The pinyin builders and the explanation builder put escaped text inside phoneme
 * elements. The embed variants read the speaker profile id that PersonalVoiceSync stores in
 * AppPrefs and fall back to a default id when it is blank. The multilingual builder splits text
 * into runs of Chinese and non-Chinese code points. It wraps each run in a lang element with its
 * own rate or language code, and for two voices it turns commas into pauses. Each inserted value
 * passes through ssmlEscape before it reaches the markup.
 */
package com.example.howtospell.speech

import android.content.Context
import android.util.Log
import com.example.howtospell.prefs.AppPrefs

class TtsSsmlBuilder(
    private val ctx: Context,
    private val textFormatter: TtsTextFormatter
) {

    fun buildZhStandardPinyinSsml(voice: String, py: String): String {
        // The pitch follows the voice name: Xiaoxiao is lowered by 5%, Yunyang raised by 5% and
        // any other voice is left at 0%.
        val prosodyPitch = when {
            voice.contains("xiaoxiao", ignoreCase = true) -> "-5.00%"
            voice.contains("yunyang", ignoreCase = true) -> "+5.00%"
            else -> "0%"
        }
        // The same escaped pinyin fills both the ph attribute and the element text.
        val phoneme = ssmlEscape(py)
        return """
        <speak xmlns="http://www.w3.org/2001/10/synthesis" xmlns:mstts="http://www.w3.org/2001/mstts" xmlns:emo="http://www.w3.org/2009/10/emotionml" version="1.0" xml:lang="zh-CN">
          <voice name="$voice">
            <lang xml:lang="zh-CN">
              <prosody pitch="$prosodyPitch">
                <phoneme alphabet="sapi" ph="$phoneme">$phoneme</phoneme>
              </prosody>
            </lang>
          </voice>
        </speak>
      """.trimIndent()
    }

    fun buildZhEmbedPinyinSsml(py: String): String {
        val personalProfileId = AppPrefs.getZhSpeakerProfileId(ctx)
        // The id comes from preferences on every call, so a profile synced after construction
        // takes effect at once.
        val speakerProfileId = if (personalProfileId.isNotBlank()) {
            personalProfileId
        } else {
            "YOUR_DEFAULT_SPEAKER_PROFILE_ID"
        }
        val phoneme = ssmlEscape(py)
        return """
        <speak version='1.0' xmlns='http://www.w3.org/2001/10/synthesis' xmlns:mstts='http://www.w3.org/2001/mstts' xml:lang='zh-CN'>
          <voice name='DragonV2.1Neural'>
            <mstts:ttsembedding speakerProfileId='$speakerProfileId'>
              <lexicon uri="https://cvoiceprodsea.blob.core.windows.net/acc-public-files/14b9651443154002a821cc5a259fb420/f7d89a0a-d3c6-426c-99d7-fc6a53df832a.xml?skoid=85130dbe-2390-4897-a9e9-5c88bb59daff&amp;sktid=33e01921-4d64-4f8c-a055-5bdaffd5e33d&amp;skt=2025-09-03T10%3A25%3A00Z&amp;ske=2025-09-09T10%3A30%3A00Z&amp;sks=b&amp;skv=2023-11-03&amp;sv=2024-08-04&amp;st=2025-09-03T10%3A25%3A00Z&amp;se=2025-09-04T10%3A30%3A00Z&amp;sr=b&amp;sp=r&amp;sig=YOUR_SAS_SIGNATURE" />
              <lang xml:lang="zh-CN">
                <prosody volume="+20.00%">
                  <phoneme alphabet="sapi" ph="$phoneme">$phoneme</phoneme>
                </prosody>
              </lang>
            </mstts:ttsembedding>
          </voice>
        </speak>
      """.trimIndent()
    }

    fun buildExplainSSML(dictResult: String, charPinyin: String, character: String): String {
        // Only the first block before a run of two or more newlines is used; for "A\n\nB" only "A"
        // is parsed.
        val first = dictResult.split(Regex("\n{2,}")).firstOrNull() ?: dictResult
        val cleaned = textFormatter.stripLinks(first)
        val lines = cleaned.lines()
        val combWords = mutableListOf<String>()
        var inPhraseSection = false
        for (raw in lines) {
            val t = raw.trim()
            // A heading line opens a phrase section, and the numbered lines under it are
            // collected.
            if (t == "组词：" || t == "成语：") {
                inPhraseSection = true
                continue
            }
            // A numbered line counts only inside a section; numbered lines elsewhere fall through
            // and are ignored.
            if (t.matches(Regex("^\\d+\\.\\s*.+")) && inPhraseSection) {
                // The number and any bracketed gloss are cut off: "1. 好人（hǎo rén）" yields "好人".
                val body = t.substringAfter(".").substringBefore("（").substringBefore("(").trim()
                combWords.add(body)
                continue
            }
            // A blank line ends the current section
            if (t.isBlank()) {
                inPhraseSection = false
                continue
            }
        }
        // An empty list still produces speakable text, so the sentence never ends in a bare colon.
        val groupsLine = if (combWords.isNotEmpty()) combWords.joinToString("、") else "（暂无组词）"
        val usingPersonalVoice = !AppPrefs.getZhSpeakerProfileId(ctx).isNullOrBlank()
        val speakerId = AppPrefs.getZhSpeakerProfileId(ctx).ifBlank {
            "YOUR_DEFAULT_SPEAKER_PROFILE_ID"
        }
        val groups = ssmlEscape(groupsLine)
        val ch = ssmlEscape(character)
        // Inner whitespace collapses to single spaces: " a  1 " becomes "a 1".
        val sanitizedPinyin = charPinyin.trim().replace(Regex("\\s+"), " ")
        // For 啊 read as "ya…" or 呀 read as "a…", the phoneme is dropped and the plain character is
        // spoken.
        val useSpecialPinyin = !shouldIgnoreSpeechPinyinForModalParticle(character, sanitizedPinyin)
        val py = if (useSpecialPinyin && sanitizedPinyin.isNotEmpty()) {
            "<phoneme alphabet=\"sapi\" ph=\"${ssmlEscape(sanitizedPinyin)}\">$ch</phoneme>"
        } else {
            ch
        }
        Log.i("PV_DEBUG", "TtsManager.buildExplainSSML usingPersonalVoice=$usingPersonalVoice")
        return """
          <speak version='1.0' xmlns='http://www.w3.org/2001/10/synthesis' xmlns:mstts='http://www.w3.org/2001/mstts' xml:lang='zh-CN'>
            <voice name='DragonV2.1Neural'>
              <mstts:ttsembedding speakerProfileId='$speakerId'>
                <lexicon uri="https://cvoiceprodsea.blob.core.windows.net/acc-public-files/14b9651443154002a821cc5a259fb420/f7d89a0a-d3c6-426c-99d7-fc6a53df832a.xml?skoid=85130dbe-2390-4897-a9e9-5c88bb59daff&amp;sktid=33e01921-4d64-4f8c-a055-5bdaffd5e33d&amp;skt=2025-09-03T10%3A25%3A00Z&amp;ske=2025-09-09T10%3A30%3A00Z&amp;sks=b&amp;skv=2023-11-03&amp;sv=2024-08-04&amp;st=2025-09-03T10%3A25%3A00Z&amp;se=2025-09-04T10%3A30%3A00Z&amp;sr=b&amp;sp=r&amp;sig=YOUR_SAS_SIGNATURE" />
                <lang xml:lang='zh-CN'>
                  <prosody volume="+20.00%">
                    汉字 $py 的组词有：$groups。
                  </prosody>
                </lang>
              </mstts:ttsembedding>
            </voice>
          </speak>
      """.trimIndent()
    }

    private fun shouldIgnoreSpeechPinyinForModalParticle(
        character: String,
        charPinyin: String
    ): Boolean {
        val c = character.trim()
        val py = charPinyin.trim().replace(" ", "").lowercase()
        return when {
            // Spaces are removed and case is lowered before the prefix test, so "Y A 1" still
            // matches "ya".
            c == "啊" && py.isNotBlank() -> py.startsWith("ya")
            c == "呀" && py.isNotBlank() -> py.startsWith("a")
            else -> false
        }
    }

    fun buildMultilingualSsmlWithChineseRate(voice: String, text: String, chineseRate: String = "1.2"): String {
        val langCode = englishLangFromVoice(voice)
        // The parts keep their original order, and the SSML body follows that order.
        val parts = splitByChineseBoundary(text)
        val hasChinese = parts.any { it.isChinese }
        // Text with no Chinese at all is spoken in literal quotes, which sit inside the lang
        // element.
        val shouldWrapNonChineseWithQuotes = parts.isNotEmpty() && !hasChinese
        val sb = StringBuilder()
        for (part in parts) {
            // Whitespace-only runs between Chinese runs are dropped, so "苹果 apple" gives one zh-CN
            // element and one English element.
            if (part.text.isBlank()) continue
            if (part.isChinese) {
                val escapedChinese = ssmlEscape(part.text)
                if (escapedChinese.isEmpty()) continue
                sb.append("<lang xml:lang=\"zh-CN\"><prosody rate=\"").append(chineseRate).append("\">")
                    .append(escapedChinese)
                    .append("</prosody></lang>")
            } else {
                val escapedNonChinese = buildEscapedTextWithCommaBreak(part.text, voice, langCode)
                if (escapedNonChinese.isEmpty()) continue
                if (shouldWrapNonChineseWithQuotes && !hasChinese) {
                    sb.append("<lang xml:lang=\"").append(langCode).append("\">\"").append(escapedNonChinese).append("\"</lang>")
                } else {
                    sb.append("<lang xml:lang=\"").append(langCode).append("\">")
                        .append(escapedNonChinese)
                        .append("</lang>")
                }
            }
        }
        val body = sb.toString()
        return """
        <speak version='1.0' xmlns='http://www.w3.org/2001/10/synthesis' xmlns:mstts='http://www.w3.org/2001/mstts' xml:lang='$langCode'>
          <voice name='$voice'>
            $body
          </voice>
        </speak>
        """.trimIndent()
    }

    /**
     * Any prefix not listed, such as "zh-CN-XiaoxiaoNeural", falls back to en-GB.
     */
    private fun englishLangFromVoice(voice: String): String {
        val v = voice.trim()
        return when {
            v.startsWith("en-US-", ignoreCase = true) -> "en-US"
            v.startsWith("en-GB-", ignoreCase = true) -> "en-GB"
            v.startsWith("en-AU-", ignoreCase = true) -> "en-AU"
            v.startsWith("en-CA-", ignoreCase = true) -> "en-CA"
            v.startsWith("en-IN-", ignoreCase = true) -> "en-IN"
            else -> "en-GB"
        }
    }

    /**
     * Both the language code and the exact voice name must match; any other voice keeps its
     * commas.
     */
    private fun shouldReplaceCommaWithBreak(voice: String, langCode: String): Boolean {
        if (!langCode.equals("en-US", ignoreCase = true)) return false
        return voice.equals("en-US-BrianMultilingualNeural", ignoreCase = true) ||
            voice.equals("en-US-EmmaMultilingualNeural", ignoreCase = true)
    }

    private fun buildEscapedTextWithCommaBreak(text: String, voice: String, langCode: String): String {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return ""
        if (!shouldReplaceCommaWithBreak(voice, langCode)) {
            return ssmlEscape(trimmed)
        }
        // Each ", " is replaced by a pause.
        return trimmed.split(", ").joinToString(separator = "<break time=\"500ms\"/>") { ssmlEscape(it) }
    }

    private data class LangPart(val text: String, val isChinese: Boolean)

    /**
     * Cuts text into maximal runs of the same kind: "ab中文c" gives ("ab", false), ("中文", true) and
     * ("c", false).
     */
    private fun splitByChineseBoundary(text: String): List<LangPart> {
        if (text.isEmpty()) return emptyList()
        val out = mutableListOf<LangPart>()
        val sb = StringBuilder()
        /**
         * Seeding from the first character prevents an empty leading part.
         */
        // By code point, so an ideograph stored as a surrogate pair (Extension B) counts as Chinese.
        var current = isChineseChar(text.codePointAt(0))
        /**
         * Iterating code points keeps surrogate pairs whole, so appendCodePoint rebuilds each
         * character intact.
         */
        for (ch in text.codePoints().toArray()) {
            val isCn = isChineseChar(ch)
            // A change of kind flushes the buffer as a finished part and starts a new run with the
            // current code point.
            if (isCn == current) {
                sb.appendCodePoint(ch)
            } else {
                out.add(LangPart(sb.toString(), current))
                sb.setLength(0)
                sb.appendCodePoint(ch)
                current = isCn
            }
        }
        /**
         * The last run is never flushed inside the loop, so it is added here.
         */
        if (sb.isNotEmpty()) out.add(LangPart(sb.toString(), current))
        return out
    }

    /**
     * Only these five ideograph blocks count, so full-width punctuation such as "，" or "。" goes
     * into the English run.
     */
    private fun isChineseChar(c: Int): Boolean {
        val block = Character.UnicodeBlock.of(c)
        return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS ||
            block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A ||
            block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B ||
            block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS ||
            block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT
    }

    /**
     * "&" must be replaced first. Otherwise entities produced by the later replacements would be
     * escaped again, turning "<" into "&amp;lt;".
     */
    fun ssmlEscape(text: String): String {
        // Quotes are escaped too, so the result fits inside single- or double-quoted attributes as
        // well as in element text.
        return text
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;")
    }
}
