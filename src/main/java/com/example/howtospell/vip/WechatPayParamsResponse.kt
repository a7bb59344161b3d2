/*
 * Holds the WeChat Pay parameters from a server response as non-null Strings, each bound by
 * @SerializedName to its matching JSON key.
 */
package com.example.howtospell.vip

import com.google.gson.annotations.SerializedName

data class WechatPayParamsResponse(
    @SerializedName("appId") val appId: String,
    @SerializedName("partnerId") val partnerId: String,
    @SerializedName("prepayId") val prepayId: String,
    @SerializedName("packageValue") val packageValue: String,
    @SerializedName("nonceStr") val nonceStr: String,
    @SerializedName("timeStamp") val timeStamp: String,
    @SerializedName("signType") val signType: String,
    @SerializedName("sign") val sign: String
)
