/*
 * Fixed product code, duration and display texts for the one-month VIP membership.
 */
package com.example.howtospell.vip

object VipMembershipConfig {
    const val PRODUCT_CODE = "VIP_ONE_MONTH"
    const val TITLE = "一个月会员"
    const val PRICE_TEXT = "6 元"
    const val MONTHS: Long = 1
    const val MONTHS_TEXT = "1 个月"
}
