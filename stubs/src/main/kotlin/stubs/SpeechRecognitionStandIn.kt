// Plain stand-in for speech recognition, the microphone's stand-in: nothing is recognised from the
// audio frames the client sends; /ws/asr "hears" StubServer.asrText (default: system property stub.asr.text).
package stubs

import com.google.gson.JsonObject
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

class SpeechRecognitionStandIn(private val stub: StubServer) {

    /** Delays after the client's start frame (test code may change them). */
    @Volatile var partialDelayMs: Long = 150
    @Volatile var finalDelayMs: Long = 600

    private val timer: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "stub-asr").apply { isDaemon = true } }

    fun close() = timer.shutdownNow()

    /**
     * /ws/asr. Client frames: {"type":"start","locale","dictType"}, binary PCM, {"type":"stop"}.
     * Answers per start: {"type":"partial","text","rawText"} (the first half of the text), then
     * {"type":"final","text","textToRoute","cause":"recognized","zhCharPinyin"?}; the final comes
     * after finalDelayMs or at once on the client's stop. Blank asrText: {"type":"error","message"}.
     */
    fun newListener(): WebSocketListener = object : WebSocketListener() {
        private val lock = Any()
        private var pending: List<ScheduledFuture<*>> = emptyList()
        private var finalTask: (() -> Unit)? = null
        private var audioBytes = 0L

        override fun onOpen(webSocket: WebSocket, response: Response) {}

        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = try { StubServer.gson.fromJson(text, JsonObject::class.java) } catch (_: Exception) { return }
            when (msg.str("type")) {
                "start" -> synchronized(lock) {
                    pending.forEach { it.cancel(false) }
                    audioBytes = 0
                    val heard = stub.asrText.trim()
                    val locale = msg.str("locale").orEmpty()
                    val dictType = msg.str("dictType").orEmpty()
                    val fin = { sendFinal(webSocket, heard, locale, dictType) }
                    finalTask = fin
                    val partial = timer.schedule({
                        // never after the final of this start
                        if (heard.isNotEmpty() && synchronized(lock) { finalTask === fin }) {
                            val part = heard.take((heard.length + 1) / 2)
                            webSocket.send(StubServer.gson.toJson(mapOf("type" to "partial", "text" to part, "rawText" to part)))
                        }
                    }, partialDelayMs, TimeUnit.MILLISECONDS)
                    val final = timer.schedule({ runFinal() }, maxOf(finalDelayMs, partialDelayMs + 1), TimeUnit.MILLISECONDS)
                    pending = listOf(partial, final)
                }
                "stop" -> timer.execute { runFinal() }
            }
        }

        private fun runFinal() {
            val task = synchronized(lock) {
                pending.forEach { it.cancel(false) }
                finalTask.also { finalTask = null }
            } ?: return
            task()
        }

        // The frames are only summed into audioBytes for the log line in sendFinal, and their
        // content never affects the answer; a real recogniser would take its text from this audio.
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            synchronized(lock) { audioBytes += bytes.size }
        }

        private fun sendFinal(ws: WebSocket, heard: String, locale: String, dictType: String) {
            if (heard.isEmpty()) {
                ws.send(StubServer.gson.toJson(mapOf("type" to "error", "message" to "没有识别到语音，请再说一次")))
                return
            }
            val route = heard.trim().trimEnd('。', '？', '?', '！', '!', '.', '，', ',')
            val han = route.filter { DictData.isHan(it) }
            val pinyin = if ((dictType == "ZH" || locale.startsWith("zh", true)) && han.length == 1 && route.length == 1)
                stub.data.reading(han, null)?.pinyin else null
            StubServer.log("asr ($locale, $dictType, ${synchronized(lock) { audioBytes }} audio bytes) -> $route")
            ws.send(StubServer.gson.toJson(linkedMapOf("type" to "final", "text" to heard, "textToRoute" to route, "cause" to "recognized", "zhCharPinyin" to pinyin)))
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(lock) { pending.forEach { it.cancel(false) }; finalTask = null }
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(lock) { pending.forEach { it.cancel(false) }; finalTask = null }
        }
    }
}
