package com.example.howtospell.main

import android.content.Context
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.example.howtospell.MainActivity
import com.example.howtospell.R
import com.example.howtospell.StubBackedTest
import com.example.howtospell.prefs.AppPrefs
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainResultsSmokeTest : StubBackedTest() {
    @Test fun smoke() {
        val ctx = RuntimeEnvironment.getApplication()
        AppPrefs.setAppAgreementsAccepted(ctx, true)
        ctx.getSharedPreferences("settings", 0).edit().putString("last_dict_type", "EN").putBoolean("welcome_audio_on", false).putBoolean("explain_audio_on", false).commit()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.etSearch).setText("apple")
        a.findViewById<Button>(R.id.btnSearch).performClick()
        val hist = a.findViewById<LinearLayout>(R.id.layoutHistory)
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end && (0 until hist.childCount).none { hist.getChildAt(it).tag == "result_card" }) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        for (i in 0 until hist.childCount) println("CHILD " + hist.getChildAt(i) + " tag=" + hist.getChildAt(i).tag)
        fun dump(v: android.view.View, d: Int) {
            if (v is TextView) println("  ".repeat(d) + v.javaClass.simpleName + ": " + v.text)
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), d + 1)
        }
        dump(hist, 0)
    }
}
