/*
 * Streams spoken text from a WebSocket server into an Android AudioTrack. speak() builds a JSON
 * start request and either sends it on the open socket or keeps it as the pending payload, which
 * onOpen sends once the socket opens. Binary frames are written into one shared 16 kHz mono 16-bit
 * streaming track while the playing flag is set. Text frames of type end or error clear that flag
 * and report to the caller's Callbacks, always posted to the main thread. Caller threads and
 * OkHttp listener threads share state through volatile fields and atomic flags, and release() ends
 * by shutting down the client's dispatcher executor.
 */
package com.example.howtospell.speech

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.example.howtospell.ServerConfig
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

class WsTtsManager(appContext: Context, private val serverUrl: String = DEFAULT_WS_URL) {
    companion object { val DEFAULT_WS_URL: String = ServerConfig.WS_TTS_URL }
    /**
     * Each method runs through mainHandler, so on the main thread; onTtsStart fires when the start
     * request is sent, not when the first audio arrives.
     */
    interface Callbacks {
        fun onTtsStart()
        fun onTtsFinished()
        fun onError(message: String)
    }

    private val ctx = appContext.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    private val client = OkHttpClient()

    /**
     * Created on the first send or socket open and reused across requests; only release() stops
     * and clears it.
     */
    @Volatile private var audioTrack: AudioTrack? = null
    @Volatile private var webSocket: WebSocket? = null
    /**
     * Set true only in onOpen; webSocket is already non-null while connecting, so both must be
     * checked before sending.
     */
    @Volatile private var isSocketOpen = false

    private val playing = AtomicBoolean(false)
    /**
     * Lets only one connect attempt run at a time; onOpen, onFailure and onClosed clear it.
     */
    private val connecting = AtomicBoolean(false)
    /**
     * With the time below, marks a connect started by ensureConnected so onOpen can log how long
     * warm-up took.
     */
    private val pendingWarmup = AtomicBoolean(false)
    private val warmupRequestedAtMs = AtomicReference<Long?>(null)

    /**
     * The start request waiting for the socket to open; only the latest speak is kept, and stop,
     * finish and error drop it.
     */
    @Volatile private var pendingPayload: JSONObject? = null
    @Volatile private var currentCallbacks: Callbacks? = null
    @Volatile private var activeRequestId: Long = 0L

    val isConnected: Boolean
        get() = isSocketOpen && webSocket != null

    fun isPlaying(): Boolean = playing.get()

    /**
     * Opens the socket ahead of a speak so the first request need not wait for the handshake; does
     * nothing when already open.
     */
    fun ensureConnected() {
        if (isConnected) return
        pendingWarmup.set(true)
        warmupRequestedAtMs.set(System.currentTimeMillis())
        connectSocketIfNeeded()
    }

    fun speak(
        text: String,
        locale: String,
        voice: String? = null,
        isSsml: Boolean = false,
        callbacks: Callbacks? = null
    ) {
        if (text.isBlank()) return

        // Stops the previous request before the new id is set: a stop message goes out and queued
        // audio is flushed.
        stopCurrentPlaybackOnly()
        // A fresh id per call, so an end carrying the old id is dropped in onMessage instead of
        // ending this request.
        activeRequestId = System.nanoTime()
        currentCallbacks = callbacks

        val payload = JSONObject()
            .put("type", "start")
            .put("locale", locale)
            .put("text", text)
            .put("isSsml", isSsml)
            .put("rate", 1.0)
            .put("requestId", activeRequestId)

        // A null or blank voice leaves the key out of the request.
        if (!voice.isNullOrBlank()) payload.put("voice", voice)

        pendingPayload = payload
        Log.i("WsTts", "speak: locale=$locale, voice=$voice, isSsml=$isSsml, textPreview=${text.take(30)}")
        // A speak replaces any warm-up in progress, so onOpen will not log its connect as warm-up.
        pendingWarmup.set(false)
        warmupRequestedAtMs.set(null)

        // Not open yet: the payload stays in pendingPayload and onOpen sends it and posts
        // onTtsStart.
        if (!isSocketOpen || webSocket == null) {
            connectSocketIfNeeded()
            return
        }

        // The track must exist and playing must be true before sending, because binary frames are
        // dropped when either is missing.
        prepareAudioTrackIfNeeded()
        playing.set(true)
        pendingPayload = null
        webSocket?.send(payload.toString())
        callbacks?.let { mainHandler.post { it.onTtsStart() } }
    }

    private fun connectSocketIfNeeded() {
        if (isSocketOpen && webSocket != null) return
        if (!connecting.compareAndSet(false, true)) return

        val request = Request.Builder().url(serverUrl).build()
        // The socket is stored before it opens; isSocketOpen, not this field, marks it usable.
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                connecting.set(false)
                isSocketOpen = true
                prepareAudioTrackIfNeeded()

                // getAndSet clears both markers so the cost is logged once; e.g. connected 350 ms
                // after ensureConnected logs costMs=350, and -1 if no start time was stored.
                val warmupStart = warmupRequestedAtMs.getAndSet(null)
                if (pendingWarmup.getAndSet(false)) {
                    val cost = warmupStart?.let { System.currentTimeMillis() - it } ?: -1L
                    Log.i("WsTts", "warmup connected: costMs=$cost")
                }

                pendingPayload?.let { payload ->
                    pendingPayload = null
                    playing.set(true)
                    ws.send(payload.toString())
                    currentCallbacks?.let { mainHandler.post { it.onTtsStart() } }
                }
            }

            override fun onMessage(ws: WebSocket, text: String) {
                // Text that is not valid JSON is ignored, as are types other than end and error.
                val json = try { JSONObject(text) } catch (_: Exception) { return }
                // The server echoes the request's id: a late end or error of an earlier request is ignored.
                if (json.has("requestId") && json.optLong("requestId") != activeRequestId) return

                when (json.optString("type")) {
                    "end" -> {
                        finishInternal()
                    }
                    "error" -> {
                        errorInternal(json.optString("message", "TTS error"))
                    }
                }
            }

            override fun onMessage(ws: WebSocket, bytes: ByteString) {
                // Audio arriving with no track, or after stop, end or error cleared playing, is
                // discarded.
                val track = audioTrack ?: return
                if (!playing.get()) return

                val buf = bytes.toByteArray()
                try {
                    // In stream mode this write blocks until the track buffer has room, so the
                    // listener thread is paced by playback.
                    track.write(buf, 0, buf.size)
                } catch (e: Exception) {
                    Log.e("WsTts", "AudioTrack write error: ${e.message}", e)
                }
            }


            // An error is reported only when a request was playing or waiting to be sent; a failed
            // warm-up is only logged.
            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                connecting.set(false)
                isSocketOpen = false
                // Compared by identity so a failure of an older socket does not clear a newer one.
                if (webSocket === ws) webSocket = null
                pendingWarmup.set(false)
                warmupRequestedAtMs.set(null)
                if (playing.get() || pendingPayload != null) {
                    errorInternal("TTS connection failed: ${t.message}")
                } else {
                    Log.i("WsTts", "socket failure while idle/warmup: ${t.message}")
                }
            }

            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                connecting.set(false)
                isSocketOpen = false
                webSocket = null
            }
        })
    }

    private fun prepareAudioTrackIfNeeded() {
        if (audioTrack == null) {
            // Buffer is the minimum for this format, and play() starts the track at once so each
            // written chunk is heard as it arrives.
            val sampleRate = 16000
            val channel = AudioFormat.CHANNEL_OUT_MONO
            val encoding = AudioFormat.ENCODING_PCM_16BIT

            val minBuf = AudioTrack.getMinBufferSize(sampleRate, channel, encoding)
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()

            val format = AudioFormat.Builder()
                .setEncoding(encoding)
                .setSampleRate(sampleRate)
                .setChannelMask(channel)
                .build()

            audioTrack = AudioTrack(attrs, format, minBuf, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE)
            audioTrack?.play()
        }
    }

    /**
     * Keeps the socket and callbacks; pause and flush drop queued audio and play restarts the
     * track for the next request, each step ignoring its own exception.
     */
    private fun stopCurrentPlaybackOnly() {
        playing.set(false)
        pendingPayload = null
        try { webSocket?.send(JSONObject().put("type", "stop").toString()) } catch (_: Exception) {}
        try { audioTrack?.pause() } catch (_: Exception) {}
        try { audioTrack?.flush() } catch (_: Exception) {}
        try { audioTrack?.play() } catch (_: Exception) {}
    }

    /**
     * Also drops callbacks, so a later end or error of the stopped request reaches no one.
     */
    fun stop() {
        stopCurrentPlaybackOnly()
        currentCallbacks = null
        pendingPayload = null
    }

    fun release() {
        stopCurrentPlaybackOnly()
        try { webSocket?.close(1000, null) } catch (_: Exception) {}
        webSocket = null
        isSocketOpen = false
        releaseAudioTrack()
        try { client.dispatcher.executorService.shutdown() } catch (_: Exception) {}
    }

    private fun finishInternal() {
        pendingPayload = null
        // getAndSet makes onTtsFinished fire at most once per request; an end arriving after stop
        // finds playing false and reports nothing.
        if (playing.getAndSet(false)) {
            currentCallbacks?.let { mainHandler.post { it.onTtsFinished() } }
        }
    }

    private fun errorInternal(msg: String) {
        pendingPayload = null
        playing.set(false)
        // Unlike finish, an error is posted even when nothing was playing.
        currentCallbacks?.let { mainHandler.post { it.onError(msg) } }
    }

    private fun releaseAudioTrack() {
        try { audioTrack?.stop() } catch (_: Exception) {}
        try { audioTrack?.release() } catch (_: Exception) {}
        audioTrack = null
    }
}
