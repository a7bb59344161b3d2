/*
 * Spinner adapter for dictionary names. The closed spinner shows a plain TextView with a rounded,
 * state-dependent background. The open list inflates item_dict_dropdown rows with a flag and a
 * name. The row matching the spinner's current selection is highlighted. The adapter keeps the
 * spinner itself so it can read selectedItemPosition and isEnabled each time a view is bound.
 * dictNames and flagResIds are read by the same position, so flagResIds needs at least as many
 * entries as dictNames.
 */
package com.example.howtospell

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

/**
 * Resource 0 is passed because both getView and getDropDownView build their own views instead of
 * using ArrayAdapter's layout.
 */
class DictAdapter(
    context: Context,
    private val dictNames: Array<String>,
    private val flagResIds: IntArray,
    private val spinner: Spinner
) : ArrayAdapter<String>(context, 0, dictNames) {

    /**
     * Closed-spinner fills used by statefulBg; focused reuses the pressed shade.
     */
    private val bgNormal   = Color.parseColor("#D0E7FF") // 常态浅蓝
    private val bgPressed  = Color.parseColor("#CBE3FF") // 按下略深
    private val bgDisabled = Color.parseColor("#E8F3FF") // 禁用更浅
    private val textBlue  = Color.parseColor("#186BB6") //  主文字蓝

    //下拉列表本身的字体颜色：
    private val dropText   = Color.parseColor("#222222") // 深灰

    /**
     * States are checked in order and the empty set matches anything, so it must stay last; every
     * entry is textBlue, so the colour never actually changes.
     */
    private val textColorState: ColorStateList = ColorStateList(
        arrayOf(
            intArrayOf(-android.R.attr.state_enabled),
            intArrayOf(android.R.attr.state_pressed),
            intArrayOf(android.R.attr.state_focused),
            intArrayOf()
        ),
        intArrayOf(
            textBlue, // disabled
            textBlue, // pressed
            textBlue, // focused
            textBlue  // normal
        )
    )

    private fun dp(v: Int): Int {
        val d = context.resources.displayMetrics.density
        // Rounds to the nearest pixel: at density 2.75, dp(8) is 8*2.75+0.5=22.5, truncated to 22.
        return (v * d + 0.5f).toInt()
    }

    private fun roundBg(color: Int): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(8).toFloat() // 改这里可整体更圆/更方
            setColor(color)
        }

    private fun statefulBg(): StateListDrawable =
        StateListDrawable().apply {
            // Disabled comes first so a disabled view never shows another fill; a fresh drawable
            // is built on every getView call.
            addState(intArrayOf(-android.R.attr.state_enabled), roundBg(bgDisabled))
            addState(intArrayOf(android.R.attr.state_pressed), roundBg(bgPressed))
            addState(intArrayOf(android.R.attr.state_focused), roundBg(bgPressed))
            addState(intArrayOf(), roundBg(bgNormal))
        }


    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context)
            .inflate(R.layout.item_dict_dropdown, parent, false)

        val ivFlag = view.findViewById<ImageView>(R.id.ivFlag)
        val tvDict = view.findViewById<TextView>(R.id.tvDict)

        ivFlag.setImageResource(flagResIds[position])
        tvDict.text = dictNames[position]
        tvDict.setTextColor(dropText)

        // 当前选中项给非常浅的淡黄，其余为白底
        val selected = (position == spinner.selectedItemPosition)
        // Set on every bind, not only when selected, so a recycled row never keeps an old
        // highlight.
        view.setBackgroundColor(
            if (selected) Color.parseColor("#FFFDE7") else Color.WHITE
        )

        return view
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Recycled views are reused only if they are TextViews; otherwise a new one is created in
        // code.
        val tv = (convertView as? TextView) ?: TextView(context)

        tv.text = dictNames[position]
        tv.textSize = 16f
        tv.setPadding(dp(16), dp(8), dp(16), dp(8))
        tv.isSingleLine = true

        // 用状态选择器背景
        tv.background = statefulBg()

        // 文字颜色按状态取色
        tv.setTextColor(textColorState)

        // 与 Spinner 的启用状态保持一致
        tv.isEnabled = spinner.isEnabled

        return tv
    }
}
