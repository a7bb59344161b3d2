package stubs

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.net.InetAddress
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * The app's backend replacement: one MockWebServer on 127.0.0.1 whose dispatcher answers every
 * path the app calls (see route()). Tests start it in-process with StubServer.start(); from the
 * command line: mvn -q -f stubs/pom.xml compile exec:java -Dexec.args=8081
 */
class StubServer private constructor(private val server: MockWebServer) {

    val port: Int get() = server.port

    /** "127.0.0.1:<port>", the value for the system property howtospell.server. */
    val hostPort: String get() = "127.0.0.1:$port"

    val baseUrl: String get() = "http://$hostPort/"

    /** Read only by the server: test code adds phones whose accounts count as paid members. */
    val paidPhones: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    /** What /ws/asr "hears": the microphone's stand-in. */
    @Volatile var asrText: String = System.getProperty("stub.asr.text") ?: ""

    /** Keep each RecordedRequest for takeRequest(); the command-line server turns this off. */
    @Volatile var recordRequests: Boolean = true

    val data: DictData = DictData.load()
    val auth = AuthStandIn(this)
    val billing = BillingStandIn(this)
    private val lookup = DictLookup(this)
    private val share = ShareLinks(this)
    private val wordbook = Wordbook(this)
    private val game = GameRounds(this)
    private val feedbackBox = FeedbackBox(this)
    private val personalVoice = PersonalVoiceStandIn(this)
    private val speech = SpeechRenderingStandIn(this)
    /** /ws/asr; its partialDelayMs and finalDelayMs may be changed by tests. */
    val asr = SpeechRecognitionStandIn(this)
    private val ocr = OcrReader()

    /** Feedback received so far, oldest first. */
    val feedback: List<FeedbackEntry> get() = feedbackBox.entries()

    /** The oldest request not taken yet (while recordRequests is on), or null after timeoutMs. */
    fun takeRequest(timeoutMs: Long = 0): RecordedRequest? = server.takeRequest(timeoutMs, TimeUnit.MILLISECONDS)

    /** The SMS code last sent to this phone (read only; it is still accepted only once). */
    fun lastCode(phone: String): String? = auth.lastCode(phone)

    /** The wordbook of the account with this phone, newest first (read only). */
    fun favorites(phone: String): List<Map<String, Any?>> = wordbook.snapshot(phone)

    fun shutdown() {
        speech.close()
        asr.close()
        server.shutdown()
    }

    private fun route(r: Req): MockResponse {
        val p = r.path.trimEnd('/')
        return when {
            p == "/api/dict/lookup" -> lookup.lookup(r)
            p == "/api/english-tts/single" -> speech.englishTtsSingle(r)
            p == "/api/hanzi-tts-plan" -> speech.hanziTtsPlan(r)
            p == "/api/bishun" -> speech.bishunGif(r)
            p == "/audio/tts.wav" -> speech.ttsWav(r)
            p == "/share/dict-link" -> share.dictLink(r)
            p == "/share/hanzi-link" -> share.hanziLink(r)
            p == "/share/cover.png" -> speech.coverPng(r)
            p == "/share.png" -> speech.appPosterPng(r)
            p == "/share/icon" -> speech.appIconPng()
            p == "/s/dict" || p == "/s/hanzi" || p == "/s/word" -> share.page(r)
            p.startsWith("/api/auth/") -> auth.handle(r, p.removePrefix("/api/auth/"))
            p.startsWith("/api/game/") -> game.handle(r, p.removePrefix("/api/game/"))
            p.startsWith("/api/payment/") -> billing.handle(r, p.removePrefix("/api/payment/"))
            p == "/api/feedback" -> feedbackBox.submit(r)
            p.startsWith("/api/personal-voice/") -> personalVoice.handle(r, p.removePrefix("/api/personal-voice/"))
            p.startsWith("/api/wordbook/") -> wordbook.handle(r, p.removePrefix("/api/wordbook/"))
            p == "/api/ocr/read" -> ocr.read(r)
            p == "/ws/tts" -> MockResponse().withWebSocketUpgrade(speech.newTtsListener())
            p == "/ws/asr" -> MockResponse().withWebSocketUpgrade(asr.newListener())
            else -> error(404, "Not Found", "no such path: ${r.path}", r)
        }
    }

    private val dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            if (!recordRequests) server.takeRequest(0, TimeUnit.MILLISECONDS)
            val r = Req(request, this@StubServer)
            return try {
                route(r)
            } catch (e: HttpError) {
                error(e.status, e.reason, e.message ?: e.reason, r)
            } catch (e: Exception) {
                log("error on ${r.method} ${r.path}: $e")
                e.printStackTrace()
                error(500, "Internal Server Error", e.toString(), r)
            }
        }
    }

    companion object {
        internal val gson: Gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
        private val isoTime = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

        /** Starts a server on 127.0.0.1; port 0 picks a free port. */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0): StubServer {
            if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true")
            Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
            val mws = MockWebServer()
            val stub = StubServer(mws)
            mws.dispatcher = stub.dispatcher
            mws.start(InetAddress.getByName("127.0.0.1"), port)
            return stub
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstOrNull()?.toIntOrNull() ?: 8081
            val stub = start(port)
            stub.recordRequests = false
            println("Stub server listening on ${stub.baseUrl} (use -Dhowtospell.server=${stub.hostPort})")
            System.out.flush()
            CountDownLatch(1).await()
        }

        internal fun log(msg: String) {
            println("[stub] $msg")
            System.out.flush()
        }

        internal fun now(): String = LocalDateTime.now().format(isoTime)

        internal fun time(t: LocalDateTime): String = t.format(isoTime)

        internal fun json(body: Any?, status: Int = 200): MockResponse =
            MockResponse().setResponseCode(status)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(gson.toJson(body))

        internal fun empty(status: Int = 204): MockResponse = MockResponse().setResponseCode(status)

        /** The error body carries the fields of both ApiErrorResponse and auth.ApiErrorDto. */
        internal fun error(status: Int, reason: String, message: String, r: Req?): MockResponse =
            json(
                linkedMapOf(
                    "success" to false,
                    "status" to status,
                    "code" to status,
                    "error" to reason,
                    "message" to message,
                    "path" to r?.path,
                    "timestamp" to now()
                ),
                status
            )
    }
}

/** Thrown by handlers to answer with an error body. */
class HttpError(val status: Int, message: String) : RuntimeException(message) {
    val reason: String
        get() = when (status) {
            400 -> "Bad Request"
            401 -> "Unauthorized"
            403 -> "Forbidden"
            404 -> "Not Found"
            405 -> "Method Not Allowed"
            409 -> "Conflict"
            422 -> "Unprocessable Entity"
            else -> "Error"
        }
}

/** One request, with the readers the handlers share. */
class Req(val raw: RecordedRequest, private val stub: StubServer) {
    val url: HttpUrl? = raw.requestUrl
    val method: String = raw.method ?: "GET"
    val path: String = url?.encodedPath ?: raw.path?.substringBefore('?') ?: "/"

    fun q(name: String): String? = url?.queryParameter(name)

    fun qs(name: String): List<String> = url?.queryParameterValues(name)?.filterNotNull() ?: emptyList()

    fun required(name: String): String =
        q(name)?.trim()?.takeIf { it.isNotEmpty() } ?: throw HttpError(400, "缺少参数 $name")

    fun requireMethod(vararg allowed: String) {
        if (allowed.none { it.equals(method, ignoreCase = true) }) throw HttpError(405, "$method not allowed on $path")
    }

    private val gson get() = StubServer.gson

    val bodyBytes: ByteArray by lazy { raw.body.clone().readByteArray() }

    fun bodyJson(): JsonObject {
        val text = String(bodyBytes, Charsets.UTF_8)
        if (text.isBlank()) throw HttpError(400, "请求体为空")
        val el: JsonElement = try {
            gson.fromJson(text, JsonElement::class.java) ?: throw HttpError(400, "请求体为空")
        } catch (e: Exception) {
            throw HttpError(400, "请求体不是 JSON")
        }
        if (!el.isJsonObject) throw HttpError(400, "请求体不是 JSON 对象")
        return el.asJsonObject
    }

    /** The Bearer token, if any. */
    val token: String? =
        raw.getHeader("Authorization")?.trim()
            ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
            ?.substring(7)?.trim()?.takeIf { it.isNotEmpty() }

    /** http://host:port as the client addressed the server, for absolute links. */
    val base: String = "http://" + (raw.getHeader("Host")?.takeIf { it.isNotBlank() } ?: stub.hostPort)
}

/** The first non-blank string among these keys (callers of one DTO use different names). */
internal fun JsonObject.str(vararg keys: String): String? {
    for (k in keys) {
        val v = get(k) ?: continue
        if (v.isJsonNull) continue
        val s = if (v.isJsonPrimitive) v.asString else v.toString()
        if (s.isNotBlank()) return s
    }
    return null
}

internal fun JsonObject.long(vararg keys: String): Long? {
    for (k in keys) {
        val v = get(k) ?: continue
        if (v.isJsonNull || !v.isJsonPrimitive) continue
        return try { v.asLong } catch (_: Exception) { null }
    }
    return null
}
