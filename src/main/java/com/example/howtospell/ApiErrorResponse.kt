package com.example.howtospell

/** 后端错误响应（字段全可空） */
data class ApiErrorResponse(
    val status: Int? = null,
    val message: String? = null,
    val error: String? = null,
    val path: String? = null,
    val timestamp: String? = null
)
