/*
 * Downloads a speaker's voice sample on a background thread into a temporary MP3 in the app cache
 * directory, then prepares and plays it with MediaPlayer. Progress and failures reach the caller
 * only through the optional Listener, because play returns before any of this work finishes. The
 * temp file is removed when playback completes, when playback or preparation fails, and when the
 * download or player setup throws.
 */
package com.example.howtospell.speech

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.example.howtospell.ServerConfig
import com.example.howtospell.prefs.AuthPrefs
import java.io.File
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request

object PersonalVoiceSamplePlayer {
  /**
   * Every callback has an empty default, so callers override only the ones they need.
   */
  interface Listener {
    fun onDownloadStart() {}
    fun onDownloaded(localFile: File) {}
    fun onPrepared(mp: MediaPlayer) {}
    fun onCompletion() {}
    fun onError(message: String) {}
  }

  /**
   * Returns null on every path; the running MediaPlayer is handed out only through onPrepared.
   * With a blank id, onError fires synchronously on the caller's thread and nothing is downloaded.
   */
  fun play(
    context: Context,
    speakerProfileId: String,
    httpClient: OkHttpClient = OkHttpClient(),
    listener: Listener? = null
  ): MediaPlayer? {
    if (speakerProfileId.isBlank()) {
      listener?.onError("speakerProfileId 为空")
      return null
    }

    // Using the application context keeps the worker thread from holding a shorter-lived context
    // such as an Activity.
    val appContext = context.applicationContext
    // BASE_HTTP_URL must end with a slash, since the path is appended without one.
    val url = ServerConfig.BASE_HTTP_URL + "api/personal-voice/sample?speakerProfileId=" + speakerProfileId
    Log.i("PV_DEBUG", "PersonalVoiceSamplePlayer.play start, hasSpeakerProfileId=${speakerProfileId.isNotBlank()}")

    // Runs on the caller's thread, before the worker thread starts.
    listener?.onDownloadStart()

    val mainHandler = Handler(Looper.getMainLooper())
    thread {
      // Deleted again when the download or the player setup fails.
      var tmpFile: File? = null
      try {
        val token = AuthPrefs.getToken(appContext)
        val builder = Request.Builder().url(url).get()
        // With a blank token the request is sent without an Authorization header.
        if (token.isNotBlank()) {
          builder.header("Authorization", "Bearer $token")
        }
        val req = builder.build()

        // Created before the request so that tmpFile is already set when a failed download reaches
        // the catch block.
        val tmp = File.createTempFile("pv_sample_${speakerProfileId}_", ".mp3", appContext.cacheDir)
        tmpFile = tmp
        // use closes the response even when the checks below throw; a non-success code or missing
        // body becomes an exception for the outer catch.
        httpClient.newCall(req).execute().use { resp ->
          if (!resp.isSuccessful) {
            throw RuntimeException("下载试听音频失败，code=" + resp.code)
          }
          val body = resp.body ?: throw RuntimeException("试听音频响应体为空")
          tmp.outputStream().use { out ->
            body.byteStream().use { input ->
              input.copyTo(out)
            }
          }
        }

        Log.i("PV_DEBUG", "PersonalVoiceSamplePlayer.downloaded, size=${tmp.length()}")

        // Built on the worker thread, but preparation is started on the main thread by the posted
        // block.
        val mp = MediaPlayer()
        mp.setDataSource(tmp.absolutePath)
        mp.setOnPreparedListener {
          Log.i("PV_DEBUG", "PersonalVoiceSamplePlayer.onPrepared")
          listener?.onPrepared(it)
          it.start()
        }
        mp.setOnCompletionListener {
          Log.i("PV_DEBUG", "PersonalVoiceSamplePlayer.onCompletion")
          // Releasing the player and deleting the file here means each play call downloads the
          // sample again.
          try { it.release() } catch (_: Exception) {}
          try { tmp.delete() } catch (_: Exception) {}
          listener?.onCompletion()
        }
        mp.setOnErrorListener { player, what, extra ->
          Log.e("PV_DEBUG", "PersonalVoiceSamplePlayer.onError, what=$what, extra=$extra")
          try { player.release() } catch (_: Exception) {}
          try { tmp.delete() } catch (_: Exception) {}
          listener?.onError("播放失败：" + what + "/" + extra)
          // Returning true marks the error as handled, so the completion listener is not also
          // called.
          true
        }

        // Playback is prepared on the main thread, whatever the caller's context
        mainHandler.post {
          // Reached only after a full download, on the main thread, before preparation begins.
          listener?.onDownloaded(tmp)
          try {
            mp.prepareAsync()
          } catch (e: Exception) {
            Log.e("PV_DEBUG", "PersonalVoiceSamplePlayer.prepareAsync exception, msg=" + e.localizedMessage, e)
            try { mp.release() } catch (_: Exception) {}
            try { tmp.delete() } catch (_: Exception) {}
            listener?.onError("播放失败：" + (e.localizedMessage ?: "prepareAsync 异常"))
          }
        }

      } catch (e: Exception) {
        // Any failure from the token lookup through player setup lands here; the error callback is
        // posted so it runs on the main thread.
        Log.e("PV_DEBUG", "PersonalVoiceSamplePlayer.download error, msg=" + e.localizedMessage, e)
        try { tmpFile?.delete() } catch (_: Exception) {}
        mainHandler.post {
          listener?.onError(e.localizedMessage ?: "下载试听音频失败")
        }
      }
    }

    return null
  }
}
