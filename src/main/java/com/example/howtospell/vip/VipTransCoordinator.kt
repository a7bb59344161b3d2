/*
 * Keeps the translator-engine RadioGroup and the stored engine value ("gpt" or "azure") in step,
 * and checks membership before GPT is chosen. Call initTransEngineFromPrefs before bindEvents,
 * because RadioGroup.check fires the change listener and would otherwise save the engine and show
 * a tip.
 */
package com.example.howtospell.vip

import android.content.Context
import android.widget.RadioGroup
import com.example.howtospell.R
import com.example.howtospell.prefs.AppPrefs
import com.example.howtospell.prefs.AuthPrefs

/**
 * 管理顶尖大模型翻译（GPT/Azure）引擎选择的协调器：封装读取偏好、弹窗拦截、切换并提示的逻辑。
 */
class VipTransCoordinator(
    private val context: Context,
    private val currentDictTypeProvider: () -> VipDictionaryType,
    private val rgTransEngine: RadioGroup,
    private val showTip: (message: String, isSuccess: Boolean) -> Unit
) {
    fun initTransEngineFromPrefs() {
        val current = AppPrefs.getTranslatorEngine(context)
        val level = AuthPrefs.getMembershipLevel(context)
        // A stored "gpt" is rewritten to "azure" for GUEST or USER_EXPIRED. Any value other than
        // gpt, ignoring case, checks the Azure button.
        val normalized = if (current.equals("gpt", ignoreCase = true) && (level == AuthPrefs.MembershipLevel.GUEST || level == AuthPrefs.MembershipLevel.USER_EXPIRED)) {
            AppPrefs.setTranslatorEngine(context, "azure")
            "azure"
        } else current
        val checkedId = if (normalized.equals("gpt", ignoreCase = true)) R.id.rbTransGpt else R.id.rbTransAzure
        rgTransEngine.check(checkedId)
    }

    fun bindEvents() {
        // The dictionary type is read only at bind time, so a later switch to ZH leaves the
        // listener in place.
        if (currentDictTypeProvider() == VipDictionaryType.ZH) return // 中文词典不绑定引擎切换
        rgTransEngine.setOnCheckedChangeListener { _, checkedId ->
            val selectingGpt = checkedId == R.id.rbTransGpt
            // If GPT is refused, the callback checks Azure once a dialog button is pressed. That
            // fires this listener again, which saves "azure" and shows the regular-translation
            // tip.
            if (selectingGpt && !VipMembershipHelper.canUseGptTranslator(context) {
                    // 被拦截时回到 Azure
                    rgTransEngine.check(R.id.rbTransAzure)
                }) return@setOnCheckedChangeListener
            val engine = if (selectingGpt) "gpt" else "azure"
            AppPrefs.setTranslatorEngine(context, engine)
            val tip = if (engine == "gpt") "已切换为顶尖大模型翻译" else "已切换为常规翻译"
            showTip(tip, true)
        }
    }
}
