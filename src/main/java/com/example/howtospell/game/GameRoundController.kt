/*
 * Runs one round of a two-choice quiz, keeping all round state (idx, correct, wrong, results,
 * timers) on the activity. beginGame resets that state and calls presentCurrent, which fills the
 * question, shuffles the two options and starts a 10-second countdown. A click or a timeout
 * records a PlayResult, disables both buttons and, 600 ms later, calls advanceOrFinish. That
 * increments idx and either presents the next quiz or calls endGame, which shows the score panel
 * with review and retry actions.
 */
package com.example.howtospell.game

import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.example.howtospell.R
import com.example.howtospell.main.DictionaryType

/**
 * 🧭 GameRoundController
 * ---------------------------------------------------------------------------
 * 控制一局游戏的完整生命周期：
 *  - beginGame()：重置状态并开始第一题；
 *  - presentCurrent()：展示题干、选项、倒计时；
 *  - onOptionClicked()：处理答题结果并推进；
 *  - handleTimeout()：超时处理；
 *  - endGame()：结算页展示（带“复习/再来一局”按钮）；
 *
 * UI/资源通过 activity 访问，流程通过 handler 异步推进。
 */
class GameRoundController(private val activity: GameActivity) {

    // ===== 开始一局 =====
    fun beginGame() {
        // These resets must come before presentCurrent, because currentQuizOrNull reads idx and
        // endGame reads correct.
        activity.idx = 0
        activity.correct = 0
        activity.wrong = 0
        activity.results.clear()
        activity.inGame = true

        // The round duration shown at the end is measured from this point, so it includes the
        // feedback delays between questions.
        activity.groupStartMs = System.currentTimeMillis()

        // 隐藏大厅 → 显示游戏视图
        activity.mainPanels.visibility = View.GONE
        activity.attachGameView()

        presentCurrent()
    }

    // ===== 当前题 =====
    fun currentQuizOrNull(): Quiz? {
        // An idx out of range, including any idx when quizzes is empty, yields null, and
        // presentCurrent then goes straight to endGame.
        if (activity.idx !in activity.quizzes.indices) return null
        return activity.quizzes[activity.idx]
    }

    fun presentCurrent() {
        val q = currentQuizOrNull()
        if (q == null) {
            endGame()
            return
        }

        // idx is zero-based, so the display adds one: idx 2 of 5 quizzes shows "3/5".
        activity.tvProgress.text = "${activity.idx + 1}/${activity.quizzes.size}"
        activity.tvInstruction.text = if (activity.currentDictType == DictionaryType.ZH) {
            "请选择正确的拼音"
        } else {
            "请选择正确的中文翻译"
        }
        activity.tvQuestion.text = q.en

        // 清空上一题的结果图标
        activity.ivResult.visibility = View.GONE
        activity.gameView?.findViewById<ImageView>(R.id.ivResult1)?.visibility = View.GONE
        activity.gameView?.findViewById<ImageView>(R.id.ivResult2)?.visibility = View.GONE

        // 选项顺序随机化
        val options = listOf(q.correctZh, q.wrongZh).shuffled()
        activity.btnOpt1.text = options[0]
        activity.btnOpt2.text = options[1]

        activity.btnOpt1.isEnabled = true
        activity.btnOpt2.isEnabled = true
        activity.setBtnBlueDefault()

        // Only non-ZH dictionaries speak the question aloud.
        if (activity.currentDictType != DictionaryType.ZH) {
            activity.ttsSpeakGame(q.en)
        }

        startTimer(10_000L)

        // Listeners are replaced for every question, so each button has one handler, which reads
        // the button's current text at click time.
        activity.btnOpt1.setOnClickListener { onOptionClicked(activity.btnOpt1.text.toString()) }
        activity.btnOpt2.setOnClickListener { onOptionClicked(activity.btnOpt2.text.toString()) }
    }

    // ===== 计时器 =====
    fun startTimer(totalMs: Long) {
        // Cancelling first stops a previous timer's onFinish from calling handleTimeout during the
        // new question.
        activity.cancelTimer()
        activity.questionStartMs = System.currentTimeMillis()
        activity.tvCountdown.text = "${totalMs / 1000}s"

        val timer = object : CountDownTimer(totalMs, 200L) {
            override fun onTick(ms: Long) {
                // This rounds the remaining milliseconds up to whole seconds: 9001 ms shows "10s"
                // and 9000 ms shows "9s".
                val sec = ((ms + 999) / 1000)
                activity.tvCountdown.text = "${sec}s"
            }

            override fun onFinish() {
                activity.tvCountdown.text = "0s"
                handleTimeout()
            }
        }.start()

        activity.currentTimer = timer
    }

    fun onOptionClicked(chosen: String) {
        // A click with no current quiz, such as after the last question, is ignored.
        val q = currentQuizOrNull() ?: return
        activity.cancelTimer()

        val costMs = System.currentTimeMillis() - activity.questionStartMs
        val isCorrect = chosen == q.correctZh
        if (isCorrect) {
            // On a correct answer, the normalized question text is also added to correctSet.
            activity.correct++
            activity.correctSet().add(activity.gameUiHelper.normalizeForeign(activity.currentDictType, q.en))
        } else {
            activity.wrong++
        }

        // Whatever was chosen, the button holding the correct answer turns green and the other
        // turns red.
        val opt1IsCorrect = activity.btnOpt1.text.toString() == q.correctZh
        val opt2IsCorrect = activity.btnOpt2.text.toString() == q.correctZh
        activity.btnOpt1.background = activity.gameUiHelper.roundedBg(if (opt1IsCorrect) activity.colorGreen else activity.colorRed)
        activity.btnOpt2.background = activity.gameUiHelper.roundedBg(if (opt2IsCorrect) activity.colorGreen else activity.colorRed)

        val iv1 = activity.gameView?.findViewById<ImageView>(R.id.ivResult1)
        val iv2 = activity.gameView?.findViewById<ImageView>(R.id.ivResult2)

        // The result icon appears beside the button whose text matches the chosen answer, and the
        // other icon is hidden.
        if (chosen == activity.btnOpt1.text.toString()) {
            iv1?.setImageResource(if (isCorrect) R.drawable.ic_correct else R.drawable.ic_wrong)
            iv1?.visibility = View.VISIBLE
            iv2?.visibility = View.GONE
        } else {
            iv2?.setImageResource(if (isCorrect) R.drawable.ic_correct else R.drawable.ic_wrong)
            iv2?.visibility = View.VISIBLE
            iv1?.visibility = View.GONE
        }

        activity.results.add(
            PlayResult(q.en, q.correctZh, q.wrongZh, chosen, isCorrect, costMs, q.fullZh, q.groupWords)
        )

        // Disabling the buttons and waiting 600 ms lets the player see the feedback and blocks a
        // second answer for the same question.
        disableOptions()
        activity.handler.postDelayed({ advanceOrFinish() }, 600L)
    }

    fun handleTimeout() {
        val q = currentQuizOrNull() ?: return
        // A timeout counts as wrong, and its result records a null choice and a fixed cost of
        // 10,000 ms.
        activity.wrong++
        activity.results.add(PlayResult(q.en, q.correctZh, q.wrongZh, null, false, 10_000L, q.fullZh, q.groupWords))
        disableOptions()
        activity.handler.postDelayed({ advanceOrFinish() }, 600L)
    }

    fun disableOptions() {
        activity.btnOpt1.isEnabled = false
        activity.btnOpt2.isEnabled = false
    }

    fun advanceOrFinish() {
        // idx is incremented before the bounds check, so after the last quiz it equals
        // quizzes.size and the round ends.
        activity.idx++
        if (activity.idx < activity.quizzes.size) presentCurrent() else endGame()
    }

    // ===== 结算页 =====
    fun endGame() {
        activity.cancelTimer()
        activity.groupEndMs = System.currentTimeMillis()
        val durationMs = activity.groupEndMs - activity.groupStartMs
        // The score is a percentage truncated toward zero: 7 correct out of 9 quizzes gives 77.
        val score = if (activity.quizzes.isNotEmpty()) (activity.correct.toDouble() / activity.quizzes.size * 100).toInt() else 0
        val seconds = durationMs / 1000

        // In DRILL mode, the last word of the quiz list is saved under the level name if one is
        // set, whether or not it was answered.
        if (activity.lastGameMode == GameMode.DRILL && activity.quizzes.isNotEmpty()) {
            val lastWord = activity.quizzes.last().en
            activity.drillLevelName?.let { levelName ->
                activity.gameLoaderController.saveLastDrillWord(levelName, lastWord)
            }
        }

        // 隐藏题面容器
        activity.tvProgress.visibility = View.GONE
        activity.tvQuestion.visibility = View.GONE
        activity.tvInstruction.visibility = View.GONE
        activity.tvCountdown.visibility = View.GONE
        activity.btnOpt1.visibility = View.GONE
        activity.btnOpt2.visibility = View.GONE
        activity.ivResult.visibility = View.GONE
        activity.gameView?.findViewById<ImageView>(R.id.ivResult1)?.visibility = View.GONE
        activity.gameView?.findViewById<ImageView>(R.id.ivResult2)?.visibility = View.GONE
        activity.btnReplaySpeak.visibility = View.GONE

        // 结算页控件从 gameView 内部查找
        activity.gameView?.let { gv ->
            val endPanelLocal = gv.findViewById<View>(R.id.endPanel)
            val tvEndScore = gv.findViewById<TextView>(R.id.tvEndScore)
            val tvEndTime = gv.findViewById<TextView>(R.id.tvEndTime)
            val btnReviewRoundLocal = gv.findViewById<Button>(R.id.btnReviewRound)
            val btnRetryLocal = gv.findViewById<Button>(R.id.btnRetry)

            tvEndScore?.text = "本场得分：$score"
            tvEndTime?.text = "本场用时：${seconds}秒"
            endPanelLocal?.visibility = View.VISIBLE
            endPanelLocal?.bringToFront()

            // Review shows all results and receives the round's total duration.
            btnReviewRoundLocal?.setOnClickListener { activity.enterReview(ReviewFilter.ALL, durationMs) }

            btnRetryLocal?.setOnClickListener {
                endPanelLocal?.visibility = View.GONE
                activity.detachReviewView()
                activity.detachGameView()
                activity.mainPanels.visibility = View.VISIBLE

                // Retry first shows the lobby, then hides it again after 60 ms and starts the next
                // round.
                activity.handler.postDelayed({
                    // 短暂延迟后隐藏大厅并开始下一局
                    activity.mainPanels.visibility = View.GONE
                    activity.startNextRound()
                }, 60)
            }
        }
    }
}
