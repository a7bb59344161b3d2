// Plain stand-in for billing: orders are created (with WeChat Pay / Alipay parameters built from the
// order, not signed by anyone) and are never paid. Membership is USER_EXPIRED for every account,
// VIP only for accounts whose phone test code has put in StubServer.paidPhones (read here, set nowhere).
package stubs

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import okhttp3.mockwebserver.MockResponse

data class Membership(val level: String, val vipLevel: Int, val vipExpireAt: String?, val trialEndAt: String?)

class BillingStandIn(private val stub: StubServer) {

    private class Product(val title: String, val amount: String)
    private class Order(val orderNo: String, val outTradeNo: String, val accountId: Long, val productCode: String, val createdAt: LocalDateTime)

    private val products = mapOf(
        "VIP_ONE_MONTH" to Product("一个月会员", "6.00"),
        "VIP_HALF_YEAR" to Product("半年会员", "18.00"),
        "VIP_ONE_YEAR" to Product("一年会员", "28.00")
    )
    private val orders = ConcurrentHashMap<String, Order>()
    private val seq = AtomicLong(0)
    private val random = SecureRandom()
    private val stamp = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")

    fun membershipOf(acc: Account?): Membership {
        if (acc == null) return Membership("GUEST", 0, null, null)
        val trialEnd = StubServer.time(acc.createdAt)
        return if (acc.phone in stub.paidPhones)
            Membership("VIP", 1, StubServer.time(LocalDateTime.now().plusDays(30).withNano(0)), trialEnd)
        else
            Membership("USER_EXPIRED", 0, null, trialEnd)
    }

    fun handle(r: Req, action: String): MockResponse = when {
        action == "vip/wechat/create" -> create(r, "WECHAT")
        action == "vip/alipay/create" -> create(r, "ALIPAY")
        action.startsWith("orders/") -> status(r, action.removePrefix("orders/"))
        action == "membership/me" -> {
            r.requireMethod("GET")
            val m = membershipOf(stub.auth.requireAccount(r))
            StubServer.json(linkedMapOf("membershipLevel" to m.level, "vipLevel" to m.vipLevel, "vipExpireAt" to m.vipExpireAt, "trialEndAt" to m.trialEndAt))
        }
        else -> throw HttpError(404, "no such path: ${r.path}")
    }

    private fun create(r: Req, channel: String): MockResponse {
        r.requireMethod("POST")
        val acc = stub.auth.requireAccount(r)
        val code = (if (r.bodyBytes.isEmpty()) null else r.bodyJson().str("productCode")) ?: "VIP_ONE_MONTH"
        val product = products[code] ?: throw HttpError(400, "未知的商品 $code")
        val now = LocalDateTime.now()
        val n = seq.incrementAndGet()
        val order = Order("VIP" + now.format(stamp) + "%04d".format(n), "T" + now.format(stamp) + acc.id + "%04d".format(n), acc.id, code, now)
        orders[order.orderNo] = order
        StubServer.log("order ${order.orderNo} created ($channel, $code, ${product.amount}) for ${acc.phone}; it stays unpaid")
        val out = linkedMapOf<String, Any?>(
            "orderNo" to order.orderNo,
            "outTradeNo" to order.outTradeNo,
            "subject" to product.title,
            "totalAmount" to product.amount,
            "alipayOrderString" to null,
            "wechatPayParams" to null
        )
        if (channel == "ALIPAY") {
            val fields = linkedMapOf(
                "app_id" to "stub-alipay-app",
                "method" to "alipay.trade.app.pay",
                "charset" to "utf-8",
                "timestamp" to now.withNano(0).toString().replace('T', ' '),
                "biz_content" to "{\"out_trade_no\":\"${order.outTradeNo}\",\"total_amount\":\"${product.amount}\",\"subject\":\"${product.title}\",\"product_code\":\"QUICK_MSECURITY_PAY\"}"
            )
            val plain = fields.entries.joinToString("&") { "${it.key}=${it.value}" }
            // The sign is a keyless SHA-256 hex of the unencoded fields. Alipay defines RSA2 as an
            // RSA signature over SHA-256 made with the merchant's private key, so this string
            // would fail Alipay's check.
            out["alipayOrderString"] = fields.entries.joinToString("&") { "${it.key}=${DictLookup.enc(it.value)}" } +
                "&sign_type=RSA2&sign=" + sha256(plain)
        } else {
            val nonce = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
            val params = linkedMapOf(
                "appId" to "YOUR_WECHAT_APP_ID",
                "partnerId" to "stub-partner",
                "prepayId" to "wx" + order.outTradeNo,
                "packageValue" to "Sign=WXPay",
                "nonceStr" to nonce,
                "timeStamp" to (System.currentTimeMillis() / 1000).toString(),
                "signType" to "HMAC-SHA256"
            )
            // The sign is a plain, uppercased SHA-256 of the joined parameters. WeChat Pay's
            // HMAC-SHA256 sign is keyed with the merchant API key, and no key is used here.
            params["sign"] = sha256(params.entries.joinToString("&") { "${it.key}=${it.value}" }).uppercase()
            out["wechatPayParams"] = params
        }
        return StubServer.json(out)
    }

    private fun status(r: Req, orderNo: String): MockResponse {
        r.requireMethod("GET")
        val acc = stub.auth.requireAccount(r)
        val order = orders[java.net.URLDecoder.decode(orderNo, "UTF-8")]
        if (order == null || order.accountId != acc.id) throw HttpError(404, "订单不存在")
        val m = membershipOf(acc)
        return StubServer.json(
            linkedMapOf(
                "orderNo" to order.orderNo,
                "outTradeNo" to order.outTradeNo,
                "status" to "NOTPAY",
                "paid" to false,
                "paidAt" to null,
                "membershipLevel" to m.level,
                "vipLevel" to m.vipLevel,
                "vipExpireAt" to m.vipExpireAt
            )
        )
    }

    private fun sha256(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
