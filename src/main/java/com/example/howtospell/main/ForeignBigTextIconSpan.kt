/*
 * Plays audio for a foreign word when its inline icon is tapped, with a shared flag that keeps
 * playbacks from overlapping. A tap sets the flag and redraws through
 * MainResultRenderer.refreshIcon. English and Chinese types then go to the mp3-first speaker, and
 * other types go to locale text-to-speech. Each completion callback clears the flag and redraws
 * again.
 */
package com.example.howtospell.main

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * isIconClicked is a box shared with the caller and refreshIcon, so they all see one playing flag;
 * audioQuery may be null or blank.
 */
class ForeignBigTextIconSpan(
    private val isIconClicked: Ref.BooleanRef,
    private val audioQuery: String?,
    private val displayEnBig: String,
    private val currentDictType: DictionaryType,
    private val singleForeignAudio: String?,
    private val renderer: MainResultRenderer,
    private val enBigView: TextView,
) : ClickableSpan() {
    override fun onClick(widget: View) {
        // Ignores taps while a playback started here is still running.
        if (isIconClicked.element) return
        isIconClicked.element = true
        MainResultRenderer.refreshIcon(
            inputText = displayEnBig,
            isIconClicked = isIconClicked,
            renderer = renderer,
            enBigView = enBigView,
            audioQuery = audioQuery,
            currentDictType = currentDictType,
            singleForeignAudio = singleForeignAudio
        )
        // Uses the trimmed audioQuery when it has text, else displayEnBig: "  run " becomes "run",
        // while null or "  " falls back to displayEnBig.
        val actualAudioQuery = audioQuery?.trim().takeIf { !it.isNullOrBlank() } ?: displayEnBig
        Log.i(
            "DICT_AUDIO",
            "bindForeignBigTextWithPlayIcon click: currentDictType=$currentDictType, displayEnBig='$displayEnBig', actualAudioQuery='$actualAudioQuery', singleForeignAudio=$singleForeignAudio"
        )

        when (currentDictType) {
            DictionaryType.EN, DictionaryType.ZH -> {
                // Maps the two types onto the dictType codes the speaker takes; singleForeignAudio
                // is passed as a direct URL to try first.
                val dictCode = if (currentDictType == DictionaryType.ZH) "ZH" else "EN"
                renderer.activity.ttsManager.speakEnglishPreferMp3ButAlwaysFallback(
                    dictType = dictCode,
                    displayText = actualAudioQuery,
                    directAudioUrl = singleForeignAudio
                ) {
                    // Clearing the flag before redrawing lets the redraw reflect the finished
                    // playback and lets the next tap through.
                    isIconClicked.element = false
                    MainResultRenderer.refreshIcon(
                        inputText = displayEnBig,
                        isIconClicked = isIconClicked,
                        renderer = renderer,
                        enBigView = enBigView,
                        audioQuery = audioQuery,
                        currentDictType = currentDictType,
                        singleForeignAudio = singleForeignAudio
                    )
                }
            }

            else -> {
                val locale = DictTypeUtils.getLocaleForType(currentDictType)
                // Speaks displayEnBig rather than actualAudioQuery, in the locale chosen for the
                // dictionary type.
                renderer.activity.ttsManager.ttsSpeakByLocale(displayEnBig, locale) {
                    isIconClicked.element = false
                    MainResultRenderer.refreshIcon(
                        inputText = displayEnBig,
                        isIconClicked = isIconClicked,
                        renderer = renderer,
                        enBigView = enBigView,
                        audioQuery = audioQuery,
                        currentDictType = currentDictType,
                        singleForeignAudio = singleForeignAudio
                    )
                }
            }
        }
    }

    override fun updateDrawState(ds: TextPaint) {
        // Keeps the icon text looking like the surrounding view rather than like a link.
        ds.isUnderlineText = false
        ds.color = enBigView.currentTextColor
    }
}
