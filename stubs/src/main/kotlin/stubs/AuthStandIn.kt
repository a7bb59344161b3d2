// Plain stand-in for sign-in: accounts live in memory only, passwords are kept as given, and the
// "SMS" code is written to the server's log (stdout) instead of being sent; each code is accepted once.
package stubs

import java.security.SecureRandom
import java.time.LocalDateTime
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import okhttp3.mockwebserver.MockResponse

class Account(val id: Long, val phone: String, @Volatile var password: String, val createdAt: LocalDateTime)

class AuthStandIn(private val stub: StubServer) {

    private val accounts = ConcurrentHashMap<String, Account>()
    private val tokens = ConcurrentHashMap<String, Account>()
    private val pendingCodes = ConcurrentHashMap<String, String>()
    private val lastCodes = ConcurrentHashMap<String, String>()
    private val ids = AtomicLong(1000)
    private val random = SecureRandom()
    private val phoneRegex = Regex("^1\\d{10}$")

    fun accountOf(r: Req): Account? = r.token?.let { tokens[it] }

    fun accountByPhone(phone: String): Account? = accounts[phone]

    fun lastCode(phone: String): String? = lastCodes[phone]

    /** 401 without a valid token. */
    fun requireAccount(r: Req): Account =
        accountOf(r) ?: throw HttpError(401, if (r.token == null) "未登录" else "登录已过期，请重新登录")

    fun handle(r: Req, action: String): MockResponse {
        r.requireMethod("POST")
        val body = r.bodyJson()
        return when (action) {
            "send-phone-code" -> sendCode(body.str("phone"), body.str("type", "purpose"))
            "register-by-phone-code" -> register(body.str("phone"), body.str("password"), body.str("code"))
            "phone-login" -> login(body.str("phone"), body.str("password"))
            "reset-password-by-phone-code" -> reset(body.str("phone"), body.str("code"), body.str("newPassword", "password"))
            else -> throw HttpError(404, "no such path: ${r.path}")
        }
    }

    private fun checkPhone(phone: String?): String {
        val p = phone?.trim().orEmpty()
        if (!phoneRegex.matches(p)) throw HttpError(400, "请输入正确的手机号")
        return p
    }

    private fun sendCode(phone: String?, purpose: String?): MockResponse {
        val p = checkPhone(phone)
        val kind = purpose?.trim()?.uppercase().orEmpty()
        if (kind.contains("REGISTER") && accounts.containsKey(p)) throw HttpError(409, "该手机号已注册，请直接登录")
        if (kind.contains("RESET") && !accounts.containsKey(p)) throw HttpError(404, "该手机号尚未注册")
        val code = (random.nextInt(900000) + 100000).toString()
        pendingCodes[p] = code
        lastCodes[p] = code
        StubServer.log("SMS code for $p ($kind): $code")
        return StubServer.json(mapOf("success" to true, "message" to "验证码已发送，请查收短信"))
    }

    private fun takeCode(phone: String, code: String?) {
        val c = code?.trim().orEmpty()
        if (c.isEmpty() || !pendingCodes.remove(phone, c)) throw HttpError(400, "验证码错误或已失效")
    }

    private fun checkPassword(password: String?): String {
        val pw = password?.trim().orEmpty()
        if (pw.length < 6) throw HttpError(400, "密码至少 6 位")
        return pw
    }

    private fun register(phone: String?, password: String?, code: String?): MockResponse {
        val p = checkPhone(phone)
        val pw = checkPassword(password)
        if (accounts.containsKey(p)) throw HttpError(409, "该手机号已注册，请直接登录")
        takeCode(p, code)
        val acc = Account(ids.incrementAndGet(), p, pw, LocalDateTime.now())
        if (accounts.putIfAbsent(p, acc) != null) throw HttpError(409, "该手机号已注册，请直接登录")
        StubServer.log("registered account ${acc.id} for $p")
        return authResponse(acc)
    }

    private fun login(phone: String?, password: String?): MockResponse {
        val p = checkPhone(phone)
        val acc = accounts[p]
        if (acc == null || acc.password != password?.trim()) throw HttpError(401, "手机号或密码错误")
        return authResponse(acc)
    }

    private fun reset(phone: String?, code: String?, newPassword: String?): MockResponse {
        val p = checkPhone(phone)
        val pw = checkPassword(newPassword)
        val acc = accounts[p] ?: throw HttpError(404, "该手机号尚未注册")
        takeCode(p, code)
        acc.password = pw
        // signing in again is needed on every device
        tokens.values.removeIf { it === acc }
        return StubServer.json(mapOf("success" to true, "message" to "密码重置成功"))
    }

    private fun authResponse(acc: Account): MockResponse {
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = acc
        val m = stub.billing.membershipOf(acc)
        return StubServer.json(
            linkedMapOf(
                "token" to token,
                "userId" to acc.id,
                "phone" to acc.phone,
                "vipLevel" to m.vipLevel,
                "vipExpireAt" to m.vipExpireAt,
                "trialEndAt" to m.trialEndAt,
                "membershipLevel" to m.level
            )
        )
    }
}
