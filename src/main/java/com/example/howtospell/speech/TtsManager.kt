/*
 * Plays spoken audio for a dictionary app by two routes: text or SSML sent to a WebSocket speech
 * manager, and lists of MP3 URLs played one after another on a single MediaPlayer kept in
 * segmentPlayer. Most entry points follow the same steps. They post onFinish to the main thread
 * and return if the recognition checker reports recognition in progress or there is nothing to
 * say, then call stopTtsIfPlaying before starting new audio. isTtsPlaying together with the
 * WebSocket manager's own state backs isPlaying(), which the keep-alive tick reads before
 * reconnecting. Server lookups that run on background threads capture playGeneration, and they
 * drop their result if stopAllAudio bumped it in the meantime.
 */
package com.example.howtospell.speech

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.example.howtospell.ApiClient
import com.example.howtospell.ServerConfig
import com.example.howtospell.main.DictionaryType
import com.example.howtospell.prefs.AppPrefs
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Built from any Context, but every helper and preference read below uses the application context
 * taken from it.
 */
class TtsManager(appContext: Context) {

    /**
     * Keeping the application context rather than the one passed in means this object does not
     * hold an Activity alive.
     */
    private val ctx = appContext.applicationContext
    /**
     * Every early onFinish and every playNext step is posted here, so the segment chains create
     * their MediaPlayers on the main thread and their listeners call back on the main looper.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    private val voiceSelector = TtsVoiceSelector(ctx)
    private val textFormatter = TtsTextFormatter()
    /**
     * The SSML builder shares the same formatter instance used for plain-text explanations.
     */
    private val ssmlBuilder = TtsSsmlBuilder(ctx, textFormatter)
    /**
     * The lambdas call back into this manager when they run, so welcome text goes through the same
     * recognition check and stop-then-speak path as speakZhWelcomeText.
     */
    private val welcomeAudioPlayer = WelcomeAudioPlayer(
        ctx = ctx,
        isRecognizingNow = { isRecognizingNow() },
        speakZhWelcomeText = { text, prefsType, onFinish ->
            speakZhWelcomeText(text, prefsType, onFinish)
        },
        voiceSelector = voiceSelector
    )

    /**
     * Assigned once in init; every speak call goes through the safe-call operator on this field.
     */
    private var wsTtsManager: WsTtsManager? = null
    /**
     * The keep-alive scheduler only hands each tick to this single worker. A slow ensureConnected
     * therefore queues later ticks here in order instead of running on the timer thread.
     */
    private val ttsExecutor: ExecutorService =
        Executors.newSingleThreadExecutor { r -> Thread(r, "TTS-Worker") }

    /**
     * Volatile because it is written by the caller of setRecognitionChecker and read on the
     * TTS-Worker thread inside keepAliveTick.
     */
    @Volatile
    private var recognitionChecker: (() -> Boolean)? = null
    private val keepAliveScheduler: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "TTS-KeepAlive") }

    /**
     * Volatile so that startKeepAlive and stopKeepAlive, which may be called from different
     * threads, see the latest scheduled task.
     */
    @Volatile
    private var keepAliveTask: ScheduledFuture<*>? = null

    /**
     * The one MediaPlayer in use by either segment chain. Each new segment releases the previous
     * player first, and listeners clear this field only when it still points at their own player,
     * so a late callback from an old player cannot drop a newer one.
     */
    private var segmentPlayer: MediaPlayer? = null
    /**
     * Passing null turns the check off, and isRecognizingNow then always returns false.
     */
    fun setRecognitionChecker(checker: (() -> Boolean)?) {
        recognitionChecker = checker
    }
    /**
     * A missing checker and a checker that throws both count as not recognizing. For example, if
     * the checker throws IllegalStateException, speech still goes ahead.
     */
    private fun isRecognizingNow(): Boolean {
        return try {
            recognitionChecker?.invoke() == true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Runs on TTS-Worker. It skips the reconnect while the microphone is in use or audio is
     * playing, so an ensureConnected call never lands in the middle of an utterance. A failure is
     * only logged, and the next tick tries again.
     */
    private fun keepAliveTick() {
        if (isRecognizingNow()) return
        if (isPlaying()) return

        try {
            wsTtsManager?.ensureConnected()
        } catch (e: Exception) {
            Log.w("TtsManager", "keepAliveTick ensureConnected failed: ${e.message}")
        }
    }

    /**
     * Bumped only by stopAllAudio. Background lookups copy it before leaving the main thread and
     * compare on return. For example, a lookup that captured 3 finds 4 after the user stops, so it
     * only calls onFinish.
     */
    @Volatile private var playGeneration: Int = 0

    init {
        Log.i("HANZI_AUDIO", "TtsManager init: baseHttpUrl=${ServerConfig.BASE_HTTP_URL}${ServerConfig.WS_TTS_URL}")
        // Both the log line and this constructor read ServerConfig at construction time, so
        // changing the URLs afterwards does not affect this instance.
        wsTtsManager = WsTtsManager(ctx, ServerConfig.WS_TTS_URL)
    }

    /**
     * Does nothing while an earlier task is still scheduled, so the first interval wins. After
     * preconnect starts ticks every 3 s, startKeepAlive(8) has no effect until stopKeepAlive runs.
     * The first tick fires at once because the initial delay is 0.
     */
    fun startKeepAlive(intervalSec: Long = 8L) {
        val old = keepAliveTask
        if (old != null && !old.isCancelled && !old.isDone) return

        keepAliveTask = keepAliveScheduler.scheduleAtFixedRate(
            {
                // execute throws RejectedExecutionException once ttsExecutor is shut down.
                // Swallowing it matters because an exception escaping a fixed-rate task cancels
                // all of its later runs.
                try {
                    ttsExecutor.execute { keepAliveTick() }
                } catch (_: Exception) {}
            },
            0L,
            intervalSec,
            TimeUnit.SECONDS
        )
    }

    /**
     * cancel(true) may interrupt a hand-off that is running on the scheduler thread, but ticks
     * already queued on ttsExecutor still run. Clearing the field lets a later startKeepAlive
     * schedule again.
     */
    fun stopKeepAlive() {
        try { keepAliveTask?.cancel(true) } catch (_: Exception) {}
        keepAliveTask = null
    }

    /**
     * Set true by start callbacks and MediaPlayer onPrepared. Set false by finish or error
     * callbacks, by the end of a segment chain, and by stopTtsIfPlaying.
     */
    @Volatile private var isTtsPlaying: Boolean = false

    /**
     * The voice is chosen first and the locale sent to the engine is read back from that voice. A
     * request for a locale with no exact match is therefore spoken with the locale of the voice
     * actually picked.
     */
    fun ttsSpeakByLocale(
        text: String,
        locale: String,
        onFinish: (() -> Unit)? = null
    ) {
        if (isRecognizingNow()) {
            mainHandler.post { onFinish?.invoke() }
            return
        }

        val clean = text.trim()
        if (clean.isEmpty()) {
            mainHandler.post { onFinish?.invoke() }
            return
        }

        // Stops any WebSocket speech or segment playback so the new utterance does not overlap it.
        stopTtsIfPlaying()

        val voice = voiceSelector.pickVoiceForLocale(locale)
        val realLocale = voiceSelector.localeFromVoice(voice)

        wsTtsManager?.speak(
            text = clean,
            locale = realLocale,
            voice = voice,
            callbacks = object : WsTtsManager.Callbacks {

                override fun onTtsStart() {
                    isTtsPlaying = true
                }

                override fun onTtsFinished() {
                    isTtsPlaying = false
                    onFinish?.invoke()
                }

                override fun onError(message: String) {
                    isTtsPlaying = false
                    Log.e("TtsManager", "ttsSpeakByLocale error: $message")
                    onFinish?.invoke()
                }
            }
        )
    }

    /**
     * Uses one of two routes. With a dragon or embed Chinese voice preference, it sends SSML over
     * the WebSocket. Otherwise it extracts words from the dictionary text, asks the server for a
     * plan of MP3 segments and plays them in order. Every exit, including failures, ends in
     * onFinish.
     */
    fun speakExplain(
        dictResult: String,
        charPinyin: String,
        character: String,
        onFinish: (() -> Unit)? = null
    ) {
        Log.i(
            "HANZI_AUDIO",
            "speakExplain called: character=$character, charPinyin=$charPinyin, dictResultLen=${dictResult.length}"
        )

        // 识别中直接跳过，并立刻回调 onFinish
        if (isRecognizingNow()) {
            Log.i("HANZI_AUDIO", "speakExplain skip because isRecognizingNow=true: character=$character")
            mainHandler.post { onFinish?.invoke() }
            return
        }

        // 语音偏好：中文语音名包含 dragon/embed 时走 Dragon SSML
        val zhVoicePref = AppPrefs.getVoiceNameZH(ctx)
        // Matching is a case-insensitive substring test, so any stored voice name containing
        // "Embed" or "DRAGON" takes the SSML route.
        val useEmbedVoice = zhVoicePref.contains("dragon", ignoreCase = true) ||
                            zhVoicePref.contains("embed", ignoreCase = true)

        Log.i(
            "HANZI_AUDIO",
            "speakExplain voice decision: character=$character, zhVoicePref=$zhVoicePref, useEmbed=$useEmbedVoice"
        )

        // Runs before either route, so the MP3 route starts from a stopped state even though its
        // playback begins later on the main thread.
        stopTtsIfPlaying()

        if (useEmbedVoice) {
            val mgr = wsTtsManager
            if (mgr == null) {
                Log.w("HANZI_AUDIO", "speakExplain useEmbed but wsTtsManager is null: character=$character")
                mainHandler.post { onFinish?.invoke() }
                return
            }

            val ssml = ssmlBuilder.buildExplainSSML(dictResult, charPinyin, character)
            // The fixed voice name is used whatever the stored preference says. The locale is left
            // empty and isSsml is set.
            mgr.speak(
                text = ssml,
                locale = "",
                voice = "DragonV2.1Neural",
                isSsml = true,
                callbacks = object : WsTtsManager.Callbacks {
                    override fun onTtsStart() { isTtsPlaying = true }
                    override fun onTtsFinished() {
                        isTtsPlaying = false
                        onFinish?.invoke()
                    }
                    override fun onError(message: String) {
                        isTtsPlaying = false
                        Log.e("TtsManager", "speakExplain Dragon WS error: $message")
                        onFinish?.invoke()
                    }
                }
            )
            return
        }

        // 抽词
        val words = textFormatter.extractHanziWordsFromDictResult(dictResult, character)
        Log.i("HANZI_AUDIO", "speakExplain extracted words: character=$character, words=$words")

        if (words.isEmpty()) {
            Log.w("HANZI_AUDIO", "speakExplain no words extracted: character=$character")
            mainHandler.post { onFinish?.invoke() }
            return
        }

        // 根据 zhVoicePref 计算 voice 参数
        val voiceParam = if (zhVoicePref.contains("yunyang", ignoreCase = true)) "male" else "female"

        // 构建 hanzi-tts-plan 的 URL（多 word 用重复 word 参数）
        val base = "${ServerConfig.BASE_HTTP_URL}api/hanzi-tts-plan"
        // The path is joined directly onto BASE_HTTP_URL. Uri.Builder percent-encodes each value,
        // so Chinese characters and pinyin tone marks are safe in the query.
        val builder = Uri.parse(base).buildUpon()
            .appendQueryParameter("char", character)

        // A blank pinyin leaves the parameter out entirely rather than sending it empty.
        if (charPinyin.isNotBlank()) {
            builder.appendQueryParameter("pinyin", charPinyin)
        }

        builder.appendQueryParameter("voice", voiceParam)

        // Each word becomes its own repeated parameter. Two words give word=A&word=B, in
        // extraction order.
        for (w in words) {
            builder.appendQueryParameter("word", w)
        }

        val urlStr = builder.build().toString()

        Log.i(
            "HANZI_AUDIO",
            "speakExplain using hanzi-tts-plan url=$urlStr, baseHttpUrl=${ServerConfig.BASE_HTTP_URL}, voiceParam=$voiceParam"
        )

        // 后台线程请求服务端；stopAllAudio 之后到达的结果不再播放
        val gen = playGeneration
        // The blocking execute() below cannot run on the main thread, so the request goes to a new
        // thread. A new OkHttpClient is built for each call.
        thread {
            try {
                val client = OkHttpClient()
                val req = Request.Builder()
                    .url(urlStr)
                    .get()
                    .build()

                val resp = client.newCall(req).execute()

                Log.i(
                    "HANZI_AUDIO",
                    "hanzi-tts-plan http response: character=$character, code=${resp.code}, message=${resp.message}, isSuccessful=${resp.isSuccessful}"
                )

                // The response is closed before returning so its connection is not left open.
                if (!resp.isSuccessful) {
                    Log.e(
                        "HANZI_AUDIO",
                        "hanzi-tts-plan http error: character=$character, code=${resp.code}, message=${resp.message}"
                    )
                    resp.close()
                    mainHandler.post { onFinish?.invoke() }
                    return@thread
                }

                val bodyStr = resp.body?.string()
                if (bodyStr.isNullOrBlank()) {
                    Log.e("HANZI_AUDIO", "hanzi-tts-plan empty body: character=$character")
                    mainHandler.post { onFinish?.invoke() }
                    return@thread
                }

                Log.i("HANZI_AUDIO", "hanzi-tts-plan body: character=$character, body=$bodyStr")

                // A body that is not a JSON object throws here. The outer catch then posts
                // onFinish.
                val json = JSONObject(bodyStr)
                // The server is expected to answer with a "segmentUrls" array. A missing or empty
                // array ends playback.
                val segmentsArr = json.optJSONArray("segmentUrls")
                if (segmentsArr == null || segmentsArr.length() == 0) {
                    Log.e("HANZI_AUDIO", "hanzi-tts-plan no segmentUrls: character=$character")
                    mainHandler.post { onFinish?.invoke() }
                    return@thread
                }

                val segmentUrls = ArrayList<String>()
                // Blank entries are skipped, so an array that holds only blanks reaches the empty
                // check below.
                for (i in 0 until segmentsArr.length()) {
                    val u = segmentsArr.optString(i)
                    if (!u.isNullOrBlank()) {
                        segmentUrls.add(u)
                    }
                }

                if (segmentUrls.isEmpty()) {
                    Log.e("HANZI_AUDIO", "hanzi-tts-plan parsed empty segmentPaths: character=$character")
                    mainHandler.post { onFinish?.invoke() }
                    return@thread
                }

                val baseTrim = ServerConfig.BASE_HTTP_URL.trimEnd('/')
                val fullUrls = segmentUrls.map { seg ->
                    if (seg.startsWith("http")) seg else baseTrim + seg
                }

                Log.i("HANZI_AUDIO", "hanzi-tts-plan fullUrls: character=$character, fullUrls=$fullUrls")

                //这里每次播放前，先销毁再尝试
                mainHandler.post {
                    // Compared on the main thread. If stopAllAudio ran while the request was in
                    // flight, nothing plays and only onFinish is called.
                    if (gen == playGeneration) playSegmentUrlsSequentially(fullUrls, onFinish) else onFinish?.invoke()
                }

            } catch (e: Exception) {
                // Covers network failures, JSON errors and anything else thrown above, so the
                // caller always gets onFinish.
                Log.e("HANZI_AUDIO", "speakExplain plan error: character=$character, msg=${e.message}", e)
                mainHandler.post { onFinish?.invoke() }
            }
        }
    }

    /**
     * The custom-speaker SSML route needs all three conditions. For example, prefsType "zh" with a
     * blank speaker profile id falls through to the plain welcome voice even if the voice name
     * contains "dragon".
     */
    fun speakZhWelcomeText(
        text: String,
        prefsType: String = "",
        onFinish: (() -> Unit)? = null
    ) {
        Log.i("TtsDebug", "speakZhWelcomeText() called, prefsType=$prefsType, rawText='$text'")

        if (isRecognizingNow()) {
            Log.i("TtsDebug", "speakZhWelcomeText() skip: isRecognizingNow == true")
            mainHandler.post { onFinish?.invoke() }
            return
        }

        val content = text.trim()
        if (content.isEmpty()) {
            Log.i("TtsDebug", "speakZhWelcomeText() skip: content is empty after trim")
            mainHandler.post { onFinish?.invoke() }
            return
        }

        stopTtsIfPlaying()

        // Uppercasing makes "zh", "Zh" and "ZH" equivalent, both for the test below and for
        // pickWelcomeVoiceForDict.
        val upperType = prefsType.uppercase()
        val speakerId = AppPrefs.getZhSpeakerProfileId(ctx)
        val voiceZh = AppPrefs.getVoiceNameZH(ctx)
        val isDragonVoice = voiceZh.contains("dragon", ignoreCase = true) ||
                            voiceZh.contains("embed", ignoreCase = true)

        if (upperType == "ZH" && speakerId.isNotBlank() && isDragonVoice) {
            // Escaping keeps characters such as < and & in the welcome text from breaking the SSML
            // markup.
            val escaped = ssmlBuilder.ssmlEscape(content)
            // trimIndent removes the shared leading spaces of the template before it is sent.
            val ssml = """
        <speak version='1.0' xml:lang='zh-CN'
               xmlns='http://www.w3.org/2001/10/synthesis'
               xmlns:mstts='http://www.w3.org/2001/mstts'>
          <voice name='DragonLatestNeural'>
            <mstts:ttsembedding speakerProfileId='$speakerId'/>
            <lang xml:lang='zh-CN'>$escaped</lang>
          </voice>
        </speak>
        """.trimIndent()

            wsTtsManager?.speak(
                text = ssml,
                locale = "",
                voice = "DragonLatestNeural",
                isSsml = true,
                callbacks = object : WsTtsManager.Callbacks {

                    override fun onTtsStart() {
                        isTtsPlaying = true
                    }

                    override fun onTtsFinished() {
                        isTtsPlaying = false
                        onFinish?.invoke()
                    }

                    override fun onError(message: String) {
                        isTtsPlaying = false
                        Log.e("TtsManager", "speakZhWelcomeText Dragon WS error: $message")
                        onFinish?.invoke()
                    }
                }
            )
        } else {
            // This route sends the plain trimmed text with an empty locale, using a voice chosen
            // from the dictionary type.
            val welcomeZhVoice = voiceSelector.pickWelcomeVoiceForDict(
                prefsType = upperType
            )

            wsTtsManager?.speak(
                text = content,
                locale = "",
                voice = welcomeZhVoice,
                callbacks = object : WsTtsManager.Callbacks {

                    override fun onTtsStart() {
                        isTtsPlaying = true
                    }

                    override fun onTtsFinished() {
                        isTtsPlaying = false
                        onFinish?.invoke()
                    }

                    override fun onError(message: String) {
                        isTtsPlaying = false
                        Log.e("TtsManager", "speakZhWelcomeText normal WS error: $message")
                        onFinish?.invoke()
                    }
                }
            )
        }
    }
    /**
     * Prebuilt MP3 segments, when given, are played and the text arguments are ignored. Only an
     * empty list leads to WebSocket TTS of the foreign text and Chinese explanation.
     */
    fun playDictResultAudio(
        finalForeign: String,
        finalZh: String,
        locale: String,
        langName: String,
        prebuiltSegments: List<String> = emptyList(),
        onFinish: (() -> Unit)? = null
    ) {
        Log.i(
            "DICT_AUDIO",
            "playDictResultAudio: finalForeign='$finalForeign', finalZh='$finalZh', locale=$locale, langName=$langName, prebuiltSegments=$prebuiltSegments"
        )

        if (prebuiltSegments.isNotEmpty()) {
            Log.i("DICT_AUDIO", "playDictResultAudio -> use prebuilt mp3")
            playUrlSegmentsSequentially(prebuiltSegments, onFinish)
            return
        }

        Log.i("DICT_AUDIO", "playDictResultAudio -> fallback ws tts")
        ttsExplainByLocale(
            finalForeign = finalForeign,
            finalZh = finalZh,
            locale = locale,
            langName = langName,
            onFinish = onFinish
        )
    }

    /**
     * Same choice as playDictResultAudio, but the fallback is the English-plus-Chinese combined
     * explanation.
     */
    fun playEnglishDictResultAudio(
        finalEn: String,
        finalZh: String,
        prebuiltSegments: List<String> = emptyList(),
        onFinish: (() -> Unit)? = null
    ) {
        Log.i(
            "DICT_AUDIO",
            "playEnglishDictResultAudio: finalEn='$finalEn', finalZh='$finalZh', prebuiltSegments=$prebuiltSegments"
        )

        if (prebuiltSegments.isNotEmpty()) {
            Log.i("DICT_AUDIO", "playEnglishDictResultAudio -> use prebuilt mp3")
            playUrlSegmentsSequentially(prebuiltSegments, onFinish)
            return
        }

        Log.i("DICT_AUDIO", "playEnglishDictResultAudio -> fallback ws tts")
        ttsExplain(
            finalEn = finalEn,
            finalZh = finalZh,
            onFinish = onFinish
        )
    }

    /**
     * Adds the recognition check and the stop step in front of playSegmentUrlsSequentially, which
     * does neither itself.
     */
    private fun playUrlSegmentsSequentially(
        urls: List<String>,
        onFinish: (() -> Unit)?
    ) {
        if (isRecognizingNow()) {
            mainHandler.post { onFinish?.invoke() }
            return
        }

        stopTtsIfPlaying()

        playSegmentUrlsSequentially(
            urls = urls,
            onFinish = onFinish
        )
    }

    /**
     * The caller must already have stopped earlier audio. This method normalizes the URLs and then
     * walks them one MediaPlayer at a time on the main looper, skipping failed segments.
     */
    private fun playSegmentUrlsSequentially(
        urls: List<String>,
        onFinish: (() -> Unit)?
    ) {
        Log.i("DICT_AUDIO", "playSegmentUrlsSequentially start, urls=$urls")

        if (urls.isEmpty()) {
            Log.i("DICT_AUDIO", "playSegmentUrlsSequentially empty urls")
            mainHandler.post { onFinish?.invoke() }
            return
        }

        val baseTrim = ServerConfig.BASE_HTTP_URL.trimEnd('/')
        val fullUrls = urls.map { seg ->
            if (seg.startsWith("http://", ignoreCase = true) ||
                seg.startsWith("https://", ignoreCase = true)
            ) {
                seg
            } else {
                baseTrim + (if (seg.startsWith("/")) seg else "/$seg")
            }
        }

        Log.i("DICT_AUDIO", "playSegmentUrlsSequentially normalizedUrls=$fullUrls")

        // Captured and advanced by the local playNext closure. The closure only runs on the main
        // thread, so index is never advanced by two threads.
        var index = 0

        // Each completed or failed segment calls playNext again. Once the index passes the end,
        // isTtsPlaying is cleared and onFinish is posted.
        fun playNext() {
            if (index >= fullUrls.size) {
                Log.i("DICT_AUDIO", "playSegmentUrlsSequentially finished all")
                mainHandler.post {
                    isTtsPlaying = false
                    onFinish?.invoke()
                }
                return
            }

            // The post-increment means the log shows 1/3 while the first of three segments is
            // starting.
            val url = fullUrls[index++]
            Log.i(
                "DICT_AUDIO",
                "playSegmentUrlsSequentially playNext url=$url, index=$index/${fullUrls.size}, isRecognizingNow=${isRecognizingNow()}"
            )

            try {
                // Releasing the previous player before creating the next keeps at most one
                // MediaPlayer alive for the chain.
                segmentPlayer?.release()
            } catch (_: Exception) {
            }
            segmentPlayer = null

            val p = MediaPlayer()
            segmentPlayer = p

            try {
                Log.i("DICT_AUDIO", "MediaPlayer setDataSource url=$url")
                p.setDataSource(url)

                // isTtsPlaying turns true only once audio can actually start, not while the URL is
                // still buffering.
                p.setOnPreparedListener {
                    Log.i("DICT_AUDIO", "MediaPlayer onPrepared, url=$url")
                    isTtsPlaying = true
                    it.start()
                }

                p.setOnCompletionListener {
                    Log.i("DICT_AUDIO", "MediaPlayer onCompletion, url=$url")
                    try {
                        it.release()
                    } catch (_: Exception) {
                    }
                    if (segmentPlayer === it) segmentPlayer = null
                    playNext()
                }

                // A failing segment is skipped rather than ending the chain. Returning true marks
                // the error as handled, so MediaPlayer does not also call the completion listener.
                p.setOnErrorListener { mp, what, extra ->
                    Log.e("DICT_AUDIO", "MediaPlayer onError, url=$url, what=$what, extra=$extra")
                    try {
                        mp.release()
                    } catch (_: Exception) {
                    }
                    if (segmentPlayer === mp) segmentPlayer = null
                    playNext()
                    true
                }

                // prepareAsync returns at once; the prepared or error listener continues the chain
                // later.
                p.prepareAsync()
            } catch (e: Exception) {
                Log.e("DICT_AUDIO", "MediaPlayer exception, url=$url, msg=${e.message}", e)
                try {
                    p.release()
                } catch (_: Exception) {
                }
                if (segmentPlayer === p) segmentPlayer = null
                playNext()
            }
        }

        mainHandler.post { playNext() }
    }

    /**
     * Asks the server for a stored MP3 of one English word. If there is no hit, the request fails
     * or an exception is thrown, it speaks the word with ttsEnglish instead.
     */
    fun playSingleWordForEnglishDict(
    dictType: String,
    displayText: String,
    onFinish: (() -> Unit)? = null
    ) {
    // Removes any run of double quotes, ASCII commas or full-width commas from both ends.
    // "\"apple，\"" becomes apple.
    val clean = displayText
        .trim()
        .trim('"', '，', ',')

    if (clean.isBlank()) {
        mainHandler.post { onFinish?.invoke() }
        return
    }

    // The voice preference is read on the caller thread before the request and sent along with it.
    val vn = AppPrefs.getVoiceNameEN(ctx)
    // Stopped by stopAllAudio while the lookup is in flight: its answer plays nothing.
    val gen = playGeneration

    thread {
        try {
            // execute() is blocking, which is why this runs inside the background thread.
            val resp = ApiClient.dictApi.englishTtsSingle(
                type = dictType,
                query = clean,
                voice = vn
            ).execute()

            val body = resp.body()
            // Playing the MP3 needs a successful response, a body, hit set and a non-blank
            // audioUrl. A hit without a URL also falls back to TTS.
            if (resp.isSuccessful && body != null && body.hit && !body.audioUrl.isNullOrBlank()) {
                val baseTrim = ServerConfig.BASE_HTTP_URL.trimEnd('/')
                val audioCandidate = body.audioUrl
                val full = if (audioCandidate.startsWith("http", ignoreCase = true)) {
                    audioCandidate
                } else {
                    baseTrim + (if (audioCandidate.startsWith("/")) audioCandidate else "/$audioCandidate")
                }

                Log.i("DICT_AUDIO", "playSingleWordForEnglishDict hit mp3: dictType=$dictType, text=$clean, url=$full")
                mainHandler.post {
                    // The MP3 goes through playUrlSegmentsSequentially, so recognition is checked
                    // again and earlier audio is stopped on the main thread.
                    if (gen == playGeneration) playUrlSegmentsSequentially(listOf(full), onFinish) else onFinish?.invoke()
                }
            } else {
                Log.i("DICT_AUDIO", "playSingleWordForEnglishDict fallback tts: dictType=$dictType, text=$clean")
                mainHandler.post {
                    if (gen == playGeneration) ttsEnglish(clean, onFinish) else onFinish?.invoke()
                }
            }
        } catch (e: Exception) {
            Log.e("DICT_AUDIO", "playSingleWordForEnglishDict exception: ${e.message}", e)
            mainHandler.post {
                if (gen == playGeneration) ttsEnglish(clean, onFinish) else onFinish?.invoke()
            }
        }
    }
}

    /**
     * Builds a Chinese prompt sentence and the foreign text, picks a voice pair for the locale
     * prefix and hands both to speakZhThenForeign. If both texts are empty, only onFinish is
     * called.
     */
    fun ttsExplainByLocale(
        finalForeign: String,
        finalZh: String,
        locale: String,
        langName: String,
        onFinish: (() -> Unit)? = null
    ) {
        if (isRecognizingNow()) {
            mainHandler.post { onFinish?.invoke() }
            return
        }

        stopTtsIfPlaying()

        try {
            val zhText = textFormatter.buildExplainPromptZhSentence(
                finalZh = finalZh,
                langName = langName
            )
            val foreignText = textFormatter.buildForeignPlainText(finalForeign)

            if (zhText.isEmpty() && foreignText.isEmpty()) {
                mainHandler.post { onFinish?.invoke() }
                return
            }

            // The ja, ko, ru and es selectors return (foreign, Chinese), and the lambdas swap that
            // into (zhVoice, foreignVoice). For en, the stored Chinese voice is used, or
            // zh-CN-XiaoxiaoNeural when it is blank. For fr, de and any other locale, the same
            // voice reads both parts.
            val (zhVoice, foreignVoice) = when {
                locale.startsWith("ja", ignoreCase = true) ->
                    voiceSelector.pickJaCnVoicesByPreference().let { (jaVoice, cnVoice) -> cnVoice to jaVoice }
                locale.startsWith("ko", ignoreCase = true) ->
                    voiceSelector.pickKoCnVoicesByPreference().let { (koVoice, cnVoice) -> cnVoice to koVoice }
                locale.startsWith("ru", ignoreCase = true) ->
                    voiceSelector.pickRuCnVoicesByPreference().let { (ruVoice, cnVoice) -> cnVoice to ruVoice }
                locale.startsWith("es", ignoreCase = true) ->
                    voiceSelector.pickEsCnVoicesByPreference().let { (esVoice, cnVoice) -> cnVoice to esVoice }
                locale.startsWith("en", ignoreCase = true) -> {
                    val userZh = AppPrefs.getVoiceNameZH(ctx).ifBlank { "zh-CN-XiaoxiaoNeural" }
                    userZh to voiceSelector.pickVoiceForLocale(locale)
                }
                locale.startsWith("fr", ignoreCase = true) -> {
                    val v = voiceSelector.pickVoiceForLocale(locale)
                    v to v
                }
                locale.startsWith("de", ignoreCase = true) -> {
                    val v = voiceSelector.pickVoiceForLocale(locale)
                    v to v
                }
                else -> {
                    val v = voiceSelector.pickVoiceForLocale(locale)
                    v to v
                }
            }

            // Only ja, ko, ru, es and en force zh-CN. For fr, de and others, the Chinese sentence
            // is sent with the locale of the shared voice, such as the French voice's locale for
            // "fr-FR".
            val zhLocale = when {
                locale.startsWith("ja", ignoreCase = true) -> "zh-CN"
                locale.startsWith("ko", ignoreCase = true) -> "zh-CN"
                locale.startsWith("ru", ignoreCase = true) -> "zh-CN"
                locale.startsWith("es", ignoreCase = true) -> "zh-CN"
                locale.startsWith("en", ignoreCase = true) -> "zh-CN"
                else -> voiceSelector.localeFromVoice(zhVoice)
            }

            val foreignLocale = voiceSelector.localeFromVoice(foreignVoice)

            speakZhThenForeign(
                zhText = zhText,
                zhLocale = zhLocale,
                zhVoice = zhVoice,
                foreignPlain = foreignText,
                foreignLocale = foreignLocale,
                foreignVoice = foreignVoice,
                onFinish = onFinish
            )
        } catch (e: Exception) {
            e.printStackTrace()
            mainHandler.post { onFinish?.invoke() }
        }
    }

    /**
     * Speaks the Chinese part, then the foreign part. A Chinese error still goes on to the foreign
     * part, so onFinish is reached only through speakForeignOnly.
     */
    private fun speakZhThenForeign(
        zhText: String,
        zhLocale: String,
        zhVoice: String,
        foreignPlain: String,
        foreignLocale: String,
        foreignVoice: String,
        onFinish: (() -> Unit)?
    ) {
        // With no Chinese text, it goes straight to the foreign part on the caller's thread.
        if (zhText.isEmpty()) {
            speakForeignOnly(
                foreignText = foreignPlain,
                locale = foreignLocale,
                voice = foreignVoice,
                onFinish = onFinish
            )
            return
        }

        wsTtsManager?.speak(
            text = zhText,
            locale = zhLocale,
            voice = zhVoice,
            callbacks = object : WsTtsManager.Callbacks {

                override fun onTtsStart() {
                    isTtsPlaying = true
                }

                // isTtsPlaying is left true between the two parts, so isPlaying stays true across
                // the gap.
                override fun onTtsFinished() {
                    speakForeignOnly(
                        foreignText = foreignPlain,
                        locale = foreignLocale,
                        voice = foreignVoice,
                        onFinish = onFinish
                    )
                }

                override fun onError(message: String) {
                    Log.e("TtsManager", "ttsExplainByLocale zh error: $message")
                    speakForeignOnly(
                        foreignText = foreignPlain,
                        locale = foreignLocale,
                        voice = foreignVoice,
                        onFinish = onFinish
                    )
                }
            }
        )
    }

    /**
     * The final step of the Chinese-then-foreign chain, and the only one that calls onFinish.
     */
    private fun speakForeignOnly(
        foreignText: String,
        locale: String,
        voice: String,
        onFinish: (() -> Unit)?
    ) {
        // Here onFinish is called directly, not posted, on whichever thread reached this point.
        if (foreignText.isEmpty()) {
            isTtsPlaying = false
            onFinish?.invoke()
            return
        }

        wsTtsManager?.speak(
            text = foreignText,
            locale = locale,
            voice = voice,
            callbacks = object : WsTtsManager.Callbacks {

                override fun onTtsStart() {
                    isTtsPlaying = true
                }

                override fun onTtsFinished() {
                    isTtsPlaying = false
                    onFinish?.invoke()
                }

                override fun onError(message: String) {
                    isTtsPlaying = false
                    Log.e("TtsManager", "ttsExplainByLocale foreign error: $message")
                    onFinish?.invoke()
                }
            }
        )
    }

    /**
     * True while either the WebSocket manager reports playback or the local flag is set by a
     * callback or a prepared MediaPlayer.
     */
    fun isPlaying(): Boolean {
        val isWsPlaying = wsTtsManager?.isPlaying() == true
        return isWsPlaying || isTtsPlaying
    }

    /**
     * Synchronized so overlapping stops on this instance run one at a time. Each step has its own
     * try, so a failure in one step does not skip the rest.
     */
    @Synchronized
    fun stopTtsIfPlaying() {
        try {
            wsTtsManager?.stop()
        } catch (_: Exception) {
        }

        // stop throws while the player is still preparing; release still runs.
        try {
            segmentPlayer?.stop()
        } catch (_: Exception) {
        }
        try {
            segmentPlayer?.release()
        } catch (_: Exception) {
        }
        segmentPlayer = null

        isTtsPlaying = false
    }

    /**
     * The generation is bumped before anything stops, so a background lookup whose result arrives
     * during or after this call is dropped. stop() leaves the generation unchanged, so such a
     * pending lookup may still start playing.
     */
    fun stopAllAudio() {
        playGeneration++
        stopWelcomeAudio()
        stopTtsIfPlaying()
    }

    fun stop() {
        stopTtsIfPlaying()
    }

    fun stopWelcomeAudio() {
        welcomeAudioPlayer.stopWelcomeAudio()
    }

    /**
     * Uses the stored English voice, or en-GB-OllieMultilingualNeural when none is stored. Text in
     * that default voice which contains Chinese is wrapped in SSML that sets the Chinese rate to
     * 1.2; for example "apple 苹果" takes that path while "apple" does not.
     */
    fun ttsEnglish(
        finalEn: String,
        onFinish: (() -> Unit)? = null
    ) {
        if (isRecognizingNow()) {
            mainHandler.post { onFinish?.invoke() }
            return
        }

        val clean = finalEn.trim()
        if (clean.isEmpty()) {
            mainHandler.post { onFinish?.invoke() }
            return
        }

        stopTtsIfPlaying()

        val vn = AppPrefs.getVoiceNameEN(ctx).ifBlank { "en-GB-OllieMultilingualNeural" }
        // The language sent with the request is derived from the voice name, not from the text.
        val langEn = voiceSelector.englishLangFromVoice(vn)

        if (vn.equals("en-GB-OllieMultilingualNeural", ignoreCase = true) &&
            textFormatter.containsChinese(clean)
        ) {
            val ssml = ssmlBuilder.buildMultilingualSsmlWithChineseRate(
                voice = vn,
                text = clean,
                chineseRate = "1.2"
            )

            wsTtsManager?.speak(
                text = ssml,
                locale = langEn,
                voice = vn,
                isSsml = true,
                callbacks = object : WsTtsManager.Callbacks {

                    override fun onTtsStart() { isTtsPlaying = true }

                    override fun onTtsFinished() {
                        isTtsPlaying = false
                        onFinish?.invoke()
                    }

                    override fun onError(message: String) {
                        isTtsPlaying = false
                        Log.e("TtsManager", "ttsEnglish mixed-rate ssml error: $message")
                        onFinish?.invoke()
                    }
                }
            )
            return
        }

        wsTtsManager?.speak(
            text = clean,
            locale = langEn,
            voice = vn,
            callbacks = object : WsTtsManager.Callbacks {

                override fun onTtsStart() { isTtsPlaying = true }

                override fun onTtsFinished() {
                    isTtsPlaying = false
                    onFinish?.invoke()
                }

                override fun onError(message: String) {
                    isTtsPlaying = false
                    Log.e("TtsManager", "ttsEnglish error: $message")
                    onFinish?.invoke()
                }
            }
        )
    }

    /**
     * The voice is resolved in three steps: stored preference, then its language, then
     * pickVoiceForLocale for that language, then the locale of the picked voice. The voice spoken
     * can therefore differ from the stored one, and the SSML check below tests the picked voice.
     */
    fun ttsExplain(
        finalEn: String,
        finalZh: String,
        onFinish: (() -> Unit)? = null
    ) {
        if (isRecognizingNow()) {
            mainHandler.post { onFinish?.invoke() }
            return
        }

        stopTtsIfPlaying()

        try {
            val text = textFormatter.buildEnglishExplainCombinedText(
                finalEn = finalEn,
                finalZh = finalZh
            )
            // An empty combined text means there is nothing to say, so only onFinish is posted.
            if (text.isEmpty()) {
                mainHandler.post { onFinish?.invoke() }
                return
            }

            val vnEn = AppPrefs.getVoiceNameEN(ctx).ifBlank { "en-GB-OllieMultilingualNeural" }
            val sourceLocale = voiceSelector.englishLangFromVoice(vnEn)
            val voice = voiceSelector.pickVoiceForLocale(sourceLocale)
            val locale = voiceSelector.englishLangFromVoice(voice)

            if (voice.equals("en-GB-OllieMultilingualNeural", ignoreCase = true) &&
                textFormatter.containsChinese(text)
            ) {
                val ssml = ssmlBuilder.buildMultilingualSsmlWithChineseRate(
                    voice = voice,
                    text = text,
                    chineseRate = "1.2"
                )

                wsTtsManager?.speak(
                    text = ssml,
                    locale = locale,
                    voice = voice,
                    isSsml = true,
                    callbacks = object : WsTtsManager.Callbacks {

                        override fun onTtsStart() { isTtsPlaying = true }

                        override fun onTtsFinished() {
                            isTtsPlaying = false
                            onFinish?.invoke()
                        }

                        override fun onError(message: String) {
                            isTtsPlaying = false
                            Log.e("TtsManager", "ttsExplain mixed-rate ssml error: $message")
                            onFinish?.invoke()
                        }
                    }
                )
                return
            }

            wsTtsManager?.speak(
                text = text,
                locale = locale,
                voice = voice,
                callbacks = object : WsTtsManager.Callbacks {

                    override fun onTtsStart() { isTtsPlaying = true }

                    override fun onTtsFinished() {
                        isTtsPlaying = false
                        onFinish?.invoke()
                    }

                    override fun onError(message: String) {
                        isTtsPlaying = false
                        Log.e("TtsManager", "ttsExplain error: $message")
                        onFinish?.invoke()
                    }
                }
            )
        } catch (e: Exception) {
            e.printStackTrace()
            mainHandler.post { onFinish?.invoke() }
        }
    }

    /**
     * No recognition check or stop happens here; both are left to the welcome player.
     */
    fun playWelcomeAudioForDict(type: DictionaryType) {
        welcomeAudioPlayer.playWelcomeAudioForDict(type)
    }

    /**
     * Connects immediately on the caller's thread, then starts 3-second keep-alive ticks. If ticks
     * are already running, their existing interval is kept.
     */
    fun preconnect() {
        try {
            wsTtsManager?.ensureConnected()
        } catch (e: Exception) {
            Log.w("TtsManager", "preconnect ensureConnected failed: ${e.message}")
        }
        startKeepAlive(intervalSec = 3L)
    }

    /**
     * A direct URL is tried first, with TTS fallback if it fails before playing. Without one, the
     * server lookup for the word's MP3 decides between MP3 and TTS.
     */
    fun speakEnglishPreferMp3ButAlwaysFallback(
    dictType: String,
    displayText: String,
    directAudioUrl: String? = null,
    onFinish: (() -> Unit)? = null
    ) {
    val clean = displayText
        .trim()
        .trim('"', '，', ',')

    if (clean.isBlank()) {
        mainHandler.post { onFinish?.invoke() }
        return
    }

    // This path plays right away without a background lookup, so it does not capture
    // playGeneration.
    if (!directAudioUrl.isNullOrBlank()) {
        Log.i(
            "DICT_AUDIO",
            "speakEnglishPreferMp3ButAlwaysFallback use directAudioUrl: dictType=$dictType, text=$clean, directAudioUrl=$directAudioUrl"
        )

        playSingleAudioUrlOrFallback(
            audioUrl = directAudioUrl,
            fallbackText = clean,
            onFinish = onFinish
        )
        return
    }

    // 没有 directAudioUrl 时，走单词 mp3 查询接口
    Log.i(
        "DICT_AUDIO",
        "speakEnglishPreferMp3ButAlwaysFallback use lookup single mp3 first: dictType=$dictType, text=$clean"
    )

    playSingleWordForEnglishDict(
        dictType = dictType,
        displayText = clean,
        onFinish = onFinish
    )
}

    /**
     * The fallback text decides whether anything plays at all. With audioUrl "x.mp3" and blank
     * text, only onFinish is called.
     */
    fun playSingleAudioUrlOrFallback(
    audioUrl: String?,
    fallbackText: String,
    onFinish: (() -> Unit)? = null
    ) {
    val clean = fallbackText.trim()
    if (clean.isBlank()) {
        mainHandler.post { onFinish?.invoke() }
        return
    }

    if (audioUrl.isNullOrBlank()) {
        Log.i("DICT_AUDIO", "playSingleAudioUrlOrFallback no audioUrl, fallback tts: text=$clean")
        ttsEnglish(clean, onFinish)
        return
    }

    val baseTrim = ServerConfig.BASE_HTTP_URL.trimEnd('/')
    val full = if (audioUrl.startsWith("http", ignoreCase = true)) {
        audioUrl
    } else {
        baseTrim + (if (audioUrl.startsWith("/")) audioUrl else "/$audioUrl")
    }

    Log.i("DICT_AUDIO", "playSingleAudioUrlOrFallback try mp3: url=$full")

    playUrlSegmentsSequentiallyWithTtsFallback(
        urls = listOf(full),
        fallbackText = clean,
        onFinish = onFinish
    )
}
      /**
       * Works like playSegmentUrlsSequentially, except that any failure before the first segment
       * is prepared switches to ttsEnglish on fallbackText. Once a segment has started, later
       * failures only skip ahead.
       */
      private fun playUrlSegmentsSequentiallyWithTtsFallback(
    urls: List<String>,
    fallbackText: String,
    onFinish: (() -> Unit)?
    ) {
    if (isRecognizingNow()) {
        mainHandler.post { onFinish?.invoke() }
        return
    }

    stopTtsIfPlaying()

    if (urls.isEmpty()) {
        Log.i("DICT_AUDIO", "playUrlSegmentsSequentiallyWithTtsFallback empty urls, fallback tts: text=$fallbackText")
        ttsEnglish(fallbackText, onFinish)
        return
    }

    val baseTrim = ServerConfig.BASE_HTTP_URL.trimEnd('/')
    val fullUrls = urls.map { seg ->
        if (seg.startsWith("http://", ignoreCase = true) ||
            seg.startsWith("https://", ignoreCase = true)
        ) {
            seg
        } else {
            baseTrim + (if (seg.startsWith("/")) seg else "/$seg")
        }
    }

    Log.i("DICT_AUDIO", "playUrlSegmentsSequentiallyWithTtsFallback normalizedUrls=$fullUrls")

    var index = 0
    // Becomes true when any segment is prepared. From then on, TTS fallback is no longer chosen.
    var firstReady = false

    // Gives the chain's onFinish to ttsEnglish, so it fires once, from the speech callbacks.
    fun fallbackNow(reason: String) {
        Log.i("DICT_AUDIO", "playUrlSegmentsSequentiallyWithTtsFallback fallback tts, reason=$reason, text=$fallbackText")

        // stop throws while the player is still preparing; release still runs.
        try {
            segmentPlayer?.stop()
        } catch (_: Exception) {
        }
        try {
            segmentPlayer?.release()
        } catch (_: Exception) {
        }
        segmentPlayer = null
        isTtsPlaying = false

        ttsEnglish(fallbackText, onFinish)
    }

    fun playNext() {
        // Reaching the end with nothing ever prepared is treated as total failure and spoken
        // instead.
        if (index >= fullUrls.size) {
            if (!firstReady) {
                fallbackNow("all mp3 failed before prepared")
                return
            }

            Log.i("DICT_AUDIO", "playUrlSegmentsSequentiallyWithTtsFallback finished all")
            mainHandler.post {
                isTtsPlaying = false
                onFinish?.invoke()
            }
            return
        }

        val url = fullUrls[index++]
        Log.i("DICT_AUDIO", "playUrlSegmentsSequentiallyWithTtsFallback playNext url=$url")

        try {
            segmentPlayer?.release()
        } catch (_: Exception) {
        }
        segmentPlayer = null

        val p = MediaPlayer()
        segmentPlayer = p

        try {
            p.setDataSource(url)

            p.setOnPreparedListener {
                firstReady = true
                Log.i("DICT_AUDIO", "MediaPlayer onPrepared(single), url=$url")
                isTtsPlaying = true
                it.start()
            }

            p.setOnCompletionListener {
                Log.i("DICT_AUDIO", "MediaPlayer onCompletion(single), url=$url")
                try {
                    it.release()
                } catch (_: Exception) {
                }
                if (segmentPlayer === it) segmentPlayer = null
                playNext()
            }

            p.setOnErrorListener { mp, what, extra ->
                Log.e("DICT_AUDIO", "MediaPlayer onError(single), url=$url, what=$what, extra=$extra")
                try {
                    mp.release()
                } catch (_: Exception) {
                }
                if (segmentPlayer === mp) segmentPlayer = null

                // With two URLs where the first fails to load, speech takes over at once and the
                // second URL is never tried.
                if (!firstReady) fallbackNow("mp3 error before prepared") else playNext()
                true
            }

            p.prepareAsync()
        } catch (e: Exception) {
            Log.e("DICT_AUDIO", "MediaPlayer exception(single), url=$url, msg=${e.message}", e)
            try {
                p.release()
            } catch (_: Exception) {
            }
            if (segmentPlayer === p) segmentPlayer = null

            // Same rule as the error listener, for failures thrown by setDataSource or
            // prepareAsync.
            if (!firstReady) fallbackNow("mp3 exception before prepared") else playNext()
        }
    }

    // Posted so the first MediaPlayer is created on the main thread and its listeners return on
    // the main looper.
    mainHandler.post { playNext() }
    }

    /**
     * Stops playback before releasing the WebSocket manager, then stops welcome audio and shuts
     * down both executors. After this, keep-alive ticks can no longer be scheduled or run.
     */
    fun close() {
        stopTtsIfPlaying()
        try {
            wsTtsManager?.release()
        } catch (_: Exception) {
        }
        stopWelcomeAudio()
        try { ttsExecutor.shutdownNow() } catch (_: Exception) {}
        try { stopKeepAlive() } catch (_: Exception) {}
        try { keepAliveScheduler.shutdownNow() } catch (_: Exception) {}
    }
}
