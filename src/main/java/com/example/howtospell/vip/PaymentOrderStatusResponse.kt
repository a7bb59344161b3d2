/*
 * Status of a payment order with its membership result; paidAt and vipExpireAt may be null.
 */
package com.example.howtospell.vip

data class PaymentOrderStatusResponse(
    val orderNo: String,
    val outTradeNo: String,
    val status: String,
    val paid: Boolean,
    val paidAt: String?,
    val membershipLevel: String,
    val vipLevel: Int,
    val vipExpireAt: String?
)
