/*
 * Provides three stateless UI helpers: a bottom Snackbar whose default look is stripped and
 * replaced by an inflated pill view, a PopupWindow tip centred above an anchor view, and a builder
 * that turns a Chinese definition into a styled SpannableStringBuilder. The two popups convert dp
 * to pixels through the shared dp helper and hide themselves after a caller-chosen duration. The
 * span builder makes several passes over the same text. It first applies a blue base colour, then
 * black spans for the prefix, part-of-speech labels and bracketed runs. Optionally, it adds a
 * clickable span to each word run, which calls the callback or opens the word through
 * DictWebNavigator.
 */
package com.example.howtospell.ui

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import com.example.howtospell.DictWebNavigator
import com.google.android.material.R
import com.google.android.material.snackbar.Snackbar

/**
 * Truncates instead of rounding: 125 dp at density 2.75 gives 343.75, so 343 px.
 */
private fun dp(value: Int, ctx: android.content.Context): Int {
    val d = ctx.resources.displayMetrics.density
    return (value * d).toInt()
}

/**
 * 底部【透明 Snackbar】+ 自定义胶囊 pill
 */
fun showSnack(
    parent: View,
    msg: String,
    extraBottomMarginDp: Int = 125, // 贴底基准 125dp
    iconRes: Int? = null,// 可空：是否要图标
    durationMs: Int = 800,
    maxTextWidthDp: Int = 280,
    horizontalMarginDp: Int = 24,
    success: Boolean? = null   // 可空：决定胶囊 bg_tip_success / bg_tip_error
) {
    // The message is empty because the built-in text view is hidden below; the pill carries the
    // text instead.
    val snack = Snackbar.make(parent, "", Snackbar.LENGTH_SHORT).apply { setDuration(durationMs) }
    val sv = snack.view as com.google.android.material.snackbar.Snackbar.SnackbarLayout
    // Padding, shadow and background are cleared so only the pill shows, which gives the
    // transparent container.
    sv.setPadding(0, 0, 0, 0); sv.elevation = 0f; sv.background = null
    (sv.findViewById<TextView>(R.id.snackbar_text)?.parent as? View)?.visibility = View.GONE

    val inflater = LayoutInflater.from(sv.context)
    // Inflated against the Snackbar layout for its layout params, but not attached; it is added
    // explicitly after being filled in.
    val pill = inflater.inflate(com.example.howtospell.R.layout.view_snack_pill, sv, false)
    val tv = pill.findViewById<TextView>(com.example.howtospell.R.id.snackText)
    val iv = pill.findViewById<ImageView>(com.example.howtospell.R.id.snackIcon)

    tv.text = msg
    tv.maxLines = 2
    tv.ellipsize = android.text.TextUtils.TruncateAt.END
    // Long messages wrap to at most two lines no wider than maxTextWidthDp and end with an
    // ellipsis.
    tv.maxWidth = dp(maxTextWidthDp, sv.context)

    if (iconRes != null) {
        iv.setImageResource(iconRes)
        iv.visibility = View.VISIBLE
    } else {
        iv.visibility = View.GONE
    }

    // 可选：覆写胶囊背景（bg_tip_success / bg_tip_error）
    if (success != null) {
        // Null keeps the pill's inflated background; true and false pick the success or error
        // drawable.
        val bgRes = if (success) com.example.howtospell.R.drawable.bg_tip_success else com.example.howtospell.R.drawable.bg_tip_error
        pill.background = androidx.core.content.ContextCompat.getDrawable(sv.context, bgRes)
    }

    sv.addView(pill)

    // —— Snackbar 容器布局：居中 + 贴底基准 + 左右 margin —— //
    val insets  = androidx.core.view.ViewCompat.getRootWindowInsets(parent)
    // The system bar inset is added so the pill keeps its distance above a navigation bar; it is 0
    // when insets are not yet available.
    val sysBottom = insets?.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars())?.bottom ?: 0

    val lp = sv.layoutParams
    // The same placement is written for each params type. Plain MarginLayoutParams get no gravity,
    // and any other type keeps the Snackbar's default layout.
    when (lp) {
        is androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams -> {
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT
            lp.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            lp.bottomMargin = sysBottom + dp(extraBottomMarginDp, sv.context)
            lp.leftMargin = dp(horizontalMarginDp, sv.context)
            lp.rightMargin = dp(horizontalMarginDp, sv.context)
            sv.layoutParams = lp
        }
        is android.widget.FrameLayout.LayoutParams -> {
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT
            lp.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            lp.bottomMargin = sysBottom + dp(extraBottomMarginDp, sv.context)
            lp.leftMargin = dp(horizontalMarginDp, sv.context)
            lp.rightMargin = dp(horizontalMarginDp, sv.context)
            sv.layoutParams = lp
        }
        is android.view.ViewGroup.MarginLayoutParams -> {
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT
            lp.bottomMargin = sysBottom + dp(extraBottomMarginDp, sv.context)
            lp.leftMargin = dp(horizontalMarginDp, sv.context)
            lp.rightMargin = dp(horizontalMarginDp, sv.context)
            sv.layoutParams = lp
        }
    }

    snack.show()
}
/**
 * 自定义顶部提示 Tip（锚点正上方浮层）
 */
fun showTip(anchor: View, msg: String, durationMs: Int = 1000, gapDp: Int = 4) {
    val ctx = anchor.context
    val inflater = LayoutInflater.from(ctx)
    val view = inflater.inflate(com.example.howtospell.R.layout.popup_tip, null)
    val tv = view.findViewById<TextView>(com.example.howtospell.R.id.tvTip)
    tv.text = msg

    val popup = PopupWindow(
        view,
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
        false
    ).apply { isOutsideTouchable = true }

    // Measured by hand because the view is not attached yet, and the offsets need its size before
    // it is shown.
    view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
    val popupW = view.measuredWidth
    val popupH = view.measuredHeight

    // Centres horizontally: an anchor 200 px wide and a popup 120 px wide give xOff 40.
    val xOff = (anchor.width - popupW) / 2
    // showAsDropDown places the popup below the anchor, so this negated offset lifts it above. An
    // anchor of 100 px, a popup of 60 px and a 4 dp gap at density 2 give yOff 168, leaving the
    // popup's bottom 8 px above the anchor's top.
    val yOff = anchor.height + popupH + dp(gapDp, ctx)

    popup.showAsDropDown(anchor, xOff, -yOff)
    // The popup may already be dismissed by the time this runs, hence the isShowing check.
    anchor.postDelayed({ if (popup.isShowing) popup.dismiss() }, durationMs.toLong())
}


/**
 * 构建“释义”中文样式：整体蓝色；前缀、词性、括号及其内容标黑。
 * @param addPrefix 是否自动加“释义：”
 * @param makeClickable 是否为“词元（汉字/拉丁/数字串）”设置点击（默认 open by provider）
 * @param linkColor 点击链接颜色（为空则不改色）
 * @param underline 链接是否带下划线
 * @param onTokenClick 自定义点击回调（例如弹出定义）；为空则走默认 open by provider
 */
fun buildZhExplainSpannable(
    context: Context,
    finalZh: CharSequence,
    blue: Int = Color.parseColor("#186BB6"),
    black: Int = 0xFF333333.toInt(),
    addPrefix: Boolean = true,
    makeClickable: Boolean = false,
    linkColor: Int? = null,
    underline: Boolean = false,
    onTokenClick: ((String, View) -> Unit)? = null
): SpannableStringBuilder {
    val prefix = if (addPrefix) "释义：" else ""
    val body = finalZh.toString().trim()
    // All later span offsets index into this combined string, so every body position is shifted by
    // prefix.length.
    val ssb = SpannableStringBuilder(prefix + body)
    // An empty result only happens when addPrefix is false and the trimmed text is empty.
    if (ssb.isEmpty()) return ssb

    // 整体蓝色
    ssb.setSpan(ForegroundColorSpan(blue), 0, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    if (prefix.isNotEmpty()) {
        ssb.setSpan(ForegroundColorSpan(black), 0, prefix.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    // —— 词性标黑（连同其后的冒号）——
    val posWords = listOf(
        "副词","形容词","冠词","动词","情态动词","名词","介词","限定词","代词","感叹词",
        "连词","数词","序数词","不定式标记","系动词","名词&形容词","形容词&名词",
        "动词&名词","名词&动词","副词&形容词","形容词&副词"
    )
    // Matches a label only when a half- or full-width colon follows. For body "名词：猫", the match
    // covers indices 0..2, which becomes span 3..6 after the three-character prefix.
    val posRegex = Regex("(${posWords.joinToString("|")})[:：]")
    posRegex.findAll(body).forEach { m ->
        val start = prefix.length + m.range.first
        val endExclusive = prefix.length + m.range.last + 1
        ssb.setSpan(ForegroundColorSpan(black), start, endExclusive, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    // —— 括号及其内容变黑 ——
    listOf('（' to '）', '(' to ')', '<' to '>', '〈' to '〉', '[' to ']', '［' to '］')
        .forEach { (lc, rc) ->
            var idx = 0
            while (true) {
                // Pairs each opening mark with the next closing mark after it and resumes past
                // that; an opening with no closing mark ends the scan for that pair type.
                val l = body.indexOf(lc, idx); if (l < 0) break
                val r = body.indexOf(rc, l + 1); if (r < 0) break
                val s0 = prefix.length + l
                val e0 = prefix.length + r + 1
                // These black spans are added after the blue base span, so they take effect over
                // it on the same range.
                ssb.setSpan(ForegroundColorSpan(black), s0, e0, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                idx = r + 1
            }
        }

    // —— 可点击（整词）——
    if (makeClickable) {
        // Letters include Han characters, so an unbroken Chinese run forms one token; hyphens,
        // middle dots and apostrophes keep compound or elided words whole.
        fun isWordChar(ch: Char): Boolean =
            ch.isLetterOrDigit() ||
                    Character.getType(ch) == Character.OTHER_LETTER.toInt() ||
                    ch == '-' || ch == '·' || ch == '\'' || ch == '’'

        val plain = ssb.toString()
        // Starting after the prefix keeps the prefix label from becoming a link.
        var i = prefix.length
        while (i < plain.length) {
            if (isWordChar(plain[i])) {
                var j = i + 1
                while (j < plain.length && isWordChar(plain[j])) j++
                val token = plain.substring(i, j)
                // For body "猫(cat)", the scan yields the tokens "猫" and "cat"; brackets and
                // punctuation split runs and are never clickable.
                ssb.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        // invoke returns Unit, never null, so the provider lookup runs only when
                        // no callback was given.
                        onTokenClick?.invoke(token, widget)
                            ?: DictWebNavigator.openChineseWithProvider(context, token)
                    }
                    override fun updateDrawState(ds: TextPaint) {
                        linkColor?.let { ds.color = it }    // 为空则不改色
                        // Underlining is set explicitly either way, which overrides the paint's
                        // default link underline.
                        ds.isUnderlineText = underline
                    }
                }, i, j, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                i = j
            } else i++
        }
    }

    return ssb
}
