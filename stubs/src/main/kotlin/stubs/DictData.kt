package stubs

import com.google.gson.JsonObject
import java.io.File
import java.io.InputStreamReader

/** One headword of a foreign dictionary: foreign form, Chinese explanation, game levels. */
class Entry(val foreign: String, val zh: String, val levels: List<String>) {
    /** Every form a query may take: the headword, without its bracketed reading, and the reading. */
    val keys: Set<String> = buildSet {
        add(DictData.norm(foreign))
        add(DictData.norm(DictData.stripBrackets(foreign)))
        Regex("[（(]([^）)]+)[）)]").findAll(foreign).forEach { add(DictData.norm(it.groupValues[1])) }
        remove("")
    }

    /** The plain senses of zh: part-of-speech labels and brackets removed, split on ；;，,、 */
    val senses: List<String> get() = DictData.senses(zh)
}

/** One reading of a Hanzi: pinyin, meaning, and words with their pinyin. */
class Reading(val pinyin: String, val meaning: String, val words: List<Pair<String, String>>)

/**
 * The dictionary data in stub-dict.json (found on the classpath, or at the path in the system
 * property stub.data): foreign entries per dictionary and Hanzi readings.
 */
class DictData(val dicts: Map<String, List<Entry>>, val hanzi: Map<String, List<Reading>>) {

    fun entries(type: String): List<Entry> = dicts[type.uppercase()] ?: emptyList()

    fun find(type: String, query: String): Entry? {
        val q = norm(query)
        if (q.isEmpty()) return null
        return entries(type).firstOrNull { q in it.keys }
    }

    /** Entries whose senses include the Chinese word (with or without a trailing 的). */
    fun reverse(type: String, zhWord: String): List<Entry> {
        val w = zhWord.trim()
        if (w.isEmpty()) return emptyList()
        return entries(type).filter { e -> e.senses.any { it == w || it.removeSuffix("的") == w } }
    }

    fun levels(type: String): List<String> =
        entries(type).flatMap { it.levels }.distinct()

    /**
     * The Hanzi entry the app renders: per reading a header line "长 (cháng)", a 释义 line, then
     * "组词：" with numbered words "1. [长城](link)（cháng chéng）"; readings are separated by a
     * blank line. A pinyin (marks or tone numbers) puts its reading first.
     */
    fun hanziMarkdown(ch: String, pinyin: String?, base: String): String? {
        val readings = hanzi[ch] ?: return null
        val wanted = pinyin?.let { toneNumbered(it) }?.takeIf { it.isNotEmpty() }
        val ordered = if (wanted == null) readings
        else readings.sortedBy { if (toneNumbered(it.pinyin) == wanted) 0 else 1 }
        return ordered.joinToString("\n\n") { rd ->
            buildString {
                append(ch).append(" (").append(rd.pinyin).append(")\n")
                append("释义：").append(rd.meaning).append('\n')
                append("组词：")
                rd.words.forEachIndexed { i, (w, py) ->
                    val link = base + "/s/word?w=" + java.net.URLEncoder.encode(w, "UTF-8")
                    append('\n').append(i + 1).append(". [").append(w).append("](").append(link).append(")（").append(py).append('）')
                }
            }
        }
    }

    fun reading(ch: String, pinyin: String?): Reading? {
        val readings = hanzi[ch] ?: return null
        val wanted = pinyin?.let { toneNumbered(it) }?.takeIf { it.isNotEmpty() } ?: return readings.firstOrNull()
        return readings.firstOrNull { toneNumbered(it.pinyin) == wanted } ?: readings.firstOrNull()
    }

    companion object {
        const val RESOURCE = "stub-dict.json"

        fun load(): DictData {
            val path = System.getProperty("stub.data")
            val text = when {
                path != null -> File(path).readText()
                else -> {
                    val stream = DictData::class.java.classLoader.getResourceAsStream(RESOURCE)
                        ?: File("stubs/data/$RESOURCE").takeIf { it.exists() }?.inputStream()
                        ?: File("data/$RESOURCE").takeIf { it.exists() }?.inputStream()
                        ?: throw IllegalStateException("$RESOURCE not found on the classpath nor in stubs/data")
                    InputStreamReader(stream, Charsets.UTF_8).use { it.readText() }
                }
            }
            return parse(StubServer.gson.fromJson(text, JsonObject::class.java))
        }

        private fun parse(root: JsonObject): DictData {
            val dicts = LinkedHashMap<String, List<Entry>>()
            root.getAsJsonObject("dicts")?.entrySet()?.forEach { (type, arr) ->
                dicts[type.uppercase()] = arr.asJsonArray.map { el ->
                    val o = el.asJsonObject
                    Entry(
                        o.get("foreign").asString,
                        o.get("zh").asString,
                        o.getAsJsonArray("levels")?.map { it.asString } ?: emptyList()
                    )
                }
            }
            val hanzi = LinkedHashMap<String, List<Reading>>()
            root.getAsJsonObject("hanzi")?.entrySet()?.forEach { (ch, arr) ->
                hanzi[ch] = arr.asJsonArray.map { el ->
                    val o = el.asJsonObject
                    Reading(
                        o.get("pinyin").asString,
                        o.get("meaning").asString,
                        o.getAsJsonArray("words").map { w -> w.asJsonArray.let { it[0].asString to it[1].asString } }
                    )
                }
            }
            return DictData(dicts, hanzi)
        }

        private val edgePunct = Regex("^[\\s\"“”'‘’,，.。;；:：!！?？、·…]+|[\\s\"“”'‘’,，.。;；:：!！?？、·…]+$")

        fun norm(s: String): String = s.replace(edgePunct, "").replace(Regex("\\s+"), " ").lowercase()

        fun stripBrackets(s: String): String =
            s.replace(Regex("（[^）]*）|\\([^)]*\\)|【[^】]*】|\\[[^\\]]*\\]"), "").trim()

        private val posLabel = Regex("[\\u4e00-\\u9fff&]{1,8}[:：]")

        fun senses(zh: String): List<String> =
            stripBrackets(zh).replace(posLabel, "；")
                .split(Regex("[；;，,、]"))
                .map { it.trim().trimEnd('。', '.') }
                .filter { it.isNotEmpty() }

        /** First sense of a Chinese explanation: the short answer of a quiz. */
        fun shortMeaning(zh: String): String = senses(zh).firstOrNull() ?: zh.trim()

        private const val MARKED = "āáǎàēéěèīíǐìōóǒòūúǔùǖǘǚǜ"
        private const val PLAIN = "aeiouü"

        /** "zhǎng" and "zhang3" both give "zhang3"; syllables are joined by spaces. */
        fun toneNumbered(py: String): String =
            py.trim().lowercase().replace('v', 'ü').split(Regex("[\\s']+")).filter { it.isNotEmpty() }.joinToString(" ") { syl ->
                var tone = 0
                val plain = buildString {
                    for (c in syl) {
                        val i = MARKED.indexOf(c)
                        if (i >= 0) {
                            tone = i % 4 + 1
                            append(PLAIN[i / 4])
                        } else append(c)
                    }
                }
                when {
                    plain.lastOrNull()?.isDigit() == true -> plain.dropLast(1).let { if (plain.last() == '0' || plain.last() == '5') "${it}5" else plain }
                    tone > 0 -> "$plain$tone"
                    else -> "${plain}5"
                }
            }

        fun isHan(c: Char): Boolean = c.code in 0x4E00..0x9FFF || c.code in 0x3400..0x4DBF
    }
}
