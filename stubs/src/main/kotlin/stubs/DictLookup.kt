package stubs

import java.net.URLEncoder
import okhttp3.mockwebserver.MockResponse

/**
 * GET api/dict/lookup?type&query[&engine&pinyin&fromLocale&voice] -> DictResultDto.
 *
 * type: HANZI (or ZH) for the single-Hanzi dictionary, XX for a foreign word of dictionary XX,
 * ZH_XX for a Chinese word into XX (XX one of EN JA KO RU FR DE ES). A Hanzi answer carries the
 * entry text in foreign; a word answer the headword(s) in foreign and the Chinese explanation in
 * zh. Nothing found: foreign and zh are empty, which the app takes as "no result".
 * ZH and EN are open to everyone; the other dictionaries need a paid (VIP) account.
 */
class DictLookup(private val stub: StubServer) {

    private val langs = setOf("EN", "JA", "KO", "RU", "FR", "DE", "ES")

    fun lookup(r: Req): MockResponse {
        r.requireMethod("GET")
        val type = r.required("type").uppercase()
        val query = r.required("query")
        val account = stub.auth.accountOf(r)
        val membership = stub.billing.membershipOf(account)

        val (dict, reverse) = when {
            type == "HANZI" || type == "ZH" -> "ZH" to false
            type.startsWith("ZH_") && type.removePrefix("ZH_") in langs -> type.removePrefix("ZH_") to true
            type in langs -> type to false
            type.endsWith("_ZH") && type.removeSuffix("_ZH") in langs -> type.removeSuffix("_ZH") to false
            else -> throw HttpError(400, "未知的词典类型 $type")
        }

        val vipRequired = dict != "ZH" && dict != "EN"
        val canUse = !vipRequired || membership.level == "VIP" || membership.level == "TRIAL"
        if (!canUse) {
            val reason = if (account == null) "请先登录并开通会员后使用该词典" else "开通会员后可使用该词典"
            return StubServer.json(result(type, query, "", "", false, vipRequired, reason, membership.level))
        }

        if (dict == "ZH") {
            val ch = query.trim().firstOrNull { DictData.isHan(it) }?.toString()
            val md = ch?.let { stub.data.hanziMarkdown(it, r.q("pinyin"), r.base) }
            val zh = ch?.let { c -> stub.data.hanzi[c]?.joinToString("；") { "$c（${it.pinyin}）" } }
            return StubServer.json(result(type, query, md ?: "", zh ?: "", true, false, null, membership.level))
        }

        val hanQuery = query.any { DictData.isHan(it) }
        val found: List<Entry> = when {
            reverse -> stub.data.reverse(dict, onlyHan(query))
            else -> listOfNotNull(stub.data.find(dict, query)).ifEmpty {
                if (hanQuery && dict != "JA") stub.data.reverse(dict, onlyHan(query)) else emptyList()
            }
        }
        if (found.isEmpty()) {
            return StubServer.json(result(type, query, "", "", true, vipRequired, null, membership.level))
        }
        val sep = if (dict == "JA") "、" else ", "
        val foreign = found.joinToString(sep) { it.foreign }
        val zh = found.map { it.zh }.distinct().joinToString("；")
        val out = result(type, query, foreign, zh, true, vipRequired, null, membership.level)
        if (dict == "EN") {
            val voice = r.q("voice")
            val foreignAudio = audioPath("en-US", foreign, voice)
            val nativeAudio = audioPath("zh-CN", DictData.shortMeaning(zh), null)
            out["prebuiltTts"] = true
            out["audioSegments"] = listOf(audioPath("zh-CN", DictData.senses(zh).joinToString("，"), null), foreignAudio)
            out["singleForeignAudio"] = foreignAudio
            out["singleNativeAudio"] = nativeAudio
        }
        return StubServer.json(out)
    }

    private fun result(
        type: String, query: String, foreign: String, zh: String,
        canUse: Boolean, vipRequired: Boolean, reason: String?, level: String
    ): LinkedHashMap<String, Any?> = linkedMapOf(
        "type" to type,
        "query" to query,
        "foreign" to foreign,
        "zh" to zh,
        "canUse" to canUse,
        "vipRequired" to vipRequired,
        "reason" to reason,
        "membershipLevel" to level,
        "prebuiltTts" to false,
        "audioSegments" to emptyList<String>(),
        "singleForeignAudio" to null,
        "singleNativeAudio" to null
    )

    private fun onlyHan(s: String) = s.filter { DictData.isHan(it) }

    companion object {
        /** A path the stub serves: speech audio rendered from the text (see SpeechRenderingStandIn). */
        fun audioPath(lang: String, text: String, voice: String?): String =
            "/audio/tts.wav?lang=" + enc(lang) + "&text=" + enc(text) + (voice?.takeIf { it.isNotBlank() }?.let { "&voice=" + enc(it) } ?: "")

        fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
    }
}
