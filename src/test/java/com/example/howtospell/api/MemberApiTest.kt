/*
 * Checks the member-only services against the stub, using accounts created by signUp whose stored
 * token goes with each call. The wordbook test moves between two paid accounts, an unpaid one and
 * an unknown token. This shows that favourites follow the bearer token and fail with distinct
 * exceptions. The game test contrasts paid and unpaid access, and the payment test shows that
 * orders created by an unpaid account leave it unpaid.
 */
package com.example.howtospell.api

import androidx.room.Room
import com.example.howtospell.ApiClient
import com.example.howtospell.StubBackedTest
import com.example.howtospell.game.FavoriteWordForGame
import com.example.howtospell.game.FlashGameRequest
import com.example.howtospell.game.LevelGameRequest
import com.example.howtospell.prefs.AuthPrefs
import com.example.howtospell.auth.PhoneLoginRequest
import com.example.howtospell.signUp
import com.example.howtospell.wordbook.AppDb
import com.example.howtospell.wordbook.FavoriteForbiddenException
import com.example.howtospell.wordbook.FavoriteRepository
import com.example.howtospell.wordbook.FavoriteUnauthorizedException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class MemberApiTest : StubBackedTest() {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun wordbookFollowsTheBearerToken() = runBlocking {
        // An in-memory Room database is built fresh for this test. Main-thread queries are allowed
        // because the repository is driven from runBlocking on the test thread.
        val db = Room.inMemoryDatabaseBuilder(ctx, AppDb::class.java).allowMainThreadQueries().build()
        val repo = FavoriteRepository(ctx, db, ApiClient.wordBookApi)
        val a = stub.signUp(ctx, paid = true).phone
        // The add uses "en" and the list "EN", and the test expects the same word back both from
        // the repository and on the stub.
        assertTrue(repo.addFavorite("en", "apple", "apple", "苹果"))
        assertEquals(listOf("apple"), repo.listFavorites("EN", null).map { it.key })
        assertEquals("apple", stub.favorites(a).single()["key"])

        // Signing up a second account replaces the stored login, so the same repository now sees
        // an empty wordbook.
        stub.signUp(ctx, paid = true)
        assertTrue(repo.listFavorites("EN", null).isEmpty())
        assertFalse(repo.exists("EN", "apple"))

        ApiClient.authApi.phoneLogin(PhoneLoginRequest(a, "secret123")).execute().body()!!.saveToPrefs(ctx)
        // With currentlyExists = true the toggle removes the word and returns false, and account
        // a's copy on the stub is gone.
        assertFalse(repo.toggleFavorite("EN", "apple", "apple", "苹果", currentlyExists = true))
        assertTrue(stub.favorites(a).isEmpty())

        stub.signUp(ctx, paid = false)
        // assertThrows takes a plain lambda, so each suspend call is wrapped in its own
        // runBlocking.
        assertThrows(FavoriteForbiddenException::class.java) { runBlocking { repo.listFavorites("EN", null) } }
        AuthPrefs.saveLogin(ctx, "no-such-token", a, "VIP")
        assertThrows(FavoriteUnauthorizedException::class.java) { runBlocking { repo.exists("EN", "apple") } }
        db.close()
    }

    @Test fun gameRoundsForMembersOnly() = runBlocking {
        val game = ApiClient.gameApi
        stub.signUp(ctx, paid = true)
        val level = game.getConfig("EN").levelNames.first()
        assertTrue(game.getDrillWords("EN", level).words.isNotEmpty())
        val round = game.getLevelQuizzes(LevelGameRequest("EN", level)).quizzes
        assertTrue(round.isNotEmpty() && round.all { it.en.isNotBlank() && it.correctZh.isNotBlank() })
        val flash = game.getFlashQuizzes(FlashGameRequest("EN", listOf(FavoriteWordForGame("apple", "apple", "名词：苹果", 0L))))
        assertEquals("apple", flash.quizzes.single().en)

        stub.signUp(ctx, paid = false)
        // A suspend Retrofit method throws HttpException on a non-2xx answer; for the unpaid
        // account the code is 403.
        val e = assertThrows(HttpException::class.java) { runBlocking { game.getLevelQuizzes(LevelGameRequest("EN", level)) } }
        assertEquals(403, e.code())
    }

    @Test fun unpaidAccountOrdersStayUnpaid() {
        val pay = ApiClient.vipPaymentApi
        stub.signUp(ctx, paid = false)
        assertEquals("USER_EXPIRED", pay.getMyMembership().execute().body()!!.membershipLevel)

        val wx = pay.createVipWechatOrder().execute().body()!!
        assertTrue(wx.orderNo.isNotBlank() && wx.wechatPayParams!!.prepayId.isNotBlank() && wx.wechatPayParams!!.sign.isNotBlank())
        assertTrue(!pay.createVipAlipayOrder().execute().body()!!.alipayOrderString.isNullOrBlank())

        val status = pay.getOrderStatus(wx.orderNo).execute().body()!!
        assertFalse(status.paid || status.status == "PAID")
        assertEquals("USER_EXPIRED", status.membershipLevel)

        AuthPrefs.clear(ctx)
        // With the login cleared no token is sent, and the membership call answers 401.
        assertEquals(401, pay.getMyMembership().execute().code())
    }
}
