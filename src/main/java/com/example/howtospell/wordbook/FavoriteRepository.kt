/*
 * Stores a user's favorite dictionary words, sending each operation to the backend API when the
 * user is logged in and to a local Room table otherwise. Every public call uppercases the
 * dictionary type and checks the login state. It then either runs a DAO call or a synchronous
 * Retrofit call on the IO dispatcher. Backend replies of 401 and 403 become dedicated exceptions.
 * A successful remote add or delete is mirrored into the local table, and the existence check
 * falls back to local data on other failures. The blocking wrappers and companion helpers all
 * route through these suspend functions.
 */
package com.example.howtospell.wordbook

import android.content.Context
import com.example.howtospell.ApiClient
import com.example.howtospell.prefs.AuthPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * 收藏仓库：已登录→后端（Retrofit）；未登录→Room 本地。
 */
class FavoriteRepository(
    private val context: Context,
    private val db: AppDb,
    private val api: WordBookApi
) {

    /**
     * The DAO is fetched once and reused for both the logged-out path and the local mirroring of
     * remote changes.
     */
    private val dao = db.favDao()

    /**
     * This is read on every call, so logging in or out changes which store the next call uses.
     */
    private fun isLoggedIn(): Boolean = AuthPrefs.isLoggedIn(context)

    // --------- 列表 ---------

    suspend fun listFavorites(dictType: String, fromMillis: Long?): List<FavoriteWord> {
        // Uppercasing makes "en" and "EN" address the same rows and backend entries.
        val type = dictType.uppercase()

        // 未登录：只用本地
        if (!isLoggedIn()) {
            return withContext(Dispatchers.IO) { localList(type, fromMillis) }
        }

        val resp = withContext(Dispatchers.IO) {
            // execute() blocks the thread until the reply arrives, which is why it runs on
            // Dispatchers.IO.
            api.list(type, fromMillis).execute()
        }

        // Only 401 and 403 raise exceptions here; any other failed status or missing body yields
        // an empty list.
        if (resp.code() == 401) throw FavoriteUnauthorizedException()
        if (resp.code() == 403) throw FavoriteForbiddenException()

        val body = resp.body()
        if (!resp.isSuccessful || body == null) return emptyList()

        // The remote list is returned without being written into the local table.
        return body.map { it.toRoom() }
    }

    private fun localList(type: String, fromMillis: Long?): List<FavoriteWord> {
        // A null fromMillis lists every entry of the type; a value restricts the list to the range
        // handled by listByTypeFrom.
        return if (fromMillis != null) dao.listByTypeFrom(type, fromMillis)
        else dao.listByType(type)
    }

    // --------- 增加 ---------

    suspend fun addFavorite(
        dictType: String,
        key: String,
        foreign: String,
        zh: String
    ): Boolean {
        val type = dictType.uppercase()

        // 未登录：本地保存
        if (!isLoggedIn()) {
            // On this path the creation time comes from the device clock.
            val now = System.currentTimeMillis()
            withContext(Dispatchers.IO) {
                dao.insert(
                    FavoriteWord(
                        id = 0L,
                        dictType = type,
                        key = key,
                        enRaw = foreign,
                        zh = zh,
                        createdAt = now
                    )
                )
            }
            // The local path reports success without inspecting what insert returned.
            return true
        }

        // 已登录：请求后端，成功后同步写入本地
        val resp = withContext(Dispatchers.IO) {
            api.add(
                AddFavoriteBody(
                    dictType = type,
                    key = key,
                    foreign = foreign,
                    zh = zh
                )
            ).execute()
        }

        if (resp.code() == 401) throw FavoriteUnauthorizedException()
        if (resp.code() == 403) throw FavoriteForbiddenException()

        val dto = resp.body()
        // The local row is written only after the backend returns a body, using that body's id and
        // createdAt.
        if (!resp.isSuccessful || dto == null) return false

        withContext(Dispatchers.IO) {
            dao.insert(dto.toRoom())
        }
        return true
    }

    // --------- 删除 ---------

    suspend fun deleteFavorite(dictType: String, key: String): Boolean {
        val type = dictType.uppercase()

        if (!isLoggedIn()) {
            withContext(Dispatchers.IO) {
                dao.deleteByKey(key, type)
            }
            return true
        }

        val resp = withContext(Dispatchers.IO) {
            api.deleteByKey(type, key).execute()
        }

        if (resp.code() == 401) throw FavoriteUnauthorizedException()
        if (resp.code() == 403) throw FavoriteForbiddenException()
        // Delete needs only a successful status, not a body.
        if (!resp.isSuccessful) return false

        withContext(Dispatchers.IO) {
            // The matching local row is removed only after the remote delete succeeds, so the
            // local table follows the backend.
            dao.deleteByKey(key, type)
        }
        return true
    }

    // --------- 是否已收藏 ---------

    /**
     * 未登录：只认本地
     * 已登录：后端优先；失败时兜底本地
     */
    suspend fun exists(dictType: String, key: String): Boolean {
        val type = dictType.uppercase()

        if (!isLoggedIn()) {
            return withContext(Dispatchers.IO) { dao.existsBool(type, key) }
        }

        return try {
            val resp = withContext(Dispatchers.IO) {
                api.exists(type, key).execute()
            }

            // The typed exceptions thrown here are rethrown by the first two catch blocks, so the
            // generic catch cannot turn them into a local lookup.
            if (resp.code() == 401) throw FavoriteUnauthorizedException()
            if (resp.code() == 403) throw FavoriteForbiddenException()

            val body = resp.body()
            // A non-2xx reply other than 401/403, or an empty body, falls back to local too.
            if (resp.isSuccessful && body != null) body.exists else withContext(Dispatchers.IO) { dao.existsBool(type, key) }
        } catch (e: FavoriteUnauthorizedException) {
            // 登录态失效/无权限：交给上层处理
            throw e
        } catch (e: FavoriteForbiddenException) {
            throw e
        } catch (_: Exception) {
            // 网络/服务异常时用本地兜底
            withContext(Dispatchers.IO) { dao.existsBool(type, key) }
        }
    }

    /**
     * The keys are de-duplicated, and the LinkedHashMap keeps first-seen order. For example,
     * ["a","b","a"] makes two exists calls, one at a time, and returns {a, b}.
     */
    suspend fun existsBatch(dictType: String, keys: List<String>): Map<String, Boolean> {
        val res = LinkedHashMap<String, Boolean>()
        keys.distinct().forEach { k ->
            res[k] = exists(dictType, k)
        }
        return res
    }

    /**
     * 语义明确：
     * - 当前已收藏 -> 调用它意味着“删除”
     * - 当前未收藏 -> 调用它意味着“添加”
     * 返回：true=最终已收藏；false=最终未收藏
     */
    suspend fun toggleFavorite(
        dictType: String,
        key: String,
        foreign: String,
        zh: String,
        currentlyExists: Boolean
    ): Boolean {
        // A false result from add or delete becomes an IllegalStateException through error(),
        // while 401 and 403 exceptions pass through unchanged.
        if (!currentlyExists) {
            val ok = addFavorite(dictType, key, foreign, zh)
            if (ok) return true
            error("添加收藏失败")
        } else {
            val ok = deleteFavorite(dictType, key)
            if (ok) return false
            error("取消收藏失败")
        }
    }

    // --------- 同步调用：内部使用 runBlocking，勿在主线程调用 ---------

    fun existsBatchBlocking(dictType: String, keys: List<String>): Map<String, Boolean> =
        runBlocking { existsBatch(dictType, keys) }

    /**
     * runBlocking holds the calling thread until the suspend call, including any network round
     * trip, finishes.
     */
    fun toggleFavoriteBlocking(
        dictType: String,
        key: String,
        foreign: String,
        zh: String,
        currentlyExists: Boolean
    ): Boolean = runBlocking { toggleFavorite(dictType, key, foreign, zh, currentlyExists) }

    // --------- DTO -> Room ---------
    private fun FavoriteDto.toRoom(): FavoriteWord {
        // The DTO's foreign text is stored in the enRaw column.
        return FavoriteWord(
            id = id,
            dictType = dictType,
            key = key,
            enRaw = foreign,
            zh = zh,
            createdAt = createdAt
        )
    }

    // --------- 供结果卡片直接调用（不持有仓库实例的地方） ---------
    companion object {
        /**
         * Each call builds a new repository from the application-wide ApiClient context and API.
         */
        private fun shared(): FavoriteRepository =
            FavoriteRepository(ApiClient.appContext, AppDb.getInstance(ApiClient.appContext), ApiClient.wordBookApi)

        /**
         * The lookup uses only dict and word.
         */
        suspend fun isFavorite(dict: String, word: String, anchorEn: String, anchorZh: String): Boolean =
            shared().exists(dict, word)

        /** 返回：true=最终已收藏；false=最终未收藏 */
        suspend fun toggleFavorite(dict: String, word: String, anchorEn: String, anchorZh: String): Boolean {
            val repo = shared()
            // The current state is read with exists before toggling, so a logged-in toggle makes
            // two backend requests.
            return repo.toggleFavorite(dict, word, anchorEn, anchorZh, repo.exists(dict, word))
        }
    }
}
