package stubs

import okhttp3.mockwebserver.MockResponse

/**
 * share/dict-link and share/hanzi-link build a ShareLinkDto from their parameters; the links point
 * at small pages this server renders from the same parameters (/s/dict, /s/hanzi).
 */
class ShareLinks(private val stub: StubServer) {

    private fun query(pairs: List<Pair<String, String?>>): String =
        pairs.filter { !it.second.isNullOrBlank() }.joinToString("&") { it.first + "=" + DictLookup.enc(it.second!!) }

    /** GET share/dict-link?type&query[&engine&foreign&zh&audio] */
    fun dictLink(r: Req): MockResponse {
        r.requireMethod("GET")
        val type = r.required("type").uppercase()
        val q = r.required("query")
        val foreign = r.q("foreign")?.takeIf { it.isNotBlank() } ?: q
        val params = listOf("type" to type, "query" to q, "engine" to r.q("engine"), "foreign" to foreign, "zh" to r.q("zh"), "audio" to r.q("audio"))
        return StubServer.json(
            linkedMapOf(
                "shareUrl" to r.base + "/s/dict?" + query(params),
                "coverUrl" to r.base + "/share/cover.png?" + query(listOf("text" to foreign, "sub" to r.q("zh"))),
                "gifUrl" to null
            )
        )
    }

    /** GET share/hanzi-link?ch[&provider&py&v&words] */
    fun hanziLink(r: Req): MockResponse {
        r.requireMethod("GET")
        val ch = r.required("ch")
        if (ch.none { DictData.isHan(it) }) throw HttpError(400, "ch 不是汉字")
        val params = listOf("ch" to ch, "provider" to r.q("provider"), "py" to r.q("py"), "v" to r.q("v"), "words" to r.q("words"))
        val gif = r.base + "/api/bishun?" + query(listOf("char" to ch))
        return StubServer.json(
            linkedMapOf(
                "shareUrl" to r.base + "/s/hanzi?" + query(params),
                "coverUrl" to gif,
                "gifUrl" to gif
            )
        )
    }

    /** The shared page itself. */
    fun page(r: Req): MockResponse {
        val lines = if (r.path.startsWith("/s/word")) {
            val w = r.required("w")
            listOf("<h1>" + esc(w) + "</h1>", "<p>" + esc(stub.data.hanzi.values.flatten().flatMap { it.words }.firstOrNull { it.first == w }?.second.orEmpty()) + "</p>")
        } else if (r.path.startsWith("/s/hanzi")) {
            val ch = r.required("ch")
            val md = stub.data.hanziMarkdown(ch, r.q("py"), r.base)
            listOf("<h1>" + esc(ch) + (r.q("py")?.let { " (" + esc(it) + ")" } ?: "") + "</h1>",
                "<img src=\"/api/bishun?char=" + DictLookup.enc(ch) + "\">",
                "<pre>" + esc(md ?: r.q("words").orEmpty()) + "</pre>")
        } else {
            listOf("<h1>" + esc(r.q("foreign") ?: r.required("query")) + "</h1>",
                "<p>" + esc(r.q("type").orEmpty()) + " ⇋ 中文</p>",
                "<p>" + esc(r.q("zh").orEmpty()) + "</p>")
        }
        return MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
            .setBody("<!doctype html><html><head><meta charset=\"utf-8\"><title>HowToSpell</title></head><body>" + lines.joinToString("\n") + "</body></html>")
    }

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
