package stubs

import com.google.gson.JsonObject
import okhttp3.mockwebserver.MockResponse

/**
 * api/game/(config, drill-words, level-round, drill, flash): config and drill-words from the levels in the data file; level-round and drill
 * quizzes from the level's entries; flash quizzes from the favourites posted. A quiz asks for the
 * first sense of a word's explanation; the wrong option is the first sense of another word. A ZH
 * quiz asks for the Hanzi's reading; the wrong option is its other reading, else another Hanzi's.
 * Rounds need a member (401 without a token, 403 for USER_EXPIRED), as the app's gate says.
 */
class GameRounds(private val stub: StubServer) {

    private val dictTypes = setOf("ZH", "EN", "JA", "KO", "RU", "FR", "DE", "ES")
    private val drillBatch = 10
    private val roundSize = 10

    private class Item(val foreign: String, val correct: String, val fullZh: String, val wrongFirst: List<String> = emptyList())

    fun handle(r: Req, action: String): MockResponse = when (action) {
        "config" -> {
            r.requireMethod("GET")
            val type = dictType(r.q("dictType"))
            val levels = stub.data.levels(type)
            StubServer.json(
                linkedMapOf("dictType" to type, "levelNames" to levels, "supportsLevel" to levels.isNotEmpty(), "supportsDrill" to levels.isNotEmpty())
            )
        }
        "drill-words" -> {
            r.requireMethod("GET")
            val type = dictType(r.q("dictType"))
            val level = r.required("levelName")
            StubServer.json(
                linkedMapOf("dictType" to type, "levelName" to level, "words" to levelEntries(type, level).map { it.foreign })
            )
        }
        "level-round" -> {
            val body = memberBody(r)
            val type = dictType(body.str("dictType", "dictId"))
            val level = body.str("levelName") ?: throw HttpError(400, "缺少 levelName")
            val entries = levelEntries(type, level).take(roundSize)
            round(entries.map { item(it) }, level, pool(type))
        }
        "drill" -> {
            val body = memberBody(r)
            val type = dictType(body.str("dictType", "dictId"))
            val level = body.str("levelName") ?: throw HttpError(400, "缺少 levelName")
            val start = body.str("startForeign", "startWord")
            val fromNext = body.get("fromNext")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
            val entries = levelEntries(type, level)
            if (entries.isEmpty()) {
                round(emptyList(), level, emptyList())
            } else {
                var idx = 0
                if (start != null) {
                    val s = DictData.norm(start)
                    idx = entries.indexOfFirst { s in it.keys }
                        .takeIf { it >= 0 } ?: entries.indexOfFirst { e -> e.keys.any { it.startsWith(s) } }.coerceAtLeast(0)
                    if (fromNext) idx += 1
                }
                val batch = (0 until minOf(drillBatch, entries.size)).map { entries[(idx + it) % entries.size] }
                round(batch.map { item(it) }, level, pool(type))
            }
        }
        "flash" -> {
            val body = memberBody(r)
            val type = dictType(body.str("dictType", "dictId"))
            val favs = (body.getAsJsonArray("favorites") ?: body.getAsJsonArray("favoriteWords"))
                ?.mapNotNull { it.takeIf { e -> e.isJsonObject }?.asJsonObject }
                ?: throw HttpError(400, "缺少 favorites")
            val items = favs.mapNotNull { flashItem(type, it) }.distinctBy { DictData.norm(it.foreign) }
            round(items, null, pool(type))
        }
        else -> throw HttpError(404, "no such path: ${r.path}")
    }

    private fun dictType(raw: String?): String {
        val t = raw?.trim()?.uppercase() ?: throw HttpError(400, "缺少 dictType")
        if (t !in dictTypes) throw HttpError(400, "未知的词典类型 $t")
        return t
    }

    private fun memberBody(r: Req): JsonObject {
        r.requireMethod("POST")
        val level = stub.billing.membershipOf(stub.auth.requireAccount(r)).level
        if (level != "VIP" && level != "TRIAL") throw HttpError(403, "开通会员后才能使用该功能")
        return r.bodyJson()
    }

    private fun levelEntries(type: String, level: String): List<Entry> =
        stub.data.entries(type).filter { level in it.levels }

    private fun item(e: Entry) = Item(e.foreign, DictData.shortMeaning(e.zh), e.zh)

    /** A favourite as a quiz item; a ZH favourite "长#cháng" asks for that reading's pinyin. */
    private fun flashItem(type: String, f: JsonObject): Item? {
        val key = f.str("key").orEmpty()
        val foreign = f.str("foreign", "enRaw", "en") ?: key.substringBefore('#')
        val zh = f.str("zh").orEmpty()
        if (foreign.isBlank()) return null
        if (type == "ZH") {
            val ch = key.substringBefore('#').ifBlank { foreign }
            val rd = stub.data.reading(ch, key.substringAfter('#', "").ifBlank { null })
            if (rd != null) return Item(ch, rd.pinyin, "$ch（${rd.pinyin}）：${rd.meaning}", stub.data.hanzi[ch].orEmpty().map { it.pinyin })
        }
        val full = zh.ifBlank { stub.data.find(type, foreign)?.zh.orEmpty() }
        val correct = DictData.shortMeaning(full)
        if (correct.isBlank() || correct == foreign) return null
        return Item(foreign, correct, full)
    }

    /** Short meanings (ZH: readings) of the dictionary, for wrong options when the round itself has too few. */
    private fun pool(type: String): List<String> =
        if (type == "ZH") stub.data.hanzi.values.flatten().map { it.pinyin }
        else stub.data.entries(type).map { DictData.shortMeaning(it.zh) }

    private fun round(items: List<Item>, level: String?, extra: List<String>): MockResponse {
        val quizzes = items.mapIndexedNotNull { i, it ->
            val others = it.wrongFirst + items.indices.map { d -> items[(i + 1 + d) % items.size].correct } + extra
            val wrong = others.firstOrNull { o -> o.isNotBlank() && o != it.correct } ?: return@mapIndexedNotNull null
            linkedMapOf(
                "foreign" to it.foreign,
                "correctZh" to it.correct,
                "wrongZh" to wrong,
                "fullZh" to it.fullZh,
                "level" to level,
                "groupWords" to null
            )
        }
        return StubServer.json(mapOf("quizzes" to quizzes))
    }
}
