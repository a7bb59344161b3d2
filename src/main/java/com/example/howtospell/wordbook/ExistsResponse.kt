/*
 * Single Boolean result of an existence check, held as an immutable value.
 */
package com.example.howtospell.wordbook

data class ExistsResponse(val exists: Boolean)
