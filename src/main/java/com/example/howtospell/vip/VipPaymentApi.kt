/*
 * Retrofit endpoints for the VIP purchase flow: creating a WeChat or Alipay order, looking up an
 * order's status by number, and reading the current user's membership.
 */
package com.example.howtospell.vip

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface VipPaymentApi {
    @POST("api/payment/vip/wechat/create")
    fun createVipWechatOrder(
        @Body req: CreateVipOrderRequest = CreateVipOrderRequest()
    ): Call<CreateVipOrderResponse>

    @POST("api/payment/vip/alipay/create")
    fun createVipAlipayOrder(
        @Body req: CreateVipOrderRequest = CreateVipOrderRequest()
    ): Call<CreateVipOrderResponse>

    /**
     * orderNo fills the {orderNo} path segment.
     */
    @GET("api/payment/orders/{orderNo}")
    fun getOrderStatus(@Path("orderNo") orderNo: String): Call<PaymentOrderStatusResponse>

    @GET("api/payment/membership/me")
    fun getMyMembership(): Call<MyMembershipResponse>
}
