package com.example.howtospell.vip

/**
 * 请求模型
 */
data class CreateVipOrderRequest(
    val productCode: String = "VIP_ONE_MONTH"
)
