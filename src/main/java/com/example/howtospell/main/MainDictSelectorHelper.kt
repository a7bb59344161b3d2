/*
 * Drives the dictionary spinner and the title, hint, speak buttons and word-book and game labels
 * that depend on the selected dictionary. Code-driven selections are wrapped in
 * suppressSpinnerCallback so the listener ignores them, and only user picks reach the membership
 * check. GUEST and USER_EXPIRED users may only choose ZH or EN; other picks call onBlocked and
 * move the spinner back. Allowed changes go to onDictChanged, and the previous type is read from
 * the activity, so the helper does not store the selection.
 */
package com.example.howtospell.main

import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.example.howtospell.DictAdapter
import com.example.howtospell.MainActivity
import com.example.howtospell.prefs.AuthPrefs

class MainDictSelectorHelper(
    private val activity: MainActivity,
    private val spinnerDict: Spinner,
    private val ivSpinnerArrow: ImageView,
    private val llDictSelector: LinearLayout,
    private val tvTitle: TextView,
    private val etSearch: android.widget.TextView,
    private val btnSpeak: Button,
    private val btnSpeakForeign: Button,
    private val btnWordBook: ImageButton,
    private val btnWordGame: ImageButton,
    private val tvWordBookLabel: TextView,
    private val tvWordGameLabel: TextView
) {
    /**
     * While true, onItemSelected returns early. It is set only for the duration of a setSelection
     * call.
     */
    var suppressSpinnerCallback: Boolean = false

    fun init(
        currentDictType: DictionaryType,
        onBlocked: (AuthPrefs.MembershipLevel) -> Unit,
        onDictChanged: (DictionaryType) -> Unit
    ) {
        val names = DictTypeUtils.dictNames()
        val flags = DictTypeUtils.flagResIds()
        spinnerDict.adapter = DictAdapter(activity, names, flags, spinnerDict)
        suppressSpinnerCallback = true
        spinnerDict.setSelection(DictTypeUtils.posOf(currentDictType), false)
        suppressSpinnerCallback = false
        updateUiForDictType(currentDictType)

        spinnerDict.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                if (suppressSpinnerCallback) return
                val newType = DictTypeUtils.typeOf(position)
                // Read from the activity because the spinner already shows the new position, so it
                // cannot supply the previous type.
                val lastType = activity.getCurrentDictTypeForSelector()
                val level = AuthPrefs.getMembershipLevel(activity)

                // Example: a GUEST picks a type other than ZH or EN. onBlocked(GUEST) runs, and
                // the spinner and UI go back to lastType.
                if (level == AuthPrefs.MembershipLevel.GUEST || level == AuthPrefs.MembershipLevel.USER_EXPIRED) {
                    if (newType == DictionaryType.ZH || newType == DictionaryType.EN) {
                        if (newType != lastType) {
                            onDictChanged(newType)
                        } else {
                            // Choosing the current type again only refreshes the UI and does not
                            // call onDictChanged.
                            updateUiForDictType(lastType)
                        }
                        return
                    }
                    onBlocked(level)
                    // The revert is suppressed so it does not re-enter this listener as a new
                    // selection.
                    suppressSpinnerCallback = true
                    spinnerDict.setSelection(DictTypeUtils.posOf(lastType), false)
                    suppressSpinnerCallback = false
                    updateUiForDictType(lastType)
                    return
                }

                if (newType != lastType) {
                    onDictChanged(newType)
                } else {
                    updateUiForDictType(lastType)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        ivSpinnerArrow.setOnClickListener { spinnerDict.performClick() }
        llDictSelector.setOnClickListener { spinnerDict.performClick() }

        spinnerDict.setOnTouchListener { v, _ ->
            (v.parent as? ViewGroup)?.requestDisallowInterceptTouchEvent(true)
            false
        }
    }

    /**
     * Used to match the spinner to a type chosen elsewhere without triggering the membership check
     * or onDictChanged.
     */
    fun syncSelection(type: DictionaryType) {
        suppressSpinnerCallback = true
        spinnerDict.setSelection(DictTypeUtils.posOf(type), false)
        suppressSpinnerCallback = false
        updateUiForDictType(type)
    }

    fun updateUiForDictType(type: DictionaryType) {
        tvTitle.text = DictTypeUtils.titleFor(type)
        // ZH hides the foreign speak button and clears its text. Other types show "按住说" plus the
        // language name. Labels use 生字 for ZH and 生词 otherwise, and each button's content
        // description copies its label.
        val isZh = type == DictionaryType.ZH
        btnSpeak.visibility = View.VISIBLE
        btnSpeak.text = "按住说中文"
        btnSpeakForeign.visibility = if (isZh) View.GONE else View.VISIBLE
        if (!isZh) {
            btnSpeakForeign.text = "按住说" + DictTypeUtils.getLangNameForType(type)
        } else {
            btnSpeakForeign.text = ""
        }
        etSearch.hint = DictTypeUtils.hintFor(type)
        tvWordBookLabel.text = if (isZh) "生字本" else "生词本"
        tvWordGameLabel.text = if (isZh) "生字赛" else "生词赛"
        btnWordBook.contentDescription = tvWordBookLabel.text.toString()
        btnWordGame.contentDescription = tvWordGameLabel.text.toString()
    }
}
