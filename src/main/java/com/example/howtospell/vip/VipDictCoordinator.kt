/*
 * Shows up to four dictionary radio buttons for the current dictionary type and saves the user's
 * choice. configureDictOptions sets each button's label and stores its option key in the button
 * tag. It must run before initDictSelectionFromPrefs, bindDictEvents and handleDictClick, because
 * those read keys back from tags and look only at visible buttons. A click saves the key for the
 * current type, unless the membership check refuses a non-default choice. checkOnly clears the
 * check from every other button, so at most one stays selected.
 */
package com.example.howtospell.vip

import android.content.Context
import android.view.View
import android.widget.RadioButton

class VipDictCoordinator(
    private val context: Context,
    private val currentDictTypeProvider: () -> VipDictionaryType,
    private val rbDict1: RadioButton,
    private val rbDict2: RadioButton,
    private val rbDict3: RadioButton,
    private val rbDict4: RadioButton,
    private val showTip: (String, Boolean) -> Unit
) {

    fun configureDictOptions() {
        val options = VipConfigSupport.buildDictOptions(currentDictTypeProvider())
        val buttons = listOf(rbDict1, rbDict2, rbDict3, rbDict4)

        buttons.forEachIndexed { index, rb ->
            if (index < options.size) {
                val option = options[index]
                rb.visibility = View.VISIBLE
                rb.text = option.title
                rb.tag = option.key
            } else {
                // Hidden buttons lose their check and tag, so no old key can be read from them
                // later.
                rb.visibility = View.GONE
                rb.isChecked = false
                rb.tag = null
            }
        }
    }

    fun initDictSelectionFromPrefs() {
        val savedProvider = VipConfigSupport.getSavedDictProvider(
            context,
            currentDictTypeProvider()
        )

        // The saved key is matched case-insensitively; if nothing matches, the first visible
        // button is used, and with none visible nothing is checked.
        val target = visibleDictButtons().firstOrNull {
            (it.tag as? String).equals(savedProvider, ignoreCase = true)
        } ?: visibleDictButtons().firstOrNull()

        target?.let { checkOnly(it) }
    }

    fun bindDictEvents() {
        val dictButtons = visibleDictButtons()

        // Only buttons visible at this moment get a listener.
        for (rb in dictButtons) {
            rb.setOnClickListener {
                handleDictClick(rb)
            }
        }
    }

    fun handleDictClick(rb: RadioButton): Boolean {
        val providerKey = rb.tag as? String ?: return false
        val type = currentDictTypeProvider()
        val defaultKey = VipConfigSupport.defaultDictKeyForCurrentType(type)

        val isDefault = providerKey.equals(defaultKey, ignoreCase = true)
        // The default key is always allowed; any other key needs the membership helper's approval,
        // which also receives a callback that re-applies the saved selection.
        if (!isDefault && !VipMembershipHelper.canSelectNonDefaultDict(context) { initDictSelectionFromPrefs() }) {
            return false
        }

        checkOnly(rb)
        VipConfigSupport.saveDictProvider(context, type, providerKey)
        // Drop any half- or full-width parenthesised suffix from the label
        val name = rb.text.toString()
            .substringBefore("(")
            .substringBefore("（")
            .trim()
        // For example, a label "Name (x)" gives the tip "已设置：Name".
        showTip("已设置：$name", true)
        return true
    }

    fun checkOnly(target: RadioButton) {
        // Every one of the four buttons is set, including hidden ones, so only the target stays
        // checked.
        listOf(rbDict1, rbDict2, rbDict3, rbDict4).forEach { rb ->
            rb.isChecked = (rb === target)
        }
    }

    fun visibleDictButtons(): List<RadioButton> {
        return listOf(rbDict1, rbDict2, rbDict3, rbDict4).filter { it.visibility == View.VISIBLE }
    }
}
