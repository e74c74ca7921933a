/*
 * Runs blocking OkHttp calls from one shared client, deriving a per-call client when a timeout or
 * no-redirect mode is requested, and reads the whole body into memory under a size cap. request
 * returns status, body, all header values and the post-redirect URL as an HttpResult; getString
 * wraps it for simple GETs that must succeed.
 */
package com.cymenix.core

import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object Http {
    const val DEFAULT_UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36"

    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .retryOnConnectionFailure(true)
        .build()

    fun request(method: String, url: String, headers: Map<String, String>, body: ByteArray?, timeoutMs: Long, followRedirects: Boolean, maxBodyBytes: Long = 32L * 1024L * 1024L): HttpResult {
        var c = client
        // A positive timeout bounds the whole call and each read, while connect stays at most 15
        // s: 60000 gives 15000 for connect, and 5000 gives 5000 for all three.
        if (timeoutMs > 0) c = c.newBuilder().callTimeout(timeoutMs, TimeUnit.MILLISECONDS).readTimeout(timeoutMs, TimeUnit.MILLISECONDS).connectTimeout(minOf(timeoutMs, 15000L), TimeUnit.MILLISECONDS).build()
        if (!followRedirects) c = c.newBuilder().followRedirects(false).followSslRedirects(false).build()
        val req = Request.Builder().url(url)
        var hasUa = false
        // Caller headers replace earlier values of the same name; the default browser User-Agent
        // is added only when none was given, matched case-insensitively.
        headers.forEach { (k, v) -> if (k.equals("User-Agent", true)) hasUa = true; req.header(k, v) }
        if (!hasUa) req.header("User-Agent", DEFAULT_UA)
        val method = method.uppercase()
        // POST, PUT and PATCH always get a body, empty if none was passed, since OkHttp rejects
        // them without one; the caller's Content-Type is reused, else octet-stream.
        if (body != null || method == "POST" || method == "PUT" || method == "PATCH") {
            val ct = headers.entries.firstOrNull { it.key.equals("Content-Type", true) }?.value ?: "application/octet-stream"
            req.method(method, (body ?: ByteArray(0)).toRequestBody(ct.toMediaTypeOrNull()))
        } else req.method(method, null)
        c.newCall(req.build()).execute().use { res ->
            val bytes = res.body?.let { b ->
                if (b.contentLength() > maxBodyBytes) throw IllegalArgumentException("响应过大")
                b.byteStream().use { input ->
                    val out = ByteArrayOutputStream(); val buf = ByteArray(8192); var total = 0L
                    while (true) { val n = input.read(buf); if (n < 0) break; total += n; if (total > maxBodyBytes) throw IllegalArgumentException("响应过大"); out.write(buf, 0, n) }
                    out.toByteArray()
                }
            } ?: ByteArray(0)
            val outHeaders = HashMap<String, List<String>>()
            res.headers.names().forEach { outHeaders[it] = res.headers.values(it) }
            return HttpResult(res.code, bytes, outHeaders, res.request.url.toString())
        }
    }

    fun getString(url: String, timeoutMs: Long = 15000): String {
        val r = request("GET", url, emptyMap(), null, timeoutMs, true)
        if (r.status !in 200..299) throw RuntimeException("HTTP ${r.status}: $url")
        return String(r.body, Charsets.UTF_8)
    }
}
