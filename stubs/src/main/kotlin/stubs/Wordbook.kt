package stubs

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import okhttp3.mockwebserver.MockResponse

/**
 * The wordbook of each account, found by its Bearer token:
 * GET api/wordbook/list?type[&fromMillis] -> [FavoriteDto] newest first,
 * POST api/wordbook/add {dictType,key,foreign,zh} -> FavoriteDto (an existing key is updated),
 * DELETE api/wordbook/delete?type&key, GET api/wordbook/exists?type&key -> {exists}.
 * No token: 401; an account without membership (USER_EXPIRED): 403, as the app's gate says.
 */
class Wordbook(private val stub: StubServer) {

    private class Fav(val id: Long, val dictType: String, val key: String, @Volatile var foreign: String, @Volatile var zh: String, val createdAt: Long) {
        fun dto(): Map<String, Any?> = linkedMapOf("id" to id, "dictType" to dictType, "key" to key, "foreign" to foreign, "zh" to zh, "createdAt" to createdAt)
    }

    private val books = ConcurrentHashMap<Long, MutableList<Fav>>()
    private val ids = AtomicLong(0)

    private fun bookOf(r: Req): MutableList<Fav> {
        val acc = stub.auth.requireAccount(r)
        val level = stub.billing.membershipOf(acc).level
        if (level != "VIP" && level != "TRIAL") throw HttpError(403, "体验已结束，请开通会员后使用生词本功能")
        return books.computeIfAbsent(acc.id) { ArrayList() }
    }

    fun snapshot(phone: String): List<Map<String, Any?>> {
        val acc = stub.auth.accountByPhone(phone) ?: return emptyList()
        val book = books[acc.id] ?: return emptyList()
        return synchronized(book) { book.sortedByDescending { it.createdAt }.map { it.dto() } }
    }

    fun handle(r: Req, action: String): MockResponse {
        val book = bookOf(r)
        return synchronized(book) {
            when (action) {
                "list" -> {
                    r.requireMethod("GET")
                    val type = r.required("type").uppercase()
                    val from = r.q("fromMillis")?.takeIf { it.isNotBlank() }?.let {
                        it.toLongOrNull() ?: throw HttpError(400, "fromMillis 不是数字")
                    }
                    StubServer.json(
                        book.filter { it.dictType == type && (from == null || it.createdAt >= from) }
                            .sortedByDescending { it.createdAt }
                            .map { it.dto() }
                    )
                }
                "add" -> {
                    r.requireMethod("POST")
                    val body = r.bodyJson()
                    val type = body.str("dictType")?.trim()?.uppercase() ?: throw HttpError(400, "缺少 dictType")
                    val key = body.str("key")?.trim() ?: throw HttpError(400, "缺少 key")
                    val foreign = body.str("foreign", "enRaw").orEmpty()
                    val zh = body.str("zh").orEmpty()
                    val existing = book.firstOrNull { it.dictType == type && it.key == key }
                    val fav = if (existing != null) {
                        existing.foreign = foreign
                        existing.zh = zh
                        existing
                    } else {
                        // strictly increasing times keep "newest first" well defined
                        val last = book.maxOfOrNull { it.createdAt } ?: 0L
                        Fav(ids.incrementAndGet(), type, key, foreign, zh, maxOf(System.currentTimeMillis(), last + 1)).also { book.add(it) }
                    }
                    StubServer.json(fav.dto())
                }
                "delete" -> {
                    r.requireMethod("DELETE", "POST")
                    val type = r.required("type").uppercase()
                    val key = r.required("key")
                    book.removeIf { it.dictType == type && it.key == key }
                    StubServer.empty(204)
                }
                "exists" -> {
                    r.requireMethod("GET")
                    val type = r.required("type").uppercase()
                    val key = r.required("key")
                    StubServer.json(mapOf("exists" to book.any { it.dictType == type && it.key == key }))
                }
                else -> throw HttpError(404, "no such path: ${r.path}")
            }
        }
    }
}
