/*
 * Streams 16 kHz mono PCM from the microphone to a speech recognition server over an OkHttp
 * WebSocket, and posts partial, final and error results to callbacks on the main thread.
 * startListening uses an open socket or opens one, and onOpen then takes over. tryStartRecognition
 * sends a JSON "start" message, starts a reader thread that sends audio as binary frames, and arms
 * a timeout. A cycle ends on a server "final" or "error" message, on the timeout or on a manual
 * stop, all through stopInternal, which usually keeps the socket for the next cycle. Manual stops
 * are deferred until a per-language minimum window has passed, and a failed connect or start gets
 * one quick retry before onError.
 */
package com.example.howtospell.speech

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.example.howtospell.ServerConfig
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * maxDurationMs bounds one cycle: scheduleTimeout fires that long after the start and reports the
 * last partial text as the final result. The default is 15 s here, but 8 s through the secondary
 * constructor, which also uses DEFAULT_WS_URL.
 */
class WsSpeechManager(
    appContext: Context,
    private val serverUrl: String,
    private val callbacks: SpeechCallbacks,
    private val maxDurationMs: Long = 15_000L
) {

    /**
     * Every one of these calls is posted through mainHandler, so implementations run on the main
     * looper.
     */
    interface SpeechCallbacks {
        fun onBeginListening(promptText: String)
        fun onPartialResult(displayText: String, rawText: String)
        /**
         * cause is the server's "cause" field, "recognized" when absent, or "timeout" when the
         * local timeout ends the cycle; zhCharPinyin is null when the server sends a blank value
         * and on timeout.
         */
        fun onFinalResult(
            textToRoute: String,
            displayText: String,
            cause: String,
            zhCharPinyin: String?
        )
        fun onError(message: String)
    }

    companion object {
        private const val TAG = "WsSpeechManager"
        private const val LOCALE_ZH_CN_PUBLIC = "zh-CN_PUBLIC"
        val DEFAULT_WS_URL: String = ServerConfig.WS_ASR_URL
        private const val QUICK_RETRY_DELAY_MS = 220L

        /**
         * Minimum time a zh listen cycle runs before a manual stop takes effect;
         * earlier stop requests are deferred until this window has passed.
         */
        private const val MIN_LISTEN_WINDOW_MS = 4_500L
        /**
         * Window used for languages that don't start with "zh", as chosen by getMinListenWindowMs.
         */
        private const val NON_ZH_MIN_LISTEN_WINDOW_MS = 1_200L
        /**
         * OkHttp pings the open socket at this interval, so a connection kept idle between cycles
         * is checked and fails through onFailure when it is dead.
         */
        private const val WS_PING_INTERVAL_SECONDS = 20L
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val client = OkHttpClient.Builder()
        .pingInterval(WS_PING_INTERVAL_SECONDS, TimeUnit.SECONDS)
        .build()
    /**
     * Guards the check-and-set of recognizing, so two concurrent starts, or a start and a stop,
     * cannot both pass.
     */
    private val stateLock = Any()

    @Volatile
    private var recognizing = false

    val isRecognizing: Boolean
        get() = recognizing

    /**
     * True only after onOpen has stored the socket; during a handshake it is still false.
     */
    val isConnected: Boolean
        get() = webSocket != null

    private val recording = AtomicBoolean(false)
    /**
     * Set while a handshake is in flight, so that at most one socket is opened at a time; it is
     * cleared in onOpen, onFailure and onClosed.
     */
    private val connecting = AtomicBoolean(false)
    /**
     * warmingUp and warmupRequestedAtMs mark a preconnect whose connect time onOpen logs once and
     * then clears.
     */
    private val warmingUp = AtomicBoolean(false)
    private val warmupRequestedAtMs = AtomicLong(0L)

    /**
     * Language and dictType of the cycle waiting to send its start, so that onOpen or a retry can
     * send it later; null means nothing is pending, and the language also selects the minimum
     * listen window.
     */
    private val pendingStartLanguage = AtomicReference<String?>(null)
    private val pendingStartDictType = AtomicReference<String?>(null)

    /**
     * Retries used in the current cycle; startListening resets it, and scheduleQuickRetryOrFail
     * allows one.
     */
    private val startAttempt = AtomicLong(0L)
    /**
     * elapsedRealtime when the start was sent, or 0 when no cycle has started; canStopNow measures
     * the minimum window from it.
     */
    private val listenStartedAtMs = AtomicLong(0L)

    @Volatile
    private var webSocket: WebSocket? = null

    private var audioRecord: AudioRecord? = null
    private var timeoutRunnable: Runnable? = null
    private var retryRunnable: Runnable? = null
    private var autoStopGuardRunnable: Runnable? = null
    private var audioWarmupRunnable: Runnable? = null
    /**
     * Latest partial display text, which becomes the result when the timeout fires.
     */
    private var lastPartialText: String = ""
    /**
     * PCM bytes read in this cycle, logged 250 ms after a zh start.
     */
    private val audioBytesSent = AtomicLong(0L)

    constructor(
        appContext: Context,
        callbacks: SpeechCallbacks,
        maxDurationMs: Long = 8_000L
    ) : this(
        appContext = appContext,
        serverUrl = DEFAULT_WS_URL,
        callbacks = callbacks,
        maxDurationMs = maxDurationMs
    )

    /**
     * 仅预热 WebSocket 连接，不开麦、不进入 isRecognizing 状态。
     * 若当前已在识别中或已连接，则调用无副作用。
     */
    fun preconnect() {
        if (isRecognizing || isConnected) return
        warmingUp.set(true)
        warmupRequestedAtMs.set(System.currentTimeMillis())
        connectSocketIfNeeded(true)
    }

    fun startListeningZhCnPublic(dictType: String? = null) {
        startListening(LOCALE_ZH_CN_PUBLIC, dictType)
    }

    fun startListening(language: String, dictType: String? = null) {
        // Only one cycle runs at a time; a call made while recognizing returns with no effect.
        synchronized(stateLock) {
            if (recognizing) return
            recognizing = true
        }

        // Drops retries, deferred stops and warmup logs left over from the previous cycle.
        cancelRetry()
        cancelAutoStopGuard()
        cancelAudioWarmup()
        lastPartialText = ""
        audioBytesSent.set(0L)

        pendingStartLanguage.set(language)
        // Normalized once here, for example " abc " becomes "ABC".
        pendingStartDictType.set(dictType?.trim()?.uppercase())
        startAttempt.set(0L)

        Log.d(
            TAG,
            "startListening: url=$serverUrl, language=$language, connected=${isConnected}, connecting=${connecting.get()}"
        )

        val ws = webSocket
        if (ws != null) {
            // 已连接：结束预热状态并直接开始识别
            warmingUp.set(false)
            warmupRequestedAtMs.set(0L)
            tryStartRecognition(ws, language, pendingStartDictType.get())
        } else {
            // If a handshake is already in flight (for example from preconnect), this returns at
            // once and that handshake's onOpen starts the cycle, because recognizing and
            // pendingStartLanguage are already set.
            connectSocketIfNeeded(false)
        }
    }

    fun stopListening() {
        // The timeout is cancelled first, so a timeout final cannot follow a manual stop, even
        // when stopInternal defers the stop.
        cancelTimeout()
        cancelRetry()
        // manual，保留连接
        stopInternal(fromServer = false, keepSocket = true)
    }

    fun start(language: String, dictType: String? = null) = startListening(language, dictType)
    fun stop() = stopListening()

    fun release() {
        cancelTimeout()
        cancelRetry()
        cancelAutoStopGuard()
        cancelAudioWarmup()
        // Clearing the pending start keeps an in-flight handshake's onOpen from starting a cycle.
        pendingStartLanguage.set(null)
        pendingStartDictType.set(null)
        stopInternal(fromServer = false, keepSocket = false)
        // With no cycle running stopInternal returns early: the socket a preconnect or an earlier
        // cycle kept open is closed here.
        try {
            webSocket?.close(1000, null)
        } catch (_: Exception) {
        }
        webSocket = null
        try {
            // Ends the client's dispatcher threads.
            client.dispatcher.executorService.shutdown()
        } catch (_: Exception) {
        }
    }

    fun close() = release()

    /**
     * forWarmupOnly only appears in the open log; onOpen decides from recognizing and
     * pendingStartLanguage whether to start.
     */
    private fun connectSocketIfNeeded(forWarmupOnly: Boolean) {
        if (webSocket != null) return
        // A second caller during a handshake returns here, and the first handshake serves both.
        if (!connecting.compareAndSet(false, true)) return

        val request = Request.Builder()
            .url(serverUrl)
            .build()

        client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                connecting.set(false)
                webSocket = ws
                Log.d(TAG, "WebSocket opened, warmup=$forWarmupOnly")

                // getAndSet clears both values, so each warmup logs its cost once; costMs is -1
                // when no request time was stored.
                val warmupStart = warmupRequestedAtMs.getAndSet(0L)
                if (warmingUp.getAndSet(false)) {
                    val costMs = if (warmupStart > 0L) {
                        System.currentTimeMillis() - warmupStart
                    } else {
                        -1L
                    }
                    Log.i(TAG, "ASR warmup connected: costMs=$costMs")
                }

                val language = pendingStartLanguage.get()
                // A plain preconnect leaves the socket idle; recognition starts only when a cycle
                // is waiting.
                if (!language.isNullOrBlank() && recognizing) {
                    tryStartRecognition(ws, language, pendingStartDictType.get())
                }
            }

            // Runs on OkHttp's thread; message types other than partial, final and error are
            // ignored, and a bad JSON message is only logged.
            override fun onMessage(ws: WebSocket, text: String) {
                try {
                    val json = JSONObject(text)
                    when (json.optString("type")) {
                        "partial" -> {
                            val displayText = json.optString("text", "")
                            val rawText = json.optString("rawText", displayText)
                            lastPartialText = displayText
                            mainHandler.post {
                                callbacks.onPartialResult(displayText, rawText)
                            }
                        }

                        "final" -> {
                            // Cancelling the timeout first keeps it from reporting a second final
                            // result for the same cycle.
                            cancelTimeout()
                            cancelRetry()

                            val displayText = json.optString("text", "")
                            // The callback's textToRoute comes from the server's "textToRoute"
                            // field, falling back to "text", while displayText is the server's
                            // "text".
                            val textToRoute = json.optString("textToRoute", displayText)
                            val cause = json.optString("cause", "recognized")
                            val zhPinyin = json.optString("zhCharPinyin", "").takeIf { it.isNotBlank() }

                            // Clearing the pending start keeps a later onOpen or retry from
                            // restarting this finished cycle.
                            pendingStartLanguage.set(null)
                            pendingStartDictType.set(null)

                            // 本轮识别结束，保留连接供下一轮使用
                            stopInternal(fromServer = true, keepSocket = true)
                            mainHandler.post {
                                callbacks.onFinalResult(
                                    textToRoute = textToRoute,
                                    displayText = displayText,
                                    cause = cause,
                                    zhCharPinyin = zhPinyin
                                )
                            }
                        }

                        "error" -> {
                            cancelTimeout()
                            cancelRetry()

                            // Falls back to a fixed message when the server sends none.
                            val msg = json.optString("message", "语音识别出错")
                            pendingStartLanguage.set(null)
                            pendingStartDictType.set(null)

                            stopInternal(fromServer = true, keepSocket = true)
                            mainHandler.post {
                                callbacks.onError(msg)
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "onMessage parse error", e)
                }
            }

            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                connecting.set(false)
                // The identity check keeps a failure of an older socket from clearing a newer one.
                if (webSocket === ws) webSocket = null

                Log.e(TAG, "WebSocket failure: ${t.message}", t)
                response?.let {
                    Log.e(TAG, "HTTP code = ${it.code}")
                    Log.e(TAG, "HTTP headers = ${it.headers}")
                    // Reading the body can itself throw; the exception text is then logged in its
                    // place.
                    val body = try {
                        it.body?.string()
                    } catch (e: Exception) {
                        "read body error: $e"
                    }
                    Log.e(TAG, "HTTP body = $body")
                }

                // 预热失败不打扰用户、不重试；用户点击时会走 connectSocketIfNeeded 重新建连
                if (warmingUp.get()) {
                    warmingUp.set(false)
                    warmupRequestedAtMs.set(0L)
                }

                // A failure of an idle kept socket only drops it, and the next startListening
                // reconnects; only a cycle still waiting for its start is retried.
                if (recognizing && !pendingStartLanguage.get().isNullOrBlank()) {
                    scheduleQuickRetryOrFail(t.message ?: "unknown")
                }
            }

            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                connecting.set(false)
                if (webSocket === ws) webSocket = null
                Log.d(TAG, "WebSocket closed: $code, $reason")
            }
        })
    }

    /**
     * Sends start, records the start time, begins audio and arms the timeout, in that order; any
     * exception goes to the single-retry path. The locale is matched case-insensitively, so
     * "ZH-cn_public" is sent as "zh-CN_PUBLIC", while other languages are sent as given.
     */
    private fun tryStartRecognition(ws: WebSocket, language: String, dictType: String?) {
        try {
            val normalizedLocale =
                if (language.equals(LOCALE_ZH_CN_PUBLIC, ignoreCase = true)) {
                    LOCALE_ZH_CN_PUBLIC
                } else {
                    language
                }
            val startMsg = JSONObject()
                .put("type", "start")
                .put("locale", normalizedLocale)
                .put("dictType", dictType?.trim()?.uppercase().orEmpty())
                .toString()
            ws.send(startMsg)

            listenStartedAtMs.set(SystemClock.elapsedRealtime())
            cancelAutoStopGuard()
            scheduleAudioWarmupLog(language)

            mainHandler.post {
                callbacks.onBeginListening(getPromptForLocale(language))
            }

            // startRecording returns at once if a reader is already running.
            startRecording(ws)
            scheduleTimeout()
        } catch (e: Exception) {
            Log.e(TAG, "tryStartRecognition error", e)
            scheduleQuickRetryOrFail(e.message ?: "start send failed")
        }
    }

    /**
     * Ends in one of three ways: with no cycle pending it stops silently; on the first failure
     * (attempt 1) it retries after 220 ms; on the second (attempt 2) it stops and reports onError
     * with the reason.
     */
    private fun scheduleQuickRetryOrFail(reason: String) {
        cancelTimeout()
        cancelAutoStopGuard()

        val language = pendingStartLanguage.get()
        if (!recognizing || language.isNullOrBlank()) {
            pendingStartLanguage.set(null)
            pendingStartDictType.set(null)
            stopInternal(
                fromServer = true,
                keepSocket = true
            )
            return
        }

        val attempt = startAttempt.incrementAndGet()

        // 仅允许 1 次快速重试
        if (attempt > 1) {
            pendingStartLanguage.set(null)
            pendingStartDictType.set(null)
            stopInternal(
                fromServer = true,
                keepSocket = true
            )
            mainHandler.post {
                callbacks.onError("语音识别连接失败: $reason")
            }
            return
        }

        // The failed attempt's recording ends, so the retry records afresh to its socket.
        endRecording()

        cancelRetry()
        retryRunnable = Runnable {
            // A stop during the 220 ms delay drops the retry.
            if (!recognizing) return@Runnable
            Log.w(TAG, "ASR quick retry, attempt=$attempt, reason=$reason")
            // A socket that is still open (the start itself failed) is used again.
            val ws = webSocket
            if (ws != null) tryStartRecognition(ws, language, pendingStartDictType.get())
            else connectSocketIfNeeded(forWarmupOnly = false)
        }
        mainHandler.postDelayed(retryRunnable!!, QUICK_RETRY_DELAY_MS)
    }

    private fun startRecording(ws: WebSocket) {
        // Prevents a second AudioRecord and reader thread within one cycle.
        if (recording.get()) return

        val sampleRate = 16000
        val channelConfig = AudioFormat.CHANNEL_IN_MONO
        val audioFormat = AudioFormat.ENCODING_PCM_16BIT
        // 16000 samples/s at 2 bytes each is 32000 B/s, so the 3200-byte floor is 100 ms of audio;
        // it also replaces a negative error code from getMinBufferSize.
        val bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)
            .coerceAtLeast(3200)

        audioRecord = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            sampleRate,
            channelConfig,
            audioFormat,
            bufferSize
        )

        audioRecord?.startRecording()
        recording.set(true)

        val record = audioRecord
        // Each read is sent as one binary frame of exactly len bytes; a send exception ends the
        // loop but leaves the cycle and its timeout running.
        Thread {
            val buffer = ByteArray(bufferSize)
            while (recording.get() && audioRecord === record) {
                // The loop ends once stopInternal clears recording or a newer cycle replaced this
                // record, so it never reads another cycle's record.
                val len = record?.read(buffer, 0, buffer.size) ?: 0
                if (len > 0) {
                    audioBytesSent.addAndGet(len.toLong())
                    try {
                        ws.send(buffer.toByteString(0, len))
                    } catch (e: Exception) {
                        Log.e(TAG, "send audio error", e)
                        break
                    }
                }
            }
        }.start()
    }

    /**
     * Server-side and internal ends (fromServer true) skip the minimum-window deferral and the
     * "stop" message; manual stops may be deferred.
     */
    private fun stopInternal(fromServer: Boolean, keepSocket: Boolean) {
        if (!fromServer && !canStopNow()) {
            scheduleDeferredStop(keepSocket = keepSocket)
            return
        }

        cancelAutoStopGuard()
        cancelAudioWarmup()
        synchronized(stateLock) {
            // Returning early makes repeated stops harmless, for example a deferred stop arriving
            // after a final already ended the cycle.
            if (!recognizing && !recording.get()) return
            recognizing = false
        }

        endRecording()

        val ws = webSocket

        // 不是服务端触发，就通知服务端“stop”
        if (!fromServer && ws != null) {
            try {
                ws.send(JSONObject().put("type", "stop").toString())
            } catch (_: Exception) {
            }
        }

        // Closes with the normal closure code 1000 only when the socket is not to be kept.
        if (!keepSocket) {
            try {
                ws?.close(1000, null)
            } catch (_: Exception) {
            }
            webSocket = null
        }

        // With no start time recorded, canStopNow returns true until the next cycle starts.
        listenStartedAtMs.set(0L)
    }

    /** Clears recording, so the reader thread ends, and stops and releases the AudioRecord. */
    private fun endRecording() {
        recording.set(false)

        try {
            audioRecord?.stop()
        } catch (_: Exception) {
        }

        try {
            audioRecord?.release()
        } catch (_: Exception) {
        }

        audioRecord = null
    }

    /**
     * The timeout fires maxDurationMs after start, for example 15 s with the primary constructor's
     * default, and reports lastPartialText, which may be empty, with cause "timeout".
     */
    private fun scheduleTimeout() {
        cancelTimeout()
        timeoutRunnable = Runnable {
            if (recognizing) {
                val textToUse = lastPartialText
                pendingStartLanguage.set(null)
                pendingStartDictType.set(null)
                stopListening()
                mainHandler.post {
                    callbacks.onFinalResult(
                        textToRoute = textToUse,
                        displayText = textToUse,
                        cause = "timeout",
                        zhCharPinyin = null
                    )
                }
            }
        }
        mainHandler.postDelayed(timeoutRunnable!!, maxDurationMs)
    }

    private fun cancelTimeout() {
        timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        timeoutRunnable = null
    }

    private fun cancelRetry() {
        retryRunnable?.let { mainHandler.removeCallbacks(it) }
        retryRunnable = null
    }

    /**
     * For example, a zh cycle started 3000 ms ago gives 3000 < 4500, so the stop must wait.
     */
    private fun canStopNow(): Boolean {
        val startedAt = listenStartedAtMs.get()
        if (startedAt <= 0L) return true
        return SystemClock.elapsedRealtime() - startedAt >= getMinListenWindowMs()
    }

    /**
     * Replaces any earlier deferred stop, so repeated stops don't pile up. For example, a zh cycle
     * 3000 ms in is stopped after 4500 - 3000 = 1500 ms, when canStopNow then passes.
     * tryStartRecognition cancels this guard, so a stop from an earlier cycle cannot end a new
     * one.
     */
    private fun scheduleDeferredStop(keepSocket: Boolean) {
        cancelAutoStopGuard()

        val startedAt = listenStartedAtMs.get()
        val elapsedMs = if (startedAt > 0L) {
            SystemClock.elapsedRealtime() - startedAt
        } else {
            0L
        }
        val delayMs = (getMinListenWindowMs() - elapsedMs).coerceAtLeast(0L)
        if (delayMs <= 0L) {
            stopInternal(fromServer = false, keepSocket = keepSocket)
            return
        }

        Log.i(TAG, "delay stopListening to avoid early cutoff: delayMs=$delayMs, locale=${pendingStartLanguage.get()}")
        autoStopGuardRunnable = Runnable {
            stopInternal(fromServer = false, keepSocket = keepSocket)
        }
        mainHandler.postDelayed(autoStopGuardRunnable!!, delayMs)
    }

    private fun cancelAutoStopGuard() {
        autoStopGuardRunnable?.let { mainHandler.removeCallbacks(it) }
        autoStopGuardRunnable = null
    }

    /**
     * Only for locales starting with "zh": 250 ms after the start it logs how many audio bytes
     * have gone out.
     */
    private fun scheduleAudioWarmupLog(locale: String) {
        cancelAudioWarmup()
        if (!locale.startsWith("zh", ignoreCase = true)) return
        audioWarmupRunnable = Runnable {
            Log.i(TAG, "zh audio warmup: bytesSent=${audioBytesSent.get()}, locale=$locale")
        }
        mainHandler.postDelayed(audioWarmupRunnable!!, 250L)
    }

    private fun cancelAudioWarmup() {
        audioWarmupRunnable?.let { mainHandler.removeCallbacks(it) }
        audioWarmupRunnable = null
    }

    /**
     * A null pending language reads as empty and so gets the shorter non-zh window.
     */
    private fun getMinListenWindowMs(): Long {
        val language = pendingStartLanguage.get().orEmpty()
        return if (language.startsWith("zh", ignoreCase = true)) {
            MIN_LISTEN_WINDOW_MS
        } else {
            NON_ZH_MIN_LISTEN_WINDOW_MS
        }
    }

    /**
     * "zh-CN" and "zh-CN_PUBLIC", in any case, get the first prompt; every other locale gets the
     * second.
     */
    private fun getPromptForLocale(locale: String): String {
        return when (locale.lowercase(Locale.ROOT)) {
            "zh-cn", "zh-cn_public" -> "正在听…请说"
            else -> "正在听…请说话"
        }
    }
}
