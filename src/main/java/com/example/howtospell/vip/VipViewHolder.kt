/*
 * Looks up the VIP activity's controls once, when the holder is built, and keeps them as read-only
 * properties. Each property is declared non-null. If a lookup finds no view, construction throws
 * NullPointerException, for example when the holder is built before the activity's layout is set
 * or when an id is missing from that layout.
 */
package com.example.howtospell.vip

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import com.example.howtospell.R

/**
 * 统一管理 VIP 界面控件的 ViewHolder。
 */
class VipViewHolder(activity: Activity) {
    val rootLayout: View = activity.findViewById(R.id.rootLayout)
    val rgVoiceRow1: RadioGroup = activity.findViewById(R.id.rgVoiceRow1)
    val rgVoiceRow2: RadioGroup = activity.findViewById(R.id.rgVoiceRow2)
    /**
     * The numbered voice names map in order to British male, British female, US male and US female
     * ids.
     */
    val rbVoice1: RadioButton = activity.findViewById(R.id.rbVoiceGbMale)
    val rbVoice2: RadioButton = activity.findViewById(R.id.rbVoiceGbFemale)
    val rbVoice3: RadioButton = activity.findViewById(R.id.rbVoiceUsMale)
    val rbVoice4: RadioButton = activity.findViewById(R.id.rbVoiceUsFemale)
    val btnVoicePreview: Button = activity.findViewById(R.id.btnVoicePreview)
    val rgWelcomeMode: RadioGroup = activity.findViewById(R.id.rgWelcomeMode)
    val panelBuiltin: View = activity.findViewById(R.id.panelBuiltin)
    val panelTts: View = activity.findViewById(R.id.panelTts)
    val panelRecorded: View = activity.findViewById(R.id.panelRecorded)
    val tvRecordStatus: TextView = activity.findViewById(R.id.tvRecordStatus)
    val btnRecordHold: Button = activity.findViewById(R.id.btnRecordHold)
    val btnRecordPlay: Button = activity.findViewById(R.id.btnRecordPlay)
    val btnRecordSave: Button = activity.findViewById(R.id.btnRecordSave)
    val etWelcomeText: EditText = activity.findViewById(R.id.etWelcomeText)
    val btnBuiltinPlay: Button = activity.findViewById(R.id.btnBuiltinPlay)
    val btnBuiltinUse: Button = activity.findViewById(R.id.btnBuiltinUse)
    val btnWelcomeTtsPreview: Button = activity.findViewById(R.id.btnWelcomeTtsPreview)
    val btnWelcomeTtsSave: Button = activity.findViewById(R.id.btnWelcomeTtsSave)
    val layoutTransEngine: View = activity.findViewById(R.id.layoutTransEngine)
    val rgTransEngine: RadioGroup = activity.findViewById(R.id.rgTransEngine)
    val rbTransAzure: RadioButton = activity.findViewById(R.id.rbTransAzure)
    val rbTransGpt: RadioButton = activity.findViewById(R.id.rbTransGpt)
    /**
     * The numbered dictionary names map in order to the Iciba, Cambridge, Bing and Youdao ids.
     */
    val rbDict1: RadioButton = activity.findViewById(R.id.rbDictIciba)
    val rbDict2: RadioButton = activity.findViewById(R.id.rbDictCambridge)
    val rbDict3: RadioButton = activity.findViewById(R.id.rbDictBing)
    val rbDict4: RadioButton = activity.findViewById(R.id.rbDictYoudao)
    val scrollContent: ScrollView = activity.findViewById(R.id.scrollContent)
    val etFeedbackContent: EditText = activity.findViewById(R.id.etFeedbackContent)
    val btnFeedback: Button = activity.findViewById(R.id.btnFeedback)
    val btnPrivacyPolicy: Button = activity.findViewById(R.id.btnPrivacyPolicy)
    val btnUserAgreement: Button = activity.findViewById(R.id.btnUserAgreement)
    /**
     * The close control is typed as a plain View, so the id may belong to any kind of view.
     */
    val btnClose: View = activity.findViewById(R.id.btn_close)
}
