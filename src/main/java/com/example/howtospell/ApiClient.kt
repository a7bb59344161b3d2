package com.example.howtospell

import android.content.Context
import com.example.howtospell.auth.AuthApi
import com.example.howtospell.game.GameApi
import com.example.howtospell.ocr.OcrApi
import com.example.howtospell.prefs.AuthPrefs
import com.example.howtospell.speech.PersonalVoiceApi
import com.example.howtospell.vip.FeedbackApi
import com.example.howtospell.vip.VipPaymentApi
import com.example.howtospell.wordbook.WordBookApi
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * One Retrofit on ServerConfig.BASE_HTTP_URL. The login token, when there is one, goes out as
 * "Authorization: Bearer <token>".
 */
object ApiClient {

    internal lateinit var appContext: Context

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    private val retrofit: Retrofit by lazy {
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val builder = chain.request().newBuilder()
                val token = if (::appContext.isInitialized) AuthPrefs.getToken(appContext) else ""
                if (token.isNotBlank()) builder.header("Authorization", "Bearer $token")
                chain.proceed(builder.build())
            }
            .build()
        Retrofit.Builder()
            .baseUrl(ServerConfig.BASE_HTTP_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    val dictApi: DictApi by lazy { retrofit.create(DictApi::class.java) }
    val authApi: AuthApi by lazy { retrofit.create(AuthApi::class.java) }
    val wordBookApi: WordBookApi by lazy { retrofit.create(WordBookApi::class.java) }
    val gameApi: GameApi by lazy { retrofit.create(GameApi::class.java) }
    val vipPaymentApi: VipPaymentApi by lazy { retrofit.create(VipPaymentApi::class.java) }
    val feedbackApi: FeedbackApi by lazy { retrofit.create(FeedbackApi::class.java) }
    val personalVoiceApi: PersonalVoiceApi by lazy { retrofit.create(PersonalVoiceApi::class.java) }
    val ocrApi: OcrApi by lazy { retrofit.create(OcrApi::class.java) }
}
