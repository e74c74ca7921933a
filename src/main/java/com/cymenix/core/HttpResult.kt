package com.cymenix.core

// HTTP 响应：状态码、正文、响应头与重定向后的最终地址
data class HttpResult(val status: Int, val body: ByteArray, val headers: Map<String, List<String>>, val finalUrl: String)
