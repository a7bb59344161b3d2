/*
 * Its volatile fields keep the latest WeChat Pay result visible across threads; clear() resets
 * both to null.
 */
package com.example.howtospell.vip

object WechatPayResultBus {
    @Volatile var payResultCode: Int? = null
    @Volatile var payResultMsg: String? = null

    fun clear() {
        payResultCode = null
        payResultMsg = null
    }
}
