/*
 * Adjusts the VIP screen's widgets at runtime, based on the current dictionary type and playback
 * state. In Chinese mode it hides the translation engine row. It also wraps the record-save button
 * in a new horizontal row beside an extra button. It gives buttons their drawables and clears
 * tints, and it grays the replay button while replay runs. The caller must keep the button
 * returned by the injection method and pass it back on later calls and to the background method.
 * Calling the background method after the replay update wipes the gray tint, so the replay state
 * has to be reapplied afterwards.
 */
package com.example.howtospell.vip

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.example.howtospell.R

/**
 * 动态 UI 设置器
 *
 * 负责所有涉及动态生成/修改 XML 未预设 UI 元素的工作，主要包括：
 * - “制作复刻音色”按钮的动态注入。
 */
class VipUiCustomizer(private val context: Context) {

    /** 中文词典模式下隐藏翻译引擎选项 */
    fun updateTransEngineVisibility(layoutTransEngine: View, currentDictType: VipDictionaryType) {
        layoutTransEngine.visibility = if (currentDictType == VipDictionaryType.ZH) View.GONE else View.VISIBLE
    }

    /**
     * 如果处于中文词典模式，按布局动态插入“制作复刻音色”按钮。
     * 该方法把保存按钮包进横向 LinearLayout，使其与新按钮处于同一行。
     */
    fun injectMakeEmbedButtonIfZH(
        currentDictType: VipDictionaryType,
        btnRecordSave: Button,
        existingBtnMakeEmbed: Button?
    ): Button? {
        // Returning the existing button unchanged makes repeat calls harmless: only the first
        // Chinese-mode call with a null button builds the row. In other modes with no button it
        // returns null.
        if (currentDictType != VipDictionaryType.ZH || existingBtnMakeEmbed != null) {
            return existingBtnMakeEmbed
        }

        // The cast throws if the save button has no parent or its parent is not a ViewGroup.
        val parent = btnRecordSave.parent as ViewGroup
        // The index is read before removal so that the new row takes the save button's old slot in
        // the parent.
        val index = parent.indexOfChild(btnRecordSave)

        // 拆出原按钮，放入 LinearLayout 容器
        parent.removeView(btnRecordSave)
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        parent.addView(row, index)

        // 按屏幕密度换算尺寸
        val dp6 = (6 * context.resources.displayMetrics.density).toInt()
        val dp12 = (12 * context.resources.displayMetrics.density).toInt()
        val btnH = (44 * context.resources.displayMetrics.density).toInt()
        val pad = (16 * context.resources.displayMetrics.density).toInt()
        // Zero width with weight 1 makes the two buttons split the row evenly. The dp12/6 inner
        // margin is 4px at density 2.0, so the gap between the buttons is 8px.
        btnRecordSave.layoutParams = LinearLayout.LayoutParams(0, btnH, 1f).apply {
            setMargins(0, dp6, dp12 / 6, 0)
        }
        btnRecordSave.setPadding(pad, dp6, pad, dp6)
        // The save button is restyled to match the new button, since it now sits beside it.
        btnRecordSave.setBackgroundResource(R.drawable.btn_kid_primary)
        btnRecordSave.setTextSize(15f)
        btnRecordSave.setTextColor(ContextCompat.getColor(btnRecordSave.context, R.color.white))
        btnRecordSave.setAllCaps(false)
        btnRecordSave.includeFontPadding = false

        row.addView(btnRecordSave)

        val newMakeEmbed = Button(context).apply {
            text = "制作复刻音色"
            layoutParams = LinearLayout.LayoutParams(0, btnH, 1f).apply {
                setMargins(dp12 / 6, dp6, 0, 0)
            }
            setPadding(pad, dp6, pad, dp6)
            setBackgroundResource(R.drawable.btn_kid_primary)
            setTextSize(15f)
            setTextColor(ContextCompat.getColor(context, R.color.white))
            isAllCaps = false
            includeFontPadding = false
            // The enabled state is copied only once, at injection; later changes to the save
            // button are not mirrored.
            isEnabled = btnRecordSave.isEnabled
            // Clearing the tint lets the drawable show with its own colors.
            ViewCompat.setBackgroundTintList(this, null)
        }
        row.addView(newMakeEmbed)

        return newMakeEmbed
    }
    // 统一设置按钮背景，并清除 backgroundTintList
    fun applyButtonBackgroundsAndClearTint(
        btnVoicePreview: Button,
        btnBuiltinPlay: Button,
        btnBuiltinUse: Button,
        btnWelcomeTtsPreview: Button,
        btnWelcomeTtsSave: Button,
        btnRecordPlay: Button,
        btnRecordSave: Button,
        btnRecordHold: Button,
        btnFeedback: Button,
        btnMakeEmbed: Button?
    ) {
        val bgPrimary = R.drawable.btn_kid_primary
        btnVoicePreview.setBackgroundResource(bgPrimary)
        btnBuiltinPlay.setBackgroundResource(bgPrimary)
        btnBuiltinUse.setBackgroundResource(bgPrimary)
        btnWelcomeTtsPreview.setBackgroundResource(bgPrimary)
        btnWelcomeTtsSave.setBackgroundResource(bgPrimary)
        btnRecordPlay.setBackgroundResource(bgPrimary)
        btnRecordSave.setBackgroundResource(bgPrimary)
        btnRecordHold.setBackgroundResource(R.drawable.bg_speak_kid_selector)
        btnFeedback.setBackgroundResource(R.drawable.bg_speak_kid_selector)
        btnMakeEmbed?.setBackgroundResource(bgPrimary)

        // The list adds the optional button only when it is non-null, so the tint loop never sees
        // null.
        val allButtons = mutableListOf(
            btnVoicePreview, btnBuiltinPlay, btnBuiltinUse,
            btnWelcomeTtsPreview, btnWelcomeTtsSave,
            btnRecordPlay, btnRecordSave, btnRecordHold, btnFeedback
        ).apply { btnMakeEmbed?.let { add(it) } }
        allButtons.forEach { btn ->
            ViewCompat.setBackgroundTintList(btn, null)
        }
    }

    /**
     * 更新回放按钮的 UI 状态。
     */
    fun updateReplayButtonUi(
        btnRecordPlay: Button,
        isReplayPlaying: Boolean
    ) {
        // A gray tint marks active playback, and null restores the plain drawable.
        if (isReplayPlaying) {
            ViewCompat.setBackgroundTintList(btnRecordPlay, ColorStateList.valueOf(Color.GRAY))
        } else {
            ViewCompat.setBackgroundTintList(btnRecordPlay, null)
        }
    }
}
