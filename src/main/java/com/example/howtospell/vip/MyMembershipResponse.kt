/*
 * Membership level, VIP level, and optional expiry and trial-end times as strings.
 */
package com.example.howtospell.vip

data class MyMembershipResponse(
    val membershipLevel: String,
    val vipLevel: Int,
    val vipExpireAt: String?,
    val trialEndAt: String?
)
