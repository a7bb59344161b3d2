/*
 * Builds the result cards that are appended to the history list. There are two kinds: a
 * foreign-word card (a big headword with a tappable speaker icon, a share button, a row of
 * star-plus-word links, a fading tip and the Chinese explanation) and a Chinese single-character
 * card (a stroke-order GIF header with a share button, and explanation text with a star at each
 * reading plus anchor spans). Each public add method builds a vertical card, adds it to
 * layoutHistory, calls activity.historyUi.notifyCardAdded and then schedules a scroll to the new
 * card. Favorite stars are first drawn from all-false state. Coroutines on activity.activityScope
 * get the same state holders and view, and the spans attached by the companion functions hold the
 * renderer and view so they can redraw after a tap.
 */
package com.example.howtospell.main

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.text.HtmlCompat
import androidx.core.widget.TextViewCompat

import com.example.howtospell.DictWebNavigator
import com.example.howtospell.MainActivity
import com.example.howtospell.R
import com.example.howtospell.ServerConfig
import com.example.howtospell.WxShareHelper
import com.example.howtospell.ui.CenteredStarSpan
import com.example.howtospell.ui.FavoriteUiHelper
import com.example.howtospell.ui.NoLineIncImageSpan
import com.example.howtospell.ui.buildZhExplainSpannable
import com.example.howtospell.wordbook.FavoriteRepository

import java.net.URLEncoder
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * MainResultRenderer：负责把各种释义结果渲染成结果卡片（纯 UI / 视图层）。
 */
class MainResultRenderer(
    val activity: MainActivity,
    private val layoutHistory: LinearLayout,
    private val scrollView: ScrollView
) {

    /**
     * Views are built with the activity as their Context, so they share its resources and theme.
     */
    private val context: Context
        get() = activity

    // 外文词典的释义卡片
    fun addForeignResult(
        currentDictType: DictionaryType,
        finalForeign: String,
        finalZh: String,
        audioQuery: String? = null,
        singleForeignAudio: String? = null,
        singleNativeAudio: String? = null
    ) {
        // Logs every argument under the DICT_AUDIO tag, including the full Chinese text, before
        // any view is built.
        Log.i(
            "DICT_AUDIO",
            "MainResultRenderer.addForeignResult: currentDictType=$currentDictType, finalForeign='$finalForeign', finalZh='$finalZh', audioQuery=$audioQuery, singleForeignAudio=$singleForeignAudio, singleNativeAudio=$singleNativeAudio"
        )
        // The blank separator line is requested only while no interaction is open; whether one is
        // actually added is decided inside historyUi.
        if (!activity.historyUi.interactionOpen) activity.historyUi.addBlankLineIfNeeded()

        // This stripped headword is what the header shows and what the links row splits, and it is
        // the audio text whenever audioQuery is null.
        val displayEnBig = MainTextUtils.stripEdgePunct(finalForeign)
        // If splitting yields no tokens, the whole headword becomes the only token, so the links
        // row always has at least one star and favStates is never empty.
        val enParts = MainTextUtils.splitForeignForFavorites(currentDictType, displayEnBig)
            .ifEmpty { listOf(displayEnBig) }

        // A fresh card is built for each result; it is added to the history only after all of its
        // children are attached.
        val card = createResultCardContainer()

        // The header needs audioQuery and singleForeignAudio for the play icon; finalZh is kept
        // only for the share action.
        val headerRow = buildForeignResultHeader(
            currentDictType,
            displayEnBig,
            finalZh,
            audioQuery = audioQuery,
            singleForeignAudio = singleForeignAudio
        )
        // The favorite links get both the headword and finalZh, because finalZh is stored as
        // anchorZh when a token is toggled.
        val linkView = buildForeignFavoriteLinksView(currentDictType, displayEnBig, finalZh, enParts)
        val tipView = buildResultTipView("提示：点击可查看详解及例句。")
        val explainView = buildForeignExplainView(finalZh)

        // The order of these addView calls fixes the vertical order: header, links, tip,
        // explanation. When the tip removes itself, the explanation moves up.
        card.addView(headerRow)
        // A 6dp top margin separates the links row from the big headword.
        card.addView(linkView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = activity.dp2px(6)
        })
        card.addView(tipView)
        card.addView(explainView)

        // The card is appended at the bottom of layoutHistory, so newer results sit below older
        // ones.
        layoutHistory.addView(card)
        // historyUi is notified only after the card is in the layout.
        activity.historyUi.notifyCardAdded()
        // The scroll is posted with a delay, because the card has no final top position until a
        // layout pass has run.
        scrollNewCardIntoView(card)
    }

    // 中文单字释义卡（带 GIF）
    fun addZhDictResult(character: String, dictHtml: String) {
        // The explanation view is created first, because the star builder below keeps a reference
        // to it for later redraws.
        val card = createResultCardContainer()
        val explainView = createZhExplainTextView()

        // Reads the reading in brackets on the first heading line of the form "character
        // (reading)". For "好（hǎo）" this gives "hǎo", or null if no line matches.
        val topReadingPinyin: String? = extractTopReadingPinyin(character, dictHtml)
        // These are up to three words listed under the first reading; only the GIF header uses
        // them.
        val shareWordsList: List<String> = extractTopReadingWords(character, dictHtml)
        // The GIF URL depends only on the character, so it is fixed when the card is built.
        val gifUrl = buildZhGifUrl(character)

        // The map is shared by the builder and the coroutine launched below. It starts empty, so
        // the first build draws every star as an outline.
        val starStates: MutableMap<String, Boolean> = mutableMapOf()
        val builder = ZhExplainWithStarsBuilder(activity, this, character, dictHtml, explainView, starStates)
        // The text is shown at once with outlined stars, without waiting for any favorite lookup.
        explainView.text = builder.build()
        // Favorite state is filled in afterwards. The coroutine receives the same map, view and
        // builder, so it can update the states and rebuild this text.
        activity.activityScope.launch { fillZhFavoriteStates(dictHtml, character, explainView, starStates, builder) }

        val tipView = buildResultTipView("提示：点击字/组词可查看详细解释。")
        val headerRow = buildZhGifHeader(
            character,
            dictHtml,
            topReadingPinyin,
            shareWordsList,
            gifUrl
        )

        // Unlike the foreign card, the tip goes below the explanation here, so removing it does
        // not move the text.
        card.addView(headerRow)
        card.addView(explainView)
        card.addView(tipView)

        layoutHistory.addView(card)
        activity.historyUi.notifyCardAdded()
        scrollNewCardIntoView(card)
    }

    /**
     * The card has 16dp padding on all sides, a 2dp horizontal margin and the result-card
     * background. It is tagged with the string "result_card".
     */
    private fun createResultCardContainer(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                activity.dp2px(16), activity.dp2px(16),
                activity.dp2px(16), activity.dp2px(16)
            )
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                setMargins(
                    activity.dp2px(2), activity.dp2px(0),
                    activity.dp2px(2), activity.dp2px(0)
                )
            }
            setBackgroundResource(R.drawable.bg_result_card)
            tag = "result_card"
        }
    }

    /**
     * 构建外文主标题行：外文大字 + 喇叭图标 + 右上角分享按钮
     */
    private fun buildForeignResultHeader(
        currentDictType: DictionaryType,
        displayEnBig: String,
        finalZh: String,
        audioQuery: String? = null,
        singleForeignAudio: String? = null
    ): FrameLayout {

        // A FrameLayout lets the share button overlap the top-right corner of the headword instead
        // of taking a column of its own.
        val headerRow = FrameLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        // The 40dp right margin leaves room for the 32dp button plus its 4dp right margin (36dp),
        // so long headwords wrap before they reach the button.
        val enBigView = createForeignBigTextView(currentDictType).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                // 预留右上角分享按钮空间
                rightMargin = activity.dp2px(40)
            }
        }
        // Sets the headword text and the play icon after the view's typeface and size are fixed,
        // because the icon is sized from the view's font metrics.
        bindForeignBigTextWithPlayIcon(
            currentDictType,
            enBigView,
            displayEnBig,
            audioQuery = audioQuery,
            singleForeignAudio = singleForeignAudio
        )

        // The share button has no background, so only the share icon is drawn, in a 32dp square in
        // the top-end corner.
        val shareBtn = ImageButton(context).apply {
            setImageResource(R.drawable.ic_share)
            background = null
            contentDescription = "分享这条结果"
            layoutParams = FrameLayout.LayoutParams(
                activity.dp2px(32),
                activity.dp2px(32),
                Gravity.TOP or Gravity.END
            ).apply {
                topMargin = activity.dp2px(4)
                rightMargin = activity.dp2px(4)
            }
        }

        // Everything the share needs is captured when the header is built; the click handler only
        // launches the share.
        shareBtn.setOnClickListener {
            // The codes equal the enum names. As an exhaustive when without else, this must cover
            // every DictionaryType, so adding an enum entry requires a branch here.
            val dict = when (currentDictType) {
                DictionaryType.EN -> "EN"
                DictionaryType.ZH -> "ZH"
                DictionaryType.JA -> "JA"
                DictionaryType.KO -> "KO"
                DictionaryType.RU -> "RU"
                DictionaryType.FR -> "FR"
                DictionaryType.DE -> "DE"
                DictionaryType.ES -> "ES"
            }
            // The share runs in a coroutine on activityScope, so the click handler returns at
            // once.
            activity.activityScope.launch {
                shareForeignResult(dict, finalZh, displayEnBig, singleForeignAudio)
            }
        }

        headerRow.addView(enBigView)
        headerRow.addView(shareBtn)

        return headerRow
    }

    /**
     * Builds the 60sp blue headword view. It wraps to any number of lines and never ellipsizes.
     */
    private fun createForeignBigTextView(currentDictType: DictionaryType): TextView {
        return TextView(context).apply {
            textSize = 60f
            setPadding(0, 12, 0, 4)
            includeFontPadding = false

            setTextColor(0xFF186BB6.toInt())

            isSingleLine = false
            maxLines = Int.MAX_VALUE
            ellipsize = null
            setLineSpacing(0f, 1.2f)

            val isJapanese = (currentDictType == DictionaryType.JA)
            val isKorean = (currentDictType == DictionaryType.KO)
            val isRussian = (currentDictType == DictionaryType.RU)
            val isFrench = (currentDictType == DictionaryType.FR)

            // The typeface must be set before fontMetricsInt is read below, or the line height
            // would come from the default font.
            activity.fontPack.typefaceFor(currentDictType)?.let { typeface = it }
            // French, Japanese and Korean stay upright; every other type gets a -0.25 skew, which
            // draws as a fake italic.
            paint.textSkewX = if (isFrench || isJapanese || isKorean) 0f else -0.25f

            // The line height is derived from the real ascent-to-descent span of the current
            // paint.
            val fm = paint.fontMetricsInt
            val oneLine = (fm.descent - fm.ascent)
            // Japanese and Russian get double line height, the others 1.2 times. For a span of
            // 160px the targets are 320px and 192px.
            if (isJapanese || isRussian) {
                val targetLine = (oneLine * 2.0f).toInt()
                // From API 28 the exact line height is set through TextViewCompat. Before that,
                // the difference is added as extra spacing with multiplier 1.0, which also
                // replaces the 1.2 multiplier set above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    TextViewCompat.setLineHeight(this, targetLine)
                } else {
                    // For a 160px span this adds 160px; coerceAtLeast keeps the extra spacing from
                    // going negative.
                    val extra = (targetLine - (fm.descent - fm.ascent)).coerceAtLeast(0)
                    setLineSpacing(extra.toFloat(), 1.0f)
                }
            } else {
                val targetLine = (oneLine * 1.20f).toInt()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    TextViewCompat.setLineHeight(this, targetLine)
                } else {
                    // For a 160px span this adds 32px of extra spacing.
                    val extra = (targetLine - oneLine).coerceAtLeast(0)
                    setLineSpacing(extra.toFloat(), 1.0f)
                }
            }
        }
    }

    /**
     * isPlaying and the nested refreshIcon are local to this call. The headword drawn here comes
     * from the companion refreshIcon, which keeps its play state in a Ref.BooleanRef inside the
     * span it attaches.
     */
    private fun bindForeignBigTextWithPlayIcon(
        currentDictType: DictionaryType,
        enBigView: TextView,
        displayEnBig: String,
        audioQuery: String? = null,
        singleForeignAudio: String? = null
    ) {
        // isPlaying is captured by the nested function and its click span, so its value persists
        // across redraws of this one view.
        var isPlaying = false

        // Pads the text with a leading space and a trailing space; the trailing space is the one
        // character the icon image and the click span cover.
        fun refreshIcon() {
            // 1) 拼出展示文本，最后一个字符用作图标占位
            val shown = " " + displayEnBig.trimEnd() + " "
            val ssb = SpannableStringBuilder(shown)
            // Example: "Haus" becomes " Haus ", with length 6, so iconStart is 5.
            val iconStart = ssb.length - 1

            // 2) 非行尾对齐的图标 span
            val d = getIconDrawable(enBigView, isPlaying)
            // NoLineIncImageSpan takes PLAY_ICON_START_GAP as its gap before the icon.
            ssb.setSpan(
                NoLineIncImageSpan(d, PLAY_ICON_START_GAP),
                iconStart,
                ssb.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // 3) 点击播放 span（与图标同一位置）
            ssb.setSpan(
                object : ClickableSpan() {
                    // A tap during playback is ignored. Otherwise the icon turns grey, and the
                    // playback callback clears the flag and redraws the icon in blue.
                    override fun onClick(widget: View) {
                        if (isPlaying) return
                        isPlaying = true
                        refreshIcon()
                        activity.playForeignAudio(currentDictType, audioQuery ?: displayEnBig, singleForeignAudio) {
                            isPlaying = false
                            refreshIcon()
                        }
                    }

                    // Turns off the default link underline, so the icon does not get an underline.
                    override fun updateDrawState(ds: TextPaint) {
                        ds.isUnderlineText = false
                    }
                },
                iconStart,
                ssb.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            enBigView.text = ssb
        }

        // Draws the headword through the companion refreshIcon with a new BooleanRef, which starts
        // false, so the icon first appears in the idle blue.
        MainResultRenderer.refreshIcon(
            inputText = displayEnBig,
            isIconClicked = Ref.BooleanRef(),
            renderer = this,
            enBigView = enBigView,
            audioQuery = audioQuery,
            currentDictType = currentDictType,
            singleForeignAudio = singleForeignAudio
        )
        // LinkMovementMethod is what delivers taps to ClickableSpans in the text; the transparent
        // highlight hides the press background.
        enBigView.movementMethod = LinkMovementMethod.getInstance()
        enBigView.highlightColor = Color.TRANSPARENT
    }

    /**
     * mutate() gives this call its own drawable state, so the tint below does not leak to other
     * users of the resource. The !! throws if the resource cannot be loaded.
     */
    private fun getIconDrawable(enBigView: TextView, isPlaying: Boolean): Drawable {
        val base = ContextCompat.getDrawable(context, R.drawable.ic_volume_blue)!!.mutate()
        // Reads the headword view's font metrics, so the icon scales with the text size and
        // typeface set earlier.
        val fm = enBigView.paint.fontMetricsInt
        val lineH = fm.descent - fm.ascent
        // The icon is 66% of the line height. For a 160px line that is 105px (105.6 truncated).
        val target = (lineH * 0.66f).toInt()

        // Non-positive intrinsic sizes fall back to target for the height and to a square for the
        // width, so scale never divides by zero.
        val ih = if (base.intrinsicHeight > 0) base.intrinsicHeight else target
        val iw = if (base.intrinsicWidth > 0) base.intrinsicWidth else ih
        // Example: a 24x24 drawable with target 105 gives scale 4.375, so the bounds are 105x105.
        val scale = target.toFloat() / ih.toFloat()
        val w0 = (iw * scale).toInt()

        base.setBounds(0, 0, w0, target)
        // The icon is grey while playing and blue (#186BB6) otherwise, which matches the headword
        // colour.
        DrawableCompat.setTint(
            base,
            if (isPlaying) 0xFF888888.toInt() else Color.parseColor("#186BB6")
        )
        return base
    }

    /**
     * Builds the row of favorite links: a star, then the token, for each token, joined by linkSep.
     */
    private fun buildForeignFavoriteLinksView(
        currentDictType: DictionaryType,
        displayEnBig: String,
        finalZh: String,
        allParts: List<String>
    ): TextView {

        val linkColor = Color.parseColor("#186BB6")

        // The enum name, such as "EN" or "DE", is the dict key used for favorites from these
        // cards.
        val cardDict = currentDictType.name
        // Russian, French, German and Spanish tokens are joined with ", "; every other type uses
        // the separator from the other branches.
        val linkSep = when (currentDictType) {
            DictionaryType.JA -> ""
            DictionaryType.RU, DictionaryType.FR, DictionaryType.DE, DictionaryType.ES -> ", "
            else -> ""
        }

        val linkView = TextView(context).apply {
            textSize = 22f
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            movementMethod = LinkMovementMethod.getInstance()
            highlightColor = Color.TRANSPARENT
            setTextColor(linkColor)
        }

        // One flag per token, indexed the same way as allParts. The star and click spans read
        // these flags, and toggling writes them.
        val favStates = BooleanArray(allParts.size) { false }

        // Draws the same layout as the companion render, but wires the star tap to an inline
        // toggle instead of ForeignFavoriteLinkSpan.
        fun render() {
            val ssb = SpannableStringBuilder()

            allParts.forEachIndexed { i, token ->
                // 1) 星标 span（独立一格）
                val starStart = ssb.length
                // This space is only an anchor for the star image; each star covers exactly one
                // character.
                ssb.append(" ")
                val fav = favStates[i]
                val starSpan = CenteredStarSpan(
                    context = activity,
                    outlineResId = R.drawable.ic_star_outline,
                    solidResId = R.drawable.ic_star_solid,
                    selected = fav,
                    sizeRatio = 0.95f,
                    rightPaddingPx = activity.dp2px(6)
                )
                ssb.setSpan(
                    starSpan,
                    starStart,
                    starStart + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                ssb.setSpan(
                    object : ClickableSpan() {
                        // The permission check runs before any coroutine starts. If it fails, the
                        // helper handles the UI and nothing is toggled.
                        override fun onClick(widget: View) {
                            if (!FavoriteUiHelper.requireFavoritePermissionOrShowDialog(activity)) return
                            activity.activityScope.launch {
                                try {
                                    // The flag is set to the value toggleFavorite returns, not
                                    // simply flipped, and the whole row is then redrawn.
                                    favStates[i] = FavoriteRepository.toggleFavorite(
                                        dict = cardDict,
                                        word = MainTextUtils.favoriteKeyFor(currentDictType, token),
                                        anchorEn = token.trim(),
                                        anchorZh = finalZh.trim()
                                    )
                                    render()
                                } catch (e: Exception) {
                                    // Cancellation is rethrown so that coroutine cancellation is
                                    // not handled as a favorite error.
                                    if (e is CancellationException) throw e
                                    FavoriteUiHelper.handleFavoriteException(activity, activity.rootLayout, e)
                                }
                            }
                        }

                        // Stars keep the link colour without an underline; the word spans, by
                        // contrast, are underlined.
                        override fun updateDrawState(ds: TextPaint) {
                            ds.isUnderlineText = false
                            ds.color = linkColor
                        }
                    },
                    starStart,
                    starStart + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                // 2) 分隔空格
                ssb.append(" ")

                // 3) 文本 span（单词）
                val wordStart = ssb.length
                ssb.append(token)
                ssb.setSpan(webDictLink(currentDictType, token, linkColor), wordStart, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                // No separator is added after the last token.
                if (i != allParts.lastIndex) ssb.append(linkSep)
            }

            linkView.text = ssb
        }

        // The first draw is synchronous with all-false flags, so the row appears at once.
        MainResultRenderer.render(allParts, linkView, this, favStates, linkSep, cardDict, finalZh, currentDictType, linkColor)
        // The coroutine gets the same favStates array and linkView, so any flag it writes is the
        // one the star spans read.
        activity.activityScope.launch {
            ForeignFavoriteLinks(allParts, currentDictType, this@MainResultRenderer, cardDict, favStates, linkView, linkSep, finalZh, linkColor).execute()
        }

        return linkView
    }

    // 结果提示文字（显示 4.5s 后自动消失）
    private fun buildResultTipView(text: String): TextView {
        // The tip is 19sp grey text with a 6dp top margin.
        val tipView = TextView(context).apply {
            this.text = text
            textSize = 19f
            setTextColor(0xFF666666.toInt())
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = activity.dp2px(6)
            }
        }
        // 提示文字到 4.5 秒时渐隐完毕并移除
        tipView.animate()
            .alpha(0f)
            .setStartDelay(TIP_LIFE_TIME - 300) // 提前 300ms 开始渐隐
            .setDuration(300)
            .withEndAction {
                (tipView.parent as? ViewGroup)?.removeView(tipView)
            }
            .start()

        // The animation is started before the view is attached, so its delay counts from creation.
        return tipView
    }

    /**
     * Renders the Chinese explanation through buildZhExplainSpannable; CARD_INNER_GAP gives the
     * 6dp gap above it.
     */
    private fun buildForeignExplainView(finalZh: String): TextView {
        return TextView(context).apply {
            text = buildZhExplainSpannable(context, finalZh)
            textSize = 22f
            isSingleLine = false
            maxLines = Int.MAX_VALUE
            ellipsize = null
            setLineSpacing(0f, 1.2f)
            includeFontPadding = false
            setTextColor(0xFF333333.toInt())

            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = CARD_INNER_GAP
            }
        }
    }

    /**
     * This view has LinkMovementMethod because its text will hold star click spans and anchor
     * spans.
     */
    private fun createZhExplainTextView(): TextView {
        return TextView(context).apply {
            textSize = 22f
            isSingleLine = false
            maxLines = Int.MAX_VALUE
            ellipsize = null
            setLineSpacing(0f, 1.2f)
            includeFontPadding = false
            setTextColor(0xFF333333.toInt())
            setPadding(0, 12, 0, 4)
            movementMethod = LinkMovementMethod.getInstance()
            highlightColor = Color.TRANSPARENT
        }
    }

    /**
     * Example: a typical CJK character becomes three percent-escaped UTF-8 bytes after
     * "api/bishun?char=".
     */
    private fun buildZhGifUrl(character: String): String {
        return ServerConfig.BASE_HTTP_URL + "api/bishun?char=" + URLEncoder.encode(character, "UTF-8")
    }

    private fun buildZhGifHeader(
        character: String,
        dictHtml: String,
        currentTopReadingPinyin: String?,
        currentShareWords: List<String>,
        gifUrl: String
    ): FrameLayout {
        // A millisecond timestamp is passed as version to both the GIF load and the share, so both
        // use the same value for this card. Two cards built in the same millisecond would get the
        // same value.
        val shareReqId = System.currentTimeMillis().toString()

        val headerRow = FrameLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                setMargins(0, 12, 0, 16)
            }
        }

        // The GIF height is fixed at 220dp; adjustViewBounds with FIT_START lets the width follow
        // the image's aspect ratio.
        val gifView = ImageView(context).apply {
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_START
            val h = activity.dp2px(220)
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                h,
                Gravity.START or Gravity.CENTER_VERTICAL
            )
        }

        val shareBtn = ImageButton(context).apply {
            setImageResource(R.drawable.ic_share)
            background = null
            contentDescription = "分享这个汉字讲解"
            layoutParams = FrameLayout.LayoutParams(
                activity.dp2px(32),
                activity.dp2px(32),
                Gravity.TOP or Gravity.END
            ).apply {
                topMargin = activity.dp2px(4)
                rightMargin = activity.dp2px(4)
            }
        }

        shareBtn.setOnClickListener {
            // The title is built when the button is tapped. A null or blank pinyin leaves the
            // reading out of the title.
            val title = if (!currentTopReadingPinyin.isNullOrBlank()) {
                "$character $currentTopReadingPinyin」 的笔顺和详解"
            } else {
                "$character」 的笔顺和详解"
            }
            // The share runs in a coroutine with the card's character, pinyin, version and
            // dictHtml.
            activity.activityScope.launch {
                shareZhGif(
                    character = character,
                    topReadingPinyin = currentTopReadingPinyin,
                    version = shareReqId,
                    dictHtml = dictHtml,
                    title = title
                )
            }
        }

        // The GIF is added before the share button, so the button is drawn on top of it.
        headerRow.addView(gifView)
        headerRow.addView(shareBtn)

        // The GIF loads in a coroutine after the header is assembled, so the card shows before the
        // image arrives.
        activity.activityScope.launch {
            loadZhGif(
                character = character,
                currentTopReadingPinyin = currentTopReadingPinyin,
                version = shareReqId,
                imageView = gifView,
                gifUrl = gifUrl
            )
        }

        return headerRow
    }

    /**
     * The share text is the top-reading words joined by newlines. If there are none, a fixed
     * prompt is used.
     */
    internal fun buildZhShareDescription(character: String, dictHtml: String): String {
        val words = extractTopReadingWords(character, dictHtml)
        if (words.isNotEmpty()) {
            return words.joinToString("\n")
        }
        return "点击查看这个汉字的笔顺、组词和详解"
    }

    /**
     * Converts markdown to HTML to plain text, then splits it into trimmed lines.
     */
    private fun extractTopReadingWords(character: String, dictHtml: String): List<String> {
        val html = MainTextUtils.md2Html(dictHtml)
        val plain = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
        val lines = plain.split('\n').map { it.trim() }

        // Matches a line that starts with the character followed by a reading in ASCII or
        // full-width brackets, such as "好（hǎo）".
        val startRegex = Regex("^" + Regex.escape(character) + "\\s*[(（]\\s*([^)）]+?)\\s*[)）]")
        val wordRegex = Regex("")

        val result = mutableListOf<String>()
        var started = false

        // Lines before the first heading are skipped, and a second heading ends the scan, so only
        // words of the first reading count.
        for (line in lines) {
            if (line.isEmpty()) continue

            if (startRegex.containsMatchIn(line)) {
                if (started) break
                started = true
                continue
            }
            if (!started) continue

            // Each line after the heading adds wordRegex's first group, trimmed; lines that yield
            // nothing are skipped.
            val w = wordRegex.find(line)?.groupValues?.getOrNull(1)?.trim().orEmpty()
            if (w.isEmpty() || w == "") continue

            result += w
            // At most three words are collected.
            if (result.size >= 3) break
        }

        return result
    }

    /**
     * Parses dictHtml on its own and does not reuse the lines built by extractTopReadingWords.
     */
    private fun extractTopReadingPinyin(character: String, dictHtml: String): String? {
        val html = MainTextUtils.md2Html(dictHtml)
        val plain = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
        val lines = plain
            .split('\n')
            .map { it.trim() }
            .filter { it.isNotEmpty() }

        val startRegex = Regex("^" + Regex.escape(character) + "\\s*[(（]\\s*([^)）]+?)\\s*[)）]")
        // Returns null when no line is a reading heading.
        val firstLine = lines.firstOrNull { startRegex.containsMatchIn(it) } ?: return null

        val m = startRegex.find(firstLine) ?: return null
        // The lazy capture stops before trailing spaces, and trim removes leading ones. For
        // example, "好 ( hǎo )" gives "hǎo".
        return m.groupValues.getOrNull(1)?.trim()
    }

    /**
     * Swaps each URLSpan for a ChineseAnchorSpan built from the span's trimmed text, keeping the
     * same range and flags.
     */
    fun replaceZhUrlSpans(ssb: SpannableStringBuilder) {
        // getSpans returns an array copy, so removing spans inside the loop does not disturb the
        // iteration.
        val urls = ssb.getSpans(0, ssb.length, URLSpan::class.java)
        for (u in urls) {
            val start = ssb.getSpanStart(u)
            val end = ssb.getSpanEnd(u)
            val flags = ssb.getSpanFlags(u)
            val word = ssb.subSequence(start, end).toString().trim()
            ssb.removeSpan(u)
            ssb.setSpan(ChineseAnchorSpan(word), start, end, flags)
        }
    }

    /**
     * Adds anchor spans line by line. lineStart tracks each line's offset in ssb, so indices in a
     * line map back to the full text.
     */
    fun addClickableAnchorsWithoutUrl(ssb: SpannableStringBuilder, anchorPrefix: String) {
        try {
            val fullText = ssb.toString()
            val lines = fullText.split('\n')

            val anchorColor = Color.parseColor("#186BB6")

            var lineStart = 0
            for (line in lines) {
                // Only the first occurrence of anchorPrefix in each line is considered.
                val anchorIdx = line.indexOf(anchorPrefix)
                val isAtStart = when {
                    anchorIdx < 0 -> false
                    anchorIdx == 0 -> true
                    else -> line.substring(0, anchorIdx).trimStart()
                        .startsWith("")
                }
                val hasCnParen =
                    line.contains('（') || line.contains('(')

                // An anchor span needs three things: the prefix is found, isAtStart holds, and the
                // line contains an ASCII or full-width opening bracket.
                if (anchorIdx >= 0 && isAtStart && hasCnParen) {
                    val aStart = lineStart + anchorIdx
                    val aEnd = aStart + anchorPrefix.length

                    ssb.setSpan(
                        ChineseAnchorSpan(anchorPrefix, anchorColor),
                        aStart,
                        aEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }

                // A second, independent span marks the first occurrence of the extracted word in
                // the line, if that word is found there.
                val readingWord = Regex("").find(line)
                    ?.groupValues
                    ?.getOrNull(1)
                    ?.trim()
                    .orEmpty()

                if (readingWord.isNotEmpty() && readingWord != "") {
                    val r = line.indexOf(readingWord)
                    if (r >= 0) {
                        val rStart = lineStart + r
                        val rEnd = rStart + readingWord.length

                        ssb.setSpan(
                            WordAnchorSpan(readingWord, anchorColor),
                            rStart,
                            rEnd,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                }

                // The +1 skips the '\n' that split removed; without it, every later line's spans
                // would drift by one character per line.
                lineStart += line.length + 1
            }
        } catch (_: Exception) {
        }
    }

    /**
     * For each reading position in dictHtml, asks the repository whether it is a favorite, using
     * dict "zh" and the trimmed character as both anchors. It then rebuilds the whole explanation
     * text.
     */
    private fun initZhFavoriteStatesAsync(
        character: String,
        dictHtml: String,
        explainView: TextView,
        explainWithStarsBuilder: ZhExplainWithStarsBuilder,
        starStates: MutableMap<String, Boolean>
    ) {
        // The lookups run one after another in one coroutine, and the text is rebuilt once after
        // all of them finish.
        activity.activityScope.launch {
            val positions = MainTextUtils.collectZhReadingPositions(dictHtml, character)
            positions.forEach { rp ->
                val exists = FavoriteRepository.isFavorite(
                    dict = "zh",
                    word = rp.key,
                    anchorEn = character.trim(),
                    anchorZh = character.trim()
                )
                // Results are written into the shared map, which build() reads to decide whether
                // each star is filled.
                starStates[rp.key] = exists
            }
            explainView.text = explainWithStarsBuilder.build()
        }
    }

    // 把词典类型映射为分享用的标签
    internal fun dictShareLabel(type: String): String = when (type) {
        "" -> ""
        "" -> ""
        "" -> ""
        "" -> ""
        "" -> ""
        "" -> ""
        "" -> ""
        "" -> ""
        else -> ""
    }

    // 把新卡片顶部对齐到视图上边（给一点点内边距，观感更自然）
    private fun scrollNewCardIntoView(card: View) {
        // The 90ms delay lets layout give the card a real top. The target is 12dp above the card,
        // clamped at 0; for example, top=30px with a 36px offset scrolls to 0.
        scrollView.postDelayed({
            val offset = activity.dp2px(12)
            val y = (card.top - offset).coerceAtLeast(0)
            scrollView.smoothScrollTo(0, y)
        }, 90) // 给布局一点收敛时间
    }

    /**
     * dp2px runs lazily on first use rather than at construction.
     */
    private val CARD_INNER_GAP by lazy      { activity.dp2px(6) }   // 中文解释上方留白

    // 喇叭图标与结尾字母之间的固定间距（像素）
    private val PLAY_ICON_START_GAP by lazy { activity.dp2px(34) }

    /**
     * Lifetime of the tip in milliseconds; its fade begins 300ms before this.
     */
    private val TIP_LIFE_TIME = 4500L
    /**
     * The share helper is created on first use.
     */
    private val wxShareHelper by lazy { WxShareHelper(activity) }

    companion object {
        /**
         * 外文大字 + 行尾喇叭图标；图标处挂 ForeignBigTextIconSpan，播放中图标置灰。
         */
        fun refreshIcon(
            inputText: String,
            isIconClicked: Ref.BooleanRef,
            renderer: MainResultRenderer,
            enBigView: TextView,
            audioQuery: String?,
            currentDictType: DictionaryType,
            singleForeignAudio: String?
        ) {
            // 最后一个字符用作图标占位
            val ssb = SpannableStringBuilder(" " + inputText.trimEnd() + " ")
            // The trailing space is replaced by the icon. For "Haus" the text is " Haus ", so
            // iconStart is 5.
            val iconStart = ssb.length - 1
            // The image is drawn grey or blue from isIconClicked.element at the moment of the
            // draw.
            ssb.setSpan(
                NoLineIncImageSpan(renderer.getIconDrawable(enBigView, isIconClicked.element), renderer.PLAY_ICON_START_GAP),
                iconStart,
                ssb.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // The click span over the icon holds the same BooleanRef, renderer and view, so it can
            // change the state and redraw the icon.
            ssb.setSpan(
                ForeignBigTextIconSpan(
                    isIconClicked, audioQuery, inputText, currentDictType, singleForeignAudio, renderer, enBigView
                ),
                iconStart,
                ssb.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // Replaces the view's whole text, which discards the spans from any earlier draw.
            enBigView.text = ssb
        }

        /** 词本身：下划线链接，点开该词典在设置中选择的网页词典。 */
        private fun webDictLink(dictType: DictionaryType, token: String, linkColor: Int) = object : ClickableSpan() {
            // Opens the web dictionary for this type; as an exhaustive when, it needs one branch
            // per DictionaryType.
            override fun onClick(widget: View) {
                when (dictType) {
                    DictionaryType.ZH -> DictWebNavigator.openChineseWithProvider(widget.context, token)
                    DictionaryType.EN -> DictWebNavigator.openEnglishWithProvider(widget.context, token)
                    DictionaryType.JA -> DictWebNavigator.openJapaneseWithProvider(widget.context, token)
                    DictionaryType.KO -> DictWebNavigator.openKoreanWithProvider(widget.context, token)
                    DictionaryType.RU -> DictWebNavigator.openRussianWithProvider(widget.context, token)
                    DictionaryType.FR -> DictWebNavigator.openFrenchWithProvider(widget.context, token)
                    DictionaryType.DE -> DictWebNavigator.openGermanWithProvider(widget.context, token)
                    DictionaryType.ES -> DictWebNavigator.openSpanishWithProvider(widget.context, token)
                }
            }

            // Words are underlined in the link colour, unlike the stars, which have no underline.
            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = true
                ds.color = linkColor
            }
        }

        /**
         * 收藏区：每个词前一颗星（ForeignFavoriteLinkSpan 切换收藏），词本身点开网页词典。
         */
        fun render(
            tokens: List<String>,
            targetView: TextView,
            renderer: MainResultRenderer,
            favStates: BooleanArray,
            joiner: String,
            cardDictType: String,
            finalZh: String,
            cardDictEnum: DictionaryType,
            linkColor: Int
        ) {
            // The Context for the stars comes from the renderer, so this companion function needs
            // no instance of its own.
            val activity = renderer.activity
            val ssb = SpannableStringBuilder()
            // For the tokens ["Haus", "Hause"] with joiner ", ": star at 0, space at 1, "Haus" at
            // 2–5, ", " at 6–7, then the next star at 8.
            tokens.forEachIndexed { i, token ->
                val starStart = ssb.length
                ssb.append(" ")
                // The star is filled when favStates[i] is true.
                ssb.setSpan(
                    CenteredStarSpan(
                        context = activity,
                        outlineResId = R.drawable.ic_star_outline,
                        solidResId = R.drawable.ic_star_solid,
                        selected = favStates[i],
                        sizeRatio = 0.95f,
                        rightPaddingPx = activity.dp2px(6)
                    ),
                    starStart,
                    starStart + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // This span gets every argument render needs, so after toggling index i it can
                // redraw the whole row in targetView.
                ssb.setSpan(
                    ForeignFavoriteLinkSpan(
                        renderer, targetView, favStates, i, cardDictType, token, finalZh, tokens, joiner, cardDictEnum, linkColor
                    ),
                    starStart,
                    starStart + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                ssb.append(" ")

                val wordStart = ssb.length
                ssb.append(token)
                ssb.setSpan(webDictLink(cardDictEnum, token, linkColor), wordStart, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                // The joiner goes only between tokens.
                if (i != tokens.lastIndex) ssb.append(joiner)
            }
            // Setting the text replaces the previous row, including its spans.
            targetView.text = ssb
        }
    }

    /**
     * 中文释义文本构建器：在各读音处插入收藏星标，并挂上可点击的字/组词链接
     */
    class ZhExplainWithStarsBuilder(
        val activity: MainActivity,
        private val renderer: MainResultRenderer,
        val character: String,
        val dictHtml: String,
        val explainView: TextView,
        val starStates: MutableMap<String, Boolean>
    ) {

        /**
         * The order matters. URL spans are replaced first, then stars are inserted (which shifts
         * existing spans), and anchors are added last, so their offsets are computed on the final
         * text.
         */
        fun build(): SpannableStringBuilder {
            val html = MainTextUtils.md2Html(dictHtml)
            val spanned: Spanned =
                HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)


            val ssb = SpannableStringBuilder(spanned)

            renderer.replaceZhUrlSpans(ssb)
            insertStars(ssb)
            renderer.addClickableAnchorsWithoutUrl(ssb, character)
            return ssb
        }

        /**
         * Reading positions are found in the text before any insertion. offset adds one for each
         * star already inserted, so positions must come in ascending order to land correctly.
         */
        private fun insertStars(ssb: SpannableStringBuilder) {
            var offset = 0
            val text = ssb.toString()
            val positions = MainTextUtils.collectZhReadingPositions(text, character)
            positions.forEach { rp ->
                val pos = rp.pos + offset
                val key = rp.key
                // A key missing from starStates draws as an outlined star.
                val isFilled = starStates[key] == true

                // 占位符：给 span 一个字符锚点
                ssb.insert(pos, " ")

                val starSpan = CenteredStarSpan(
                    context = activity,
                    outlineResId = R.drawable.ic_star_outline,
                    solidResId = R.drawable.ic_star_solid,
                    selected = isFilled,
                    sizeRatio = 0.95f,
                    rightPaddingPx = activity.dp2px(6)
                )
                ssb.setSpan(
                    starSpan,
                    pos,
                    pos + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                ssb.setSpan(
                    object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            // If the favorite permission is missing, the helper handles the UI and
                            // the view stays enabled.
                            if (!FavoriteUiHelper.requireFavoritePermissionOrShowDialog(activity)) return

                            // The view is disabled before the toggle coroutine starts;
                            // toggleZhFavorite receives this builder, which holds explainView and
                            // starStates.
                            explainView.isEnabled = false
                            activity.activityScope.launch {
                                toggleZhFavorite(this@ZhExplainWithStarsBuilder, rp)
                            }
                        }

                        // Stars use the link blue without an underline.
                        override fun updateDrawState(ds: TextPaint) {
                            ds.isUnderlineText = false
                            ds.color = 0xFF186BB6.toInt()
                        }
                    },
                    pos,
                    pos + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                // Counts the character just inserted, so the next reading's position shifts by one
                // more.
                offset += 1
            }
        }
    }
}
