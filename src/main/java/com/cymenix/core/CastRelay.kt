/*
 * Relays HTTP/1.1 requests from one cast renderer on the LAN to local proxy URLs that CastRoutes
 * maps to random paths. A daemon listener accepts only the renderer's sockets, before a six-hour
 * deadline and under a connection cap, and hands each one to a worker pool. There, serve parses
 * one request and fetches its upstream with OkHttp. HLS playlists are rewritten so nested URIs
 * also go through the relay, while other bodies stream straight through.
 */
package com.cymenix.core

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Request

internal class CastRelay(private val proxy: ProxyServer, private val renderer: InetAddress) : AutoCloseable {
    // 通过朝投屏设备连接的 UDP 套接字取得面向该设备的本机地址
    private val local = DatagramSocket().use { it.connect(renderer, 1900); it.localAddress }
    /**
     * Six workers serve at once; other accepted sockets, up to MAX_CONNECTIONS in all, wait in the
     * pool queue.
     */
    private val pool = Executors.newFixedThreadPool(6) { r -> Thread(r, "cast-stream").apply { isDaemon = true } }
    private val connections = ConcurrentHashMap.newKeySet<Socket>()
    /**
     * Redirects are off, so only URLs that CastRoutes checked are fetched; with no call timeout
     * long streams can run, and the 60 s read timeout ends stalled ones.
     */
    private val client = Http.client.newBuilder().followRedirects(false).followSslRedirects(false)
        .callTimeout(0, TimeUnit.MILLISECONDS).readTimeout(60, TimeUnit.SECONDS).build()
    /**
     * Six hours (6 × 3,600,000 ms) from construction; after that, new connections are refused.
     */
    private val deadline = System.currentTimeMillis() + 6 * 3_600_000L
    private companion object {
        const val MAX_CONNECTIONS = 12
        const val HEADER_TIMEOUT = 15_000
        const val MAX_LINE = 8 * 1024
        const val MAX_HEADERS = 48
        const val MAX_PLAYLIST = 4 * 1024 * 1024
    }

    /**
     * Initializers run in order, so this runs before server is bound, and a renderer or local
     * address outside the LAN fails construction.
     */
    init {
        require(renderer.isSiteLocalAddress && !renderer.isLoopbackAddress &&
            local.isSiteLocalAddress && !local.isLoopbackAddress) { "无法确定同一局域网的投屏地址" }
    }

    private val server = ServerSocket(0, 16, local)
    private val routes = CastRoutes(proxy.base, proxy.accessToken, "http://${local.hostAddress}:${server.localPort}")

    init {
        Thread({
            // The loop ends when accept throws, for example after close has closed the server
            // socket.
            while (!server.isClosed) try {
                val s = server.accept()
                if (s.inetAddress != renderer || System.currentTimeMillis() > deadline || connections.size >= MAX_CONNECTIONS) {
                    s.close()
                } else {
                    connections += s
                    // If the pool rejects the task, as after shutdownNow, the catch below untracks
                    // and closes the socket.
                    try {
                        pool.execute {
                            try {
                                serve(s)
                            } catch (e: Exception) {
                                // 单个连接出错时只结束该连接
                            } finally {
                                connections -= s
                                runCatching { s.close() }
                            }
                        }
                    } catch (e: Exception) { connections -= s; s.close() }
                }
            } catch (e: Exception) { break }
        }, "cast-listener").apply { isDaemon = true }.start()
    }

    fun publish(url: String): String = routes.add(url)

    /**
     * Returns one LF-terminated line without its trailing CR, or null at EOF; 8192 bytes without a
     * newline throws, which closes the connection.
     */
    private fun line(input: BufferedInputStream): String? {
        val out = ByteArrayOutputStream()
        while (out.size() < MAX_LINE) {
            val c = input.read()
            if (c < 0) return null
            if (c == '\n'.code) return out.toString("US-ASCII").trimEnd('\r')
            out.write(c)
        }
        error("")
    }

    private fun serve(s: Socket) {
        // Each read of the request head may block for at most 15 s.
        s.soTimeout = HEADER_TIMEOUT
        val input = s.getInputStream().buffered()
        val output = s.getOutputStream()
        // For example "GET /c/<session>/<id>.ts HTTP/1.1" gives the method and path; EOF closes
        // the socket without a reply.
        val head = line(input)?.split(' ') ?: return
        val method = head.getOrNull(0)
        val path = head.getOrNull(1) ?: return
        if (method !in listOf("GET", "HEAD")) return serveEmpty(output, "405 Method Not Allowed")
        val upstream = routes.lookup(path) ?: return serveEmpty(output, "404 Not Found")
        var range: String? = null
        var complete = false
        // At most 48 header lines are read, and only the last Range is kept; if no blank line
        // arrives by then, the reply is 400.
        for (i in 0 until MAX_HEADERS) {
            val line = line(input) ?: return
            if (line.isEmpty()) { complete = true; break }
            if (line.substringBefore(':').equals("Range", true))
                range = line.substringAfter(':').trim()
        }
        if (!complete) return serveEmpty(output, "400 Bad Request")
        // Identity encoding keeps the body bytes in step with the forwarded Content-Length and
        // Content-Range.
        val request = Request.Builder().url(upstream).header("Accept-Encoding", "identity")
        // Only single ranges such as bytes=0-1023 or bytes=500- are forwarded; others are dropped,
        // so the upstream sends the full body.
        if (range?.matches(Regex("bytes=\\d*-\\d*")) == true) request.header("Range", range)
        if (method == "HEAD") request.head()
        client.newCall(request.build()).execute().use { media ->
            val type = media.header("Content-Type").orEmpty().substringBefore(';')
            // 播放清单需改写其中的地址，其余内容直接转发
            if (media.isSuccessful && type.contains("mpegurl", true) && method == "GET") {
                // Peeks at most MAX_PLAYLIST + 1 bytes, so a playlist of exactly 4 MiB passes and
                // one byte more gives 502.
                val body = media.peekBody(MAX_PLAYLIST + 1L).bytes()
                if (body.size > MAX_PLAYLIST) return serveEmpty(output, "502 Bad Gateway")
                // Bodies that are not playlists, unsupported keys and URLs that CastRoutes rejects
                // all end in 415.
                val rewritten = try {
                    routes.playlist(String(body, Charsets.UTF_8), upstream).toByteArray(Charsets.UTF_8)
                } catch (e: Exception) {
                    return serveEmpty(output, "415 Unsupported Media Type")
                }
                output.write("HTTP/1.1 200 OK\r\nContent-Type: application/vnd.apple.mpegurl\r\nContent-Length: ${rewritten.size}\r\nConnection: close\r\nCache-Control: no-store\r\n\r\n".toByteArray())
                output.write(rewritten); output.flush(); return
            }
            // For example "206 " on success, with an empty reason, or "404 Upstream Error" on
            // failure.
            val status = "${media.code} ${if (media.isSuccessful) "" else "Upstream Error"}"
            val headers = buildString {
                append("HTTP/1.1 $status\r\n")
                listOf("Content-Type", "Content-Length", "Content-Range", "Accept-Ranges").forEach {
                    media.header(it)?.let { v -> append("$it: $v\r\n") }
                }
                append("transferMode.dlna.org: Streaming\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n")
            }
            // HEAD gets headers only; GET copies the body in 64 KiB chunks.
            output.write(headers.toByteArray()); if (method == "GET") media.body?.byteStream()?.use { it.copyTo(output, 64 * 1024) }
            output.flush()
        }
    }

    private fun serveEmpty(output: OutputStream, status: String) {
        output.write("HTTP/1.1 $status\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray()); output.flush()
    }

    /**
     * Closing the server ends the listener, closing the tracked sockets breaks workers out of
     * blocked I/O, and shutdownNow drops queued tasks.
     */
    override fun close() { runCatching { server.close() }; connections.forEach { runCatching { it.close() } }; pool.shutdownNow() }
}
