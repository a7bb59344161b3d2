/*
 * Builds the transient status rows of a history list as plain TextViews appended to layoutHistory:
 * an optional spacer, a searching label and a recognition prompt. An interaction opens the first
 * time any status row is needed and closes when notifyCardAdded reports a result. As a result, the
 * spacer is inserted at most once per interaction, and only after an earlier result. The querying
 * and recognizing labels are each held in a nullable field, which is the reference used to update
 * or remove them. Adding a label scrolls the ScrollView to the bottom.
 */
package com.example.howtospell.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.example.howtospell.main.DictionaryType

class HistoryUi(
    private val activity: Activity,
    private val layoutHistory: LinearLayout,
    private val scrollView: ScrollView
) {
    /**
     * Non-null while its label is attached to layoutHistory; outside code may read it, but only
     * this class replaces it.
     */
    var tvQuerying: TextView? = null
        private set
    var tvRecognizing: TextView? = null
        private set
    /**
     * Set by notifyCardAdded and publicly writable; while it is false, addBlankLineIfNeeded adds
     * nothing.
     */
    var hasAnyResult: Boolean = false
    var interactionOpen: Boolean = false
        private set

    /**
     * The final recognition text stays fully visible for 3200 ms and then fades over 200 ms, so it
     * leaves the list about 3400 ms after fadeOutRecognizingAndRemove is called.
     */
    private val RECOG_STAY_MS = 3200L
    private val RECOG_FADE_MS = 200L

    private fun scrollToBottom() {
        // Posted to the view's queue so the scroll happens after the newly added row has been laid
        // out, not before.
        scrollView.post { scrollView.fullScroll(ScrollView.FOCUS_DOWN) }
    }

    private fun sp2px(sp: Float): Int {
        val d = activity.resources.displayMetrics.scaledDensity
        // Rounds to the nearest pixel: 12sp at scaledDensity 2.0 gives 24.5, which truncates to
        // 24.
        return (sp * d + 0.5f).toInt()
    }

    /* ------------------------------
     * 交互层级：空行 + querying + final
     * ------------------------------ */
    fun addBlankLineIfNeeded() {
        if (!hasAnyResult) return
        val gap = View(activity)
        gap.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            sp2px(12f)
        )
        layoutHistory.addView(gap)
    }

    /**
     * Idempotent within one interaction, so callers can invoke it before every status row without
     * stacking spacers.
     */
    fun beginInteractionIfNeeded() {
        if (interactionOpen) return
        if (hasAnyResult) addBlankLineIfNeeded()
        interactionOpen = true
    }

    /* ------------------------------
     * “查询中…”状态条
     * ------------------------------ */
    fun ensureQueryingLabel(currentDictType: DictionaryType) {
        beginInteractionIfNeeded()
        val text = if (currentDictType == DictionaryType.ZH) "查询中……" else "Searching..."
        // Repeat calls reuse the existing label and only switch its language text, so at most one
        // searching row exists.
        if (tvQuerying == null) {
            tvQuerying = TextView(activity).apply {
                this.text = text
                textSize = 17f
                setTextColor(0xFF999999.toInt())
                includeFontPadding = false  // 去掉默认 padding
                setPadding(0, 0, 0, 0)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
            layoutHistory.addView(tvQuerying)
            scrollToBottom()
        } else {
            tvQuerying?.text = text
        }
    }

    fun clearQueryingLabel() {
        tvQuerying?.animate()?.cancel()
        tvQuerying?.let { layoutHistory.removeView(it) }
        tvQuerying = null
    }

    /* ------------------------------
     * “识别中…”状态条
     * ------------------------------ */
    fun showRecognizingPrompt(promptText: String) {
        // Drops any previous prompt first, including one still waiting to fade, so only the newest
        // prompt is shown.
        clearRecognizingLabelNow()
        beginInteractionIfNeeded()
        tvRecognizing = TextView(activity).apply {
            text = promptText
            textSize = 19f
            setTextColor(0xFF007700.toInt())   // 绿色
            includeFontPadding = false                                  // 去顶部留白
            setPadding(0, 0, 0, 0)
            alpha = 1f
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        layoutHistory.addView(tvRecognizing)
        scrollToBottom()
    }

    fun updateRecognizingPartial(displayText: String) {
        tvRecognizing?.text = displayText
        scrollToBottom()
    }

    /**
     * Does nothing when no prompt is showing; null or empty final text is shown as three dots
     * before the delayed fade.
     */
    fun fadeOutRecognizingAndRemove(finalDisplayText: String?) {
        val v = tvRecognizing ?: return
        v.animate().cancel()
        v.text = finalDisplayText?.takeIf { it.isNotEmpty() } ?: "..."
        v.alpha = 1f
        v.animate()
            .alpha(0f)
            .setStartDelay(RECOG_STAY_MS)
            .setDuration(RECOG_FADE_MS)
            .withEndAction {
                try { layoutHistory.removeView(v) } catch (_: Exception) {}
                // A newer prompt may have taken the field during the 3.4 s delay; the identity
                // check keeps that newer one referenced.
                if (tvRecognizing === v) tvRecognizing = null
            }
            .start()
    }

    /* ------------------------------
     * 交互结束/清理
     * ------------------------------ */
    fun notifyCardAdded() {
        hasAnyResult = true
        interactionOpen = false
        scrollToBottom()
    }

    fun clearRecognizingLabelNow() {
        tvRecognizing?.animate()?.cancel()
        tvRecognizing?.let { v ->
            try { layoutHistory.removeView(v) } catch (_: Exception) {}
            if (tvRecognizing === v) tvRecognizing = null
        }
    }

    /**
     * Leaves hasAnyResult untouched, so a later interaction still gets a spacer if a result was
     * shown before.
     */
    fun clearAllTransientUiNow() {
        clearRecognizingLabelNow()
        clearQueryingLabel()
        interactionOpen = false
    }
}
