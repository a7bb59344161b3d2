/*
 * Records a voice clip to an .m4a file and plays back that clip, raw resources or an externally
 * supplied MediaPlayer, keeping the record status text and three buttons in step. The player field
 * holds at most one tracked MediaPlayer, and each tracked play path first calls stopPlayerIfAny,
 * which stops, releases and clears it and lowers the replay flag. Recording starts directly or
 * after a delay posted on the UI handler, ends with stopRecord, and releaseAll frees everything.
 * Media errors are caught and surfaced through showTip instead of being thrown.
 */
package com.example.howtospell.vip

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Handler
import android.widget.Button
import android.widget.TextView
import com.example.howtospell.R
import java.io.File

class VipAudioCoordinator(
    private val context: Context,
    private val uiHandler: Handler,
    private val tvRecordStatus: TextView,
    private val btnRecordPlay: Button,
    private val btnRecordSave: Button,
    private val btnMakeEmbedProvider: () -> Button?,
    private val showTip: (String, Boolean) -> Unit,
    private val onBeforeStartRecord: (() -> Unit)? = null,
    private val onReplayStateChanged: ((Boolean) -> Unit)? = null
) {
    /**
     * Set from startRecord until stopRecord, releaseAll or a failed start clears it.
     */
    private var recorder: MediaRecorder? = null
    /**
     * Absolute path of the latest recording; replaced on every startRecord attempt or through
     * setRecordedPath.
     */
    private var recordedPath: String? = null
    private var player: MediaPlayer? = null
    /**
     * True only during playback started by playRecorded; each change is reported through
     * onReplayStateChanged.
     */
    private var replayPlaying: Boolean = false
    /**
     * Kept so a later schedule or cancel can remove the pending start from the handler.
     */
    var startRecordRunnable: Runnable? = null

    /**
     * Enables the buttons even before any recording exists; playRecorded then answers a tap with a
     * tip instead of playing.
     */
    fun enableTipClickWhenNoRecord() {
        btnRecordPlay.isEnabled = true
        btnRecordSave.isEnabled = true
        btnMakeEmbedProvider()?.isEnabled = true
    }

    /**
     * Removes any earlier pending start first, so repeated calls start one recording, 330 ms after
     * the last call by default.
     */
    fun scheduleStartRecord(delayMs: Long = 330) {
        startRecordRunnable?.let { uiHandler.removeCallbacks(it) }
        val runnable = Runnable { startRecord() }
        startRecordRunnable = runnable
        uiHandler.postDelayed(runnable, delayMs)
    }

    fun cancelScheduledStartRecord() {
        startRecordRunnable?.let { uiHandler.removeCallbacks(it) }
        startRecordRunnable = null
    }

    fun getRecorder(): MediaRecorder? = recorder

    fun getPlayer(): MediaPlayer? = player

    fun isReplayPlaying(): Boolean = replayPlaying

    fun getRecordedPath(): String? = recordedPath

    fun setRecordedPath(path: String?) {
        recordedPath = path
    }

    /**
     * False for a null or blank path, and also when the file is missing, e.g. after a failed
     * start.
     */
    fun hasRecordedFile(): Boolean {
        val path = recordedPath
        return !path.isNullOrBlank() && File(path).exists()
    }

    /**
     * Uses its own player, not the tracked one, releasing itself on completion; a null from create
     * throws and is ignored.
     */
    fun playDing() {
        try {
            val p = MediaPlayer.create(context, R.raw.ding)
            p.setOnCompletionListener { mp -> mp.release() }
            p.start()
        } catch (_: Exception) {
        }
    }

    /**
     * Runs the pre-record hook and stops playback, then records into a new timestamped file under
     * the external welcome folder, or the internal files dir when that is null; buttons stay
     * disabled until stopRecord.
     */
    fun startRecord() {
        try {
            onBeforeStartRecord?.invoke()
            stopPlayerIfAny()

            val dir = context.getExternalFilesDir("welcome") ?: context.filesDir
            if (!dir.exists()) dir.mkdirs()

            // Set before the recorder starts, so a failed start leaves a path whose file may not
            // exist.
            recordedPath = File(dir, "welcome_user_${System.currentTimeMillis()}.m4a").absolutePath

            // MediaRecorder requires source, format, encoder and output file to be set before
            // prepare, then start.
            // Kept in the field before prepare, so a failed prepare or start releases this recorder.
            recorder = MediaRecorder()
            recorder?.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioEncodingBitRate(128000)
                setAudioSamplingRate(44100)
                setOutputFile(recordedPath)
                prepare()
                start()
            }

            tvRecordStatus.text = "录音中..."
            btnRecordPlay.isEnabled = false
            btnRecordSave.isEnabled = false
            btnMakeEmbedProvider()?.isEnabled = false
        } catch (_: Exception) {
            // Releases the half-configured recorder and nulls the field so stopRecord and
            // releaseAll find nothing to stop.
            try {
                recorder?.release()
            } catch (_: Exception) {
            }
            recorder = null
            tvRecordStatus.text = "录音启动失败"
            showTip("录音启动失败", false)
        }
    }

    /**
     * A stop failure, e.g. too soon after start or with nothing recording, is ignored; the
     * recorder is still released and the UI always shows done with buttons enabled.
     */
    fun stopRecord() {
        try {
            recorder?.stop()
        } catch (_: Exception) {
        }

        try {
            recorder?.release()
        } catch (_: Exception) {
        }
        recorder = null

        tvRecordStatus.text = "录音完成"
        btnRecordPlay.isEnabled = true
        btnRecordSave.isEnabled = true
        btnMakeEmbedProvider()?.isEnabled = true
    }

    /**
     * Shows a tip for a missing file and ignores calls while a replay is playing; beforePlay runs
     * before the current player is stopped.
     */
    fun playRecorded(path: String?, beforePlay: (() -> Unit)? = null) {
        if (path.isNullOrBlank() || !File(path).exists()) {
            showTip("请先录音，再点击回放", false)
            return
        }

        if (replayPlaying) return

        beforePlay?.invoke()
        stopPlayerIfAny()

        val p = MediaPlayer()
        try {
            p.apply {
                setDataSource(path)
                prepare()
            }
            // Raised after prepare; if start throws, the catch lowers it and reports false again.
            replayPlaying = true
            onReplayStateChanged?.invoke(true)
            // Listeners null the field only if it still holds this instance, so a newer player is
            // kept.
            p.setOnCompletionListener { mp ->
                replayPlaying = false
                onReplayStateChanged?.invoke(false)
                try {
                    mp.release()
                } catch (_: Exception) {
                }
                if (player == mp) player = null
            }
            // Returning true marks the error handled, so no completion callback follows.
            p.setOnErrorListener { mp, _, _ ->
                replayPlaying = false
                onReplayStateChanged?.invoke(false)
                try {
                    mp.release()
                } catch (_: Exception) {
                }
                if (player == mp) player = null
                showTip("播放失败", false)
                true
            }
            p.start()
            // Assigned only after a successful start, so a failed player is released by the catch,
            // never stored.
            player = p
        } catch (_: Exception) {
            try {
                p.release()
            } catch (_: Exception) {
            }
            replayPlaying = false
            onReplayStateChanged?.invoke(false)
            showTip("播放失败", false)
        }
    }

    /**
     * If create returns null, player stays null and nothing plays, with no tip.
     */
    fun playRawRes(resId: Int) {
        try {
            stopPlayerIfAny()
            player = MediaPlayer.create(context, resId)
            player?.setOnCompletionListener { mp ->
                try {
                    mp.release()
                } catch (_: Exception) {
                }
                if (player == mp) player = null
            }
            player?.start()
        } catch (_: Exception) {
            showTip("播放失败", false)
        }
    }

    /**
     * Lets stopPlayerIfAny and releaseAll stop this player; overwrites the field without stopping
     * the previous one.
     */
    fun attachExternalPlayer(mp: MediaPlayer?) {
        player = mp
    }

    /**
     * Clears the field only for the same instance, leaving any player that replaced it.
     */
    fun clearExternalPlayerIfSame(mp: MediaPlayer?) {
        if (player == mp) {
            player = null
        }
    }

    /**
     * Stop and release are tried separately so a stop failure still releases; the replay callback
     * fires only if a replay was marked playing.
     */
    fun stopPlayerIfAny() {
        try {
            player?.stop()
        } catch (_: Exception) {
        }
        try {
            player?.release()
        } catch (_: Exception) {
        }
        player = null
        if (replayPlaying) {
            replayPlaying = false
            onReplayStateChanged?.invoke(false)
        }
    }

    /**
     * Resets and releases the recorder without touching the UI, then stops playback and drops any
     * pending start.
     */
    fun releaseAll() {
        try {
            recorder?.reset()
        } catch (_: Exception) {
        }
        try {
            recorder?.release()
        } catch (_: Exception) {
        }
        recorder = null
        stopPlayerIfAny()
        cancelScheduledStartRecord()
    }
}
