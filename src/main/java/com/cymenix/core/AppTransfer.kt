/*
 * Text is downloaded and uploaded over HTTPS with size caps and call timeouts, alongside version
 * and download-link checks. Every URL passes the same HTTPS filter before a request is built. Both
 * transfers derive per-call clients from one shared client with SSL redirects disabled. Failures
 * surface as exceptions from require or error, which callers must catch.
 */
package com.cymenix.core

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/* Backup transfer over HTTPS and update-check helpers. */
object AppTransfer {
    const val VERSION = "1.0.6"
    const val MAX_BACKUP = 8 * 1024 * 1024
    const val MAX_UPDATE = 1024L * 1024L * 1024L
    const val CONFIG_URL = "https://updates.example/json/app.json"
    private val client = Http.client.newBuilder().followSslRedirects(false).build()

    // Only plain HTTPS URLs without embedded credentials are accepted.
    private fun https(url: String): HttpUrl = url.toHttpUrlOrNull()?.takeIf { it.isHttps && it.username.isEmpty() && it.password.isEmpty() } ?: error("请输入有效的 HTTPS 地址")

    @Throws(IOException::class)
    fun fetch(url: String, max: Int = MAX_BACKUP): String {
        client.newBuilder().callTimeout(35, TimeUnit.SECONDS).build().newCall(Request.Builder().url(https(url)).build()).execute().use { response ->
            require(response.isSuccessful) { "HTTP ${response.code}" }
            val body = response.body ?: error("响应为空")
            // When the length is unknown, contentLength is -1, so this check passes and the
            // streaming loop enforces the cap instead.
            require(body.contentLength() <= max) { "响应过大" }
            body.byteStream().use { input ->
                val output = ByteArrayOutputStream(); val buffer = ByteArray(DEFAULT_BUFFER_SIZE); var count: Int
                // The check runs before each write, so with max at 8 MB a stream reaching 8 MB
                // plus one byte fails before that byte is buffered.
                while (input.read(buffer).also { count = it } >= 0) { require(output.size().toLong() + count <= max) { "响应过大" }; output.write(buffer, 0, count) }
                return output.toString(Charsets.UTF_8.name())
            }
        }
    }

    @Throws(IOException::class)
    fun upload(url: String, text: String): String {
        val target = https(url); val bytes = text.toByteArray(Charsets.UTF_8)
        require(bytes.size <= MAX_BACKUP) { "备份超过 8 MB" }
        // Redirects are off, so a PUT is never resent elsewhere; a 3xx response counts as
        // unsuccessful and fails.
        val uploadClient = client.newBuilder().followRedirects(false).callTimeout(45, TimeUnit.SECONDS).build()
        val request = Request.Builder().url(target).put(bytes.toRequestBody("application/json; charset=utf-8".toMediaType())).build()
        uploadClient.newCall(request).execute().use { response -> require(response.isSuccessful) { "服务器不接受 PUT 上传：HTTP ${response.code}" } }
        return target.toString()
    }

    fun compareVersions(a: String, b: String): Int = ModuleFilePolicy.compareVersions(a, b)

    /**
     * Any invalid URL yields false, and the match ignores case, so a path ending in .APK counts
     * for android.
     */
    fun isDirect(url: String, platform: String): Boolean = runCatching { https(url).encodedPath.endsWith(if (platform == "android") ".apk" else ".exe", true) }.getOrElse { false }
}
