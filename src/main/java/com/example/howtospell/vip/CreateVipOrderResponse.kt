package com.example.howtospell.vip

import com.google.gson.annotations.SerializedName

/**
 * 响应模型
 */
data class CreateVipOrderResponse(
    val orderNo: String,
    val outTradeNo: String,
    val subject: String,
    val totalAmount: String,
    val alipayOrderString: String? = null,
    @SerializedName("wechatPayParams")
    val wechatPayParams: WechatPayParamsResponse? = null
)
