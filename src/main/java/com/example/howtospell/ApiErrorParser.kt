/*
 * Turns a failed Retrofit response into one ParsedError: the error body is read as text, parsed
 * with Gson into ApiErrorResponse when possible, and a display message is picked from message,
 * then error, then a fallback carrying the status code. The unauthorized flag comes from the HTTP
 * code or the body's status field, and the relogin flag also fires on keyword hits. Each
 * Response-taking helper calls parse again and rereads the body, which OkHttp allows only once, so
 * parse a response once and keep the ParsedError.
 */
package com.example.howtospell

import com.google.gson.Gson
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Response

object ApiErrorParser {
    private val gson = Gson()

    /**
     * Matched as case-insensitive substrings, so any text merely containing "token" or
     * "unauthorized" counts as a login problem.
     */
    private val reloginKeywords = listOf(
        "\u672a\u767b\u5f55",           // 未登录
        "\u767b\u5f55\u5df2\u8fc7\u671f", // 登录已过期
        "\u767b\u5f55\u8fc7\u671f",       // 登录过期
        "\u91cd\u65b0\u767b\u5f55",       // 重新登录
        "token",
        "unauthorized"
    )

    /**
     * message is never blank, since parse falls back to a text built from statusCode.
     */
    data class ParsedError(
        val statusCode: Int,                 // HTTP 状态码
        val message: String,                 // 最终用于展示的错误文案
        val error: String?,                  // 后端 error 字段（若有）
        val rawBody: String?,                // 原始 body 字符串
        val apiError: ApiErrorResponse?,     // 解析后的结构化错误体（若 JSON 可解析）
        val isUnauthorized: Boolean,         // 是否按 401 处理
        val shouldRequireRelogin: Boolean    // 是否按“需要重新登录”处理
    )

    fun parse(response: Response<*>): ParsedError {
        val rawBody = try {
            response.errorBody()?.string()
        } catch (e: Exception) {
            null
        }

        return parse(
            statusCode = response.code(),
            rawBody = rawBody
        )
    }

    fun parse(
        statusCode: Int,
        rawBody: String?
    ): ParsedError {
        val apiError = parseErrorBody(rawBody)

        // Blank strings are skipped at each step: a body of {"message":" ","error":"bad"} yields
        // "bad", and a 500 with no body yields the fallback ending in 500.
        val message = apiError?.message
            ?.takeIf { it.isNotBlank() }
            ?: apiError?.error?.takeIf { it.isNotBlank() }
            ?: "\u8bf7\u6c42\u5931\u8d25\uff1a$statusCode" // 请求失败

        // Either source is enough, so a 200 whose body carries status 401 still counts as
        // unauthorized.
        val isUnauthorized =
            statusCode == 401 ||
                    apiError?.status == 401
        // 401 之外，错误文案命中登录过期关键词时也需要重新登录
        val shouldRequireRelogin =
            isUnauthorized ||
                    isLoginExpiredMessage(apiError?.message ?: apiError?.error)

        return ParsedError(
            statusCode = statusCode,
            message = message,
            error = apiError?.error,
            rawBody = rawBody,
            apiError = apiError,
            isUnauthorized = isUnauthorized,
            shouldRequireRelogin = shouldRequireRelogin
        )
    }

    fun parseErrorMessage(response: Response<*>): String {
        return parse(response).message
    }

    // 从 errorBody 解析出 ApiErrorResponse；raw 为空或不是 JSON 时返回 null
    fun parseErrorBody(raw: String?): ApiErrorResponse? {
        if (raw.isNullOrBlank()) return null
        return try {
            // Gson throws on malformed or non-object JSON, and that becomes null just like an
            // empty body.
            gson.fromJson(raw, ApiErrorResponse::class.java)
        } catch (e: Exception) {
            null
        }
    }

    fun isUnauthorized(response: Response<*>): Boolean {
        return parse(response).isUnauthorized
    }

    /**
     * 判断提示文案是否命中登录过期关键词（忽略大小写）
     */
    fun isLoginExpiredMessage(message: String?): Boolean {
        val msg = message?.trim().orEmpty()
        if (msg.isBlank()) return false
        return reloginKeywords.any { kw -> msg.contains(kw, ignoreCase = true) }
    }

    fun shouldRequireRelogin(response: Response<*>): Boolean {
        return parse(response).shouldRequireRelogin
    }

    fun mapNetworkException(t: Throwable?): String {
        // UnknownHostException and SocketTimeoutException are both IOExceptions, so they must stay
        // above the IOException branch; a null throwable lands in else and gets the last fallback.
        return when (t) {
            is UnknownHostException ->
                // 无法连接服务器，请检查网络或服务器地址。
                "\u65e0\u6cd5\u8fde\u63a5\u670d\u52a1\u5668\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u6216\u670d\u52a1\u5668\u5730\u5740\u3002"

            is SocketTimeoutException ->
                // 请求超时，请稍后重试。
                "\u8bf7\u6c42\u8d85\u65f6\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002"

            is IOException ->
                // 网络异常，请稍后重试。
                "\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002"

            else ->
                t?.message?.takeIf { it.isNotBlank() }
                    ?: "\u8bf7\u6c42\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002"
        }
    }
}
