// Plain stand-in for speech rendering and stroke images: no voice is synthesised. Speech is a tone
// per character (16 kHz, 16-bit, mono PCM), so its length follows the text; /ws/tts streams it,
// /audio/tts.wav serves it as WAV, and api/bishun answers a placeholder GIF drawn here. /share.png and
// /share/icon replace the promotion host's poster and icon with pictures drawn here from the request.
package stubs

import com.google.gson.JsonObject
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import okio.ByteString.Companion.toByteString

class SpeechRenderingStandIn(private val stub: StubServer) {

    private val pool: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "stub-tts").apply { isDaemon = true } }

    fun close() = pool.shutdownNow()

    /**
     * /ws/tts. Client frames: {"type":"start","locale","text","isSsml","rate","voice","requestId"} and
     * {"type":"stop"}. Answer to a start: binary frames of 3200 bytes (100 ms of 16 kHz 16-bit mono
     * PCM; the last may be shorter), then the text frame {"type":"end","requestId"}. A stop, or a new
     * start, ends the stream in flight without "end". Blank text: {"type":"error","message","requestId"}.
     */
    fun newTtsListener(): WebSocketListener = object : WebSocketListener() {
        private val generation = AtomicLong()

        override fun onOpen(webSocket: WebSocket, response: Response) {}

        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = try { StubServer.gson.fromJson(text, JsonObject::class.java) } catch (_: Exception) {
                webSocket.send(StubServer.gson.toJson(mapOf("type" to "error", "message" to "bad frame")))
                return
            }
            when (msg.str("type")) {
                "start" -> {
                    val gen = generation.incrementAndGet()
                    val raw = msg.str("text").orEmpty()
                    val spoken = if (msg.get("isSsml")?.takeIf { it.isJsonPrimitive }?.asBoolean == true) ssmlText(raw) else raw
                    val locale = msg.str("locale").orEmpty()
                    val id = msg.get("requestId")
                    if (spoken.isBlank()) {
                        webSocket.send(StubServer.gson.toJson(mapOf("type" to "error", "message" to "TTS text is empty", "requestId" to id)))
                        return
                    }
                    pool.execute {
                        val pcm = pcm(spoken, locale)
                        var off = 0
                        while (off < pcm.size) {
                            if (generation.get() != gen) return@execute
                            val n = min(FRAME_BYTES, pcm.size - off)
                            webSocket.send(pcm.toByteString(off, n))
                            off += n
                        }
                        if (generation.get() == gen) webSocket.send(StubServer.gson.toJson(mapOf("type" to "end", "requestId" to id)))
                    }
                }
                "stop" -> generation.incrementAndGet()
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            generation.incrementAndGet()
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            generation.incrementAndGet()
        }
    }

    /** GET /audio/tts.wav?text[&lang&voice] */
    fun ttsWav(r: Req): MockResponse {
        val text = r.required("text")
        return MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(wav(text, r.q("lang").orEmpty())))
    }

    /** GET api/english-tts/single?type&query[&voice] -> {hit, audioUrl}: a hit for a headword of that dictionary (ZH: a Hanzi or word of the data). */
    fun englishTtsSingle(r: Req): MockResponse {
        r.requireMethod("GET")
        val type = r.required("type").uppercase()
        val query = r.required("query")
        val word = if (type == "ZH") query.trim().takeIf { q -> q in stub.data.hanzi || stub.data.hanzi.values.flatten().any { rd -> rd.words.any { it.first == q } } }
        else stub.data.find(type, query)?.let { DictData.stripBrackets(it.foreign).ifBlank { query } }
        val url = word?.let { DictLookup.audioPath(langOf(type), it, r.q("voice")) }
        return StubServer.json(linkedMapOf("hit" to (word != null), "audioUrl" to url))
    }

    /** GET api/hanzi-tts-plan?char[&pinyin&voice&word...] -> {segmentUrls}: the character, then each word. */
    fun hanziTtsPlan(r: Req): MockResponse {
        r.requireMethod("GET")
        val ch = r.required("char")
        if (ch.none { DictData.isHan(it) }) throw HttpError(400, "char 不是汉字")
        val voice = r.q("voice")
        val py = r.q("pinyin")?.takeIf { it.isNotBlank() } ?: stub.data.reading(ch, null)?.pinyin
        val segments = listOf(DictLookup.audioPath("zh-CN", if (py != null) "$ch，$py" else ch, voice)) +
            r.qs("word").filter { it.isNotBlank() }.map { DictLookup.audioPath("zh-CN", it, voice) }
        return StubServer.json(linkedMapOf("character" to ch, "pinyin" to py, "segmentUrls" to segments))
    }

    /** GET api/bishun?char -> a 240x240 GIF: a 米字格 grid with the character (or a pattern from its code). */
    fun bishunGif(r: Req): MockResponse {
        val ch = r.required("char").firstOrNull { DictData.isHan(it) } ?: throw HttpError(400, "char 不是汉字")
        val img = BufferedImage(240, 240, BufferedImage.TYPE_BYTE_INDEXED)
        val g = img.createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, 240, 240)
        g.color = Color(200, 40, 40)
        g.drawRect(4, 4, 231, 231)
        for (i in 0 until 240 step 8) {
            g.fillRect(i, 119, 4, 2)
            g.fillRect(119, i, 2, 4)
            g.fillRect(i, i, 2, 2)
            g.fillRect(i, 238 - i, 2, 2)
        }
        g.color = Color.BLACK
        if (!drawText(g, ch.toString(), 160, 40, 180)) {
            val code = ch.code
            for (bit in 0 until 16) if ((code shr bit) and 1 == 1) g.fillRect(40 + (bit % 4) * 40, 40 + (bit / 4) * 40, 36, 36)
        }
        g.dispose()
        return image(img, "gif", "image/gif")
    }

    /** GET /share/cover.png?text[&sub] -> a 300x300 share cover with the word. */
    fun coverPng(r: Req): MockResponse = card(300, r.required("text"), r.q("sub"))

    /** GET /share.png -> the app's poster with this server's address. */
    fun appPosterPng(r: Req): MockResponse = card(300, "HowToSpell", r.base + "/")

    /** GET /share/icon -> the app's icon. */
    fun appIconPng(): MockResponse = card(120, "HTS", null)

    private fun card(side: Int, text: String, sub: String?): MockResponse {
        val img = BufferedImage(side, side, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color(0x18, 0x6B, 0xB6)
        g.fillRect(0, 0, side, side)
        g.color = Color.WHITE
        g.fillRect(12, 12, side - 24, side - 24)
        g.color = Color(0x18, 0x6B, 0xB6)
        if (!drawText(g, text.take(12), side * 40 / 300, 24, side / 2)) g.fillRect(24, side * 2 / 5, min(side - 48, 20 * text.length), side * 2 / 15)
        sub?.takeIf { it.isNotBlank() }?.let { drawText(g, it.take(24), 18, 24, side * 7 / 10) }
        g.dispose()
        return image(img, "png", "image/png")
    }

    private fun drawText(g: java.awt.Graphics2D, text: String, size: Int, x: Int, y: Int): Boolean = try {
        val font = Font(Font.SANS_SERIF, Font.PLAIN, size)
        if (font.canDisplayUpTo(text) != -1) false else {
            g.font = font
            g.drawString(text, x, y)
            true
        }
    } catch (_: Throwable) {
        false
    }

    private fun image(img: BufferedImage, format: String, type: String): MockResponse {
        val out = ByteArrayOutputStream()
        ImageIO.write(img, format, out)
        return MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(out.toByteArray()))
    }

    companion object {
        const val SAMPLE_RATE = 16000
        const val FRAME_BYTES = 3200

        fun langOf(type: String): String = when (type.uppercase()) {
            "EN" -> "en-US"; "JA" -> "ja-JP"; "KO" -> "ko-KR"; "RU" -> "ru-RU"
            "FR" -> "fr-FR"; "DE" -> "de-DE"; "ES" -> "es-ES"; else -> "zh-CN"
        }

        fun ssmlText(ssml: String): String =
            ssml.replace(Regex("<[^>]+>"), " ")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")
                .replace(Regex("\\s+"), " ").trim()

        /**
         * 16 kHz 16-bit little-endian mono PCM: 90 ms of tone per character (pitch from the
         * character and the locale), 60 ms of silence per space; at least 200 ms, at most 30 s.
         */
        fun pcm(text: String, locale: String): ByteArray {
            val base = 160 + (locale.hashCode() and 0x3F)
            val samples = ArrayList<Short>()
            fun tone(freq: Int, ms: Int) {
                val n = SAMPLE_RATE * ms / 1000
                val fade = SAMPLE_RATE / 100
                for (i in 0 until n) {
                    val env = min(1.0, min(i, n - 1 - i).toDouble() / fade)
                    samples.add((sin(2 * PI * freq * i / SAMPLE_RATE) * 6000 * env).toInt().toShort())
                }
            }
            for (c in text) {
                if (samples.size > SAMPLE_RATE * 30) break
                if (c.isWhitespace()) repeat(SAMPLE_RATE * 60 / 1000) { samples.add(0) } else tone(base + c.code % 320, 90)
            }
            while (samples.size < SAMPLE_RATE / 5) samples.add(0)
            val buf = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            samples.forEach { buf.putShort(it) }
            return buf.array()
        }

        /** The same PCM in a WAV file. */
        fun wav(text: String, locale: String): ByteArray {
            val data = pcm(text, locale)
            val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            h.put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVE".toByteArray())
            h.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort(2).putShort(16)
            h.put("data".toByteArray()).putInt(data.size)
            return h.array() + data
        }
    }
}
