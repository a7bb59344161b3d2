package com.example.howtospell

import android.content.Context
import android.os.Looper
import com.example.howtospell.auth.RegisterByPhoneCodeRequest
import com.example.howtospell.auth.SendPhoneCodeRequest
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Idles the main looper until [cond] holds or [timeoutMs] passes (real threads may be involved). */
fun waitUntil(timeoutMs: Long = 5000, cond: () -> Boolean): Boolean {
    repeat((timeoutMs / 20).toInt()) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return true
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idle()
    return cond()
}

private var phoneSeq = (System.nanoTime() % 100000000).toInt()

/** A phone number not used before in this JVM. */
fun newPhone(): String = "139%08d".format(phoneSeq++ % 100000000)

/** Registers a new account on the stub (paid when asked) and stores its login; returns the account. */
fun StubServer.signUp(ctx: Context, paid: Boolean = false, password: String = "secret123"): com.example.howtospell.auth.AuthResponseDto {
    val phone = newPhone()
    if (paid) paidPhones.add(phone)
    ApiClient.init(ctx)
    ApiClient.authApi.sendPhoneCode(SendPhoneCodeRequest(phone, "REGISTER")).execute()
    return ApiClient.authApi.registerByPhoneCode(RegisterByPhoneCodeRequest(phone, password, lastCode(phone)!!)).execute()
        .body()!!.also { it.saveToPrefs(ctx) }
}

/** Opens MainActivity as a returning user (agreement accepted; welcome/explain audio off unless asked) on [dict]. */
fun startMainScreen(dict: String = "EN", welcome: Boolean = false, explain: Boolean = false): MainActivity {
    val app = org.robolectric.RuntimeEnvironment.getApplication()
    com.example.howtospell.prefs.AppPrefs.setAppAgreementsAccepted(app, true)
    app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("last_dict_type", dict)
        .putBoolean("welcome_audio_on", welcome).putBoolean("explain_audio_on", explain).commit()
    return org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Types [query] into etSearch, taps btnSearch and returns the result card it adds. */
fun MainActivity.lookUp(query: String): android.widget.LinearLayout {
    val history = findViewById<android.widget.LinearLayout>(R.id.layoutHistory)
    fun cards() = (0 until history.childCount).map { history.getChildAt(it) }.filter { it.tag == "result_card" }
    val before = cards().size
    findViewById<android.widget.EditText>(R.id.etSearch).setText(query)
    findViewById<android.widget.Button>(R.id.btnSearch).performClick()
    check(waitUntil { cards().size > before }) { "no result card for $query" }
    return cards().last() as android.widget.LinearLayout
}

/** Texts of the snack pills (ui.showSnack) shown in this activity so far. */
fun android.app.Activity.snackTexts(): List<String> {
    val out = ArrayList<String>()
    fun walk(v: android.view.View) {
        if (v.id == R.id.snackText && v is android.widget.TextView) out += v.text.toString()
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(window.decorView)
    return out
}

/**
 * Runs a suspend call off the main thread and idles the main looper until it returns: Retrofit's
 * Call.awaitResponse()/enqueue() answer on the main looper (as on Android), so a runBlocking on the
 * test's main thread around them would never get the answer.
 */
fun <T> awaitIdling(timeoutMs: Long = 5000, block: suspend () -> T): T {
    val d = kotlinx.coroutines.CompletableDeferred<Result<T>>()
    Thread { d.complete(runCatching { kotlinx.coroutines.runBlocking { block() } }) }.start()
    check(waitUntil(timeoutMs) { d.isCompleted }) { "no answer within $timeoutMs ms" }
    return d.getCompleted().getOrThrow()
}
