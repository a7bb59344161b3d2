/*
 * Request body carrying the phone number and password for password login.
 */
package com.example.howtospell.auth

data class PhoneLoginRequest(val phone: String, val password: String)
