/*
 * Retrofit endpoints for phone-based authentication: password login and code registration return
 * an AuthResponseDto, while sending a code and resetting a password return a simple message. Each
 * method returns a Call that has not yet been executed.
 */
package com.example.howtospell.auth

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface AuthApi {
    @POST("api/auth/phone-login")
    fun phoneLogin(@Body req: PhoneLoginRequest): Call<AuthResponseDto>

    @POST("api/auth/register-by-phone-code")
    fun registerByPhoneCode(@Body req: RegisterByPhoneCodeRequest): Call<AuthResponseDto>

    @POST("api/auth/send-phone-code")
    fun sendPhoneCode(@Body req: SendPhoneCodeRequest): Call<SimpleMessageResponseDto>

    @POST("api/auth/reset-password-by-phone-code")
    fun resetPasswordByPhoneCode(@Body req: ResetPasswordByPhoneCodeRequest): Call<SimpleMessageResponseDto>
}
