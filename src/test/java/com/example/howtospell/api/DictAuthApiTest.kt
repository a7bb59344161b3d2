/*
 * Calls the dictionary and auth Retrofit services directly against the stub, with no activity
 * involved. One test covers lookups in a usable and a paid-only dictionary, single-word TTS and
 * the two share-link fetchers. The other walks a new phone number through sending a code,
 * registration, password login, saved prefs and a password reset, reading each issued code back
 * with stub.lastCode.
 */
package com.example.howtospell.api

import com.example.howtospell.ApiClient
import com.example.howtospell.StubBackedTest
import com.example.howtospell.awaitIdling
import com.example.howtospell.auth.AuthErrorParser
import com.example.howtospell.auth.PhoneLoginRequest
import com.example.howtospell.auth.RegisterByPhoneCodeRequest
import com.example.howtospell.auth.ResetPasswordByPhoneCodeRequest
import com.example.howtospell.auth.SendPhoneCodeRequest
import com.example.howtospell.main.ShareLinkFetcher
import com.example.howtospell.newPhone
import com.example.howtospell.prefs.AuthPrefs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DictAuthApiTest : StubBackedTest() {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * dict and auth are getters, so each use reads ApiClient only after init() below has run.
     */
    private val dict get() = ApiClient.dictApi
    private val auth get() = ApiClient.authApi

    @Before fun init() = ApiClient.init(ctx)

    @Test fun lookupSpeechAndShareLinks() = runBlocking {
        // No login is saved in this test, so lookups go out as a guest, which the JA answer's
        // membershipLevel confirms.
        val en = dict.lookup("EN", "apple").execute().body()!!
        assertTrue(en.canUse)
        assertEquals("apple", en.foreign)
        assertTrue(en.zh.contains("苹果"))
        assertTrue(en.audioSegments.isNotEmpty() && en.singleForeignAudio != null)

        // a guest may not use a paid dictionary; the answer says why
        val ja = dict.lookup("JA", "先生").execute().body()!!
        assertFalse(ja.canUse)
        assertTrue(ja.vipRequired && !ja.reason.isNullOrBlank())
        assertEquals("GUEST", ja.membershipLevel)

        val tts = dict.englishTtsSingle("EN", "apple").execute().body()!!
        assertTrue(tts.hit && !tts.audioUrl.isNullOrBlank())

        // The share-link fetchers are suspend functions whose answers arrive on the main looper.
        // awaitIdling runs them on another thread while this one idles the looper.
        assertTrue(awaitIdling { ShareLinkFetcher.fetchDictShareLink("EN", "apple", foreign = "apple", zh = "苹果") }!!.shareUrl.isNotBlank())
        val hanzi = awaitIdling { ShareLinkFetcher.fetchHanziShareLink("长", pinyin = "cháng") }!!
        assertTrue(hanzi.shareUrl.isNotBlank())
        assertNotNull(hanzi.gifUrl)
    }

    @Test fun sendCodeRegisterLoginAndReset() {
        val phone = newPhone()
        assertTrue(auth.sendPhoneCode(SendPhoneCodeRequest(phone, "PHONE_REGISTER")).execute().body()!!.success)

        // A made-up code is refused with an error response, and AuthErrorParser must still find a
        // non-blank message in its body.
        val wrong = auth.registerByPhoneCode(RegisterByPhoneCodeRequest(phone, "secret1", "000000")).execute()
        assertFalse(wrong.isSuccessful)
        assertTrue(AuthErrorParser.parseMessage(wrong.errorBody()).isNotBlank())

        val reg = auth.registerByPhoneCode(RegisterByPhoneCodeRequest(phone, "secret1", stub.lastCode(phone)!!)).execute().body()!!
        assertTrue(reg.token.isNotBlank())

        val login = auth.phoneLogin(PhoneLoginRequest(phone, "secret1")).execute().body()!!
        assertEquals(reg.userId, login.userId)
        login.saveToPrefs(ctx)
        assertEquals(login.token, AuthPrefs.getToken(ctx))
        assertEquals(phone, AuthPrefs.getUsername(ctx))
        // The phone was never added to paidPhones, so after saveToPrefs the stored membership
        // reads USER_EXPIRED.
        assertEquals(AuthPrefs.MembershipLevel.USER_EXPIRED, AuthPrefs.getMembershipLevel(ctx))

        auth.sendPhoneCode(SendPhoneCodeRequest(phone, "PHONE_RESET_PASSWORD")).execute()
        // The reset uses the code read back after the second send, the one made for the reset
        // scene.
        val reset = auth.resetPasswordByPhoneCode(ResetPasswordByPhoneCodeRequest(phone, stub.lastCode(phone)!!, "secret2")).execute()
        assertTrue(reset.body()!!.success)
        assertTrue(auth.phoneLogin(PhoneLoginRequest(phone, "secret2")).execute().isSuccessful)
    }
}
