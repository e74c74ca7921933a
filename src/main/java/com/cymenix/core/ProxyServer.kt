package com.cymenix.core

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.HashMap
import java.util.concurrent.Executors
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

/** Local HTTP proxy for remote media, cached files and the bundled UI. */
class ProxyServer {
    /**
     * An inline playlist kept by urlFor: its text, the URL used to resolve relative entries, the
     * referer and headers to forward, and its creation time in milliseconds, used for expiry and
     * eviction.
     */
    private data class Playlist(val text: String, val url: String, val referer: String?, val headers: Map<String, String>?, val created: Long)

    /**
     * Serves remote media requests that are not images. Daemon threads keep idle pools from
     * holding the process open.
     */
    private val pool = Executors.newFixedThreadPool(12) { Thread(it, "media-request").apply { isDaemon = true } }
    /**
     * Only reads the request line and picks a lane; UI requests are also fully served on these
     * threads.
     */
    private val ingress = Executors.newFixedThreadPool(8) { Thread(it, "proxy-ingress").apply { isDaemon = true } }
    /**
     * Serves cached files other than covers, so local reads are not queued behind slow remote
     * fetches.
     */
    private val localPool = Executors.newFixedThreadPool(6) { Thread(it, "local-media-request").apply { isDaemon = true } }
    /**
     * Serves cached covers and upstream requests marked img=1.
     */
    private val imagePool = Executors.newFixedThreadPool(6) { Thread(it, "image-request").apply { isDaemon = true } }
    /**
     * Short timeouts (5 s to connect, 12 s for the whole call) let stalled image fetches fail
     * quickly and free the image lane.
     */
    private val imageClient = Http.client.newBuilder()
        .connectTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
        .callTimeout(12, java.util.concurrent.TimeUnit.SECONDS)
        .build()
    /**
     * Set by the owner. It maps an asset name to its bytes or returns null, and handle only calls
     * it for names listed in uiTypes.
     */
    @Volatile var uiReader: ((String) -> ByteArray?)? = null
    /**
     * Allow-list for UI assets: a name missing here gets 404 even if uiReader could load it. The
     * value becomes the Content-Type, with a charset appended.
     */
    private val uiTypes = mapOf(
        "index.html" to "text/html", "app.css" to "text/css", "core.js" to "application/javascript",
        "pages.js" to "application/javascript", "category.js" to "application/javascript",
        "player.js" to "application/javascript", "logvar.js" to "application/javascript",
        "cast.js" to "application/javascript", "data-app.js" to "application/javascript",
        "lan-transfer.js" to "application/javascript", "watch-together.js" to "application/javascript", "" to "image/svg+xml",
        "" to "application/javascript",
        "vendor/hls.min.js" to "application/javascript",
        "layout-editor.js" to "application/javascript",
        "enhance-wasm.js" to "application/javascript",
        "fast-enhance.js" to "application/javascript", "cover-default.svg" to "image/svg+xml",
        "wechat-pay.png" to "image/png", "alipay-pay.jpg" to "image/jpeg",
        "enhance.wasm" to "application/wasm",
    )

    /**
     * callTimeout 0 removes the overall call limit so long streams are not cut off, while the 60 s
     * read timeout still ends stalled transfers.
     */
    private val mediaClient = Http.client.newBuilder()
        .readTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
        .callTimeout(0, java.util.concurrent.TimeUnit.MILLISECONDS).build()
    private val meter = PlaybackMeter()
    /**
     * Random per instance. The UI path, the cache path and the t query parameter must each carry
     * it before anything is served.
     */
    val accessToken = java.util.UUID.randomUUID().toString()
    /**
     * Used only when cachedOpen is null. It is called with the cache id and file name, and the
     * returned file is opened read-only here.
     */
    @Volatile var cachedFile: ((String, String) -> File?)? = null

    /**
     * Preferred over cachedFile; it returns an already opened file, which handle closes after
     * serving.
     */
    @Volatile var cachedOpen: ((String, String) -> java.io.RandomAccessFile?)? = null

    val uiUrl: String get() = base + "/ui/" + token + "/index.html"
    /**
     * Returns the meter's rate for an id that prepare returned when measure was true.
     */
    fun speed(id: String): Long? = meter.rate(id)
    /**
     * Concurrent because urlFor adds entries on caller threads while handle reads them on worker
     * threads.
     */
    private val playlists = java.util.concurrent.ConcurrentHashMap<String, Playlist>()
    private var server: ServerSocket? = null
    /**
     * Stays 0 until start binds the listener.
     */
    var port = 0
        private set
    val base: String get() = "http://127.0.0.1:$port"

    /**
     * Yields a path that splits on '/' into exactly six segments, which the cache route in handle
     * requires, so id and name must not contain '/'.
     */
    fun cacheUrl(id: String, name: String) = "$base/p/cache/$token/$id/$name"

    fun start() {
        // A second call does nothing while a listener exists.
        if (server != null) return
        // Port 0 lets the system choose a free port; the backlog is 64, and binding to loopback
        // keeps other hosts out.
        val listener = ServerSocket(0, 64, InetAddress.getByName("127.0.0.1"))
        server = listener
        port = listener.localPort
        // Accepts until the listener is closed; any accept failure, including the one close
        // causes, ends the loop.
        Thread({
            while (!listener.isClosed) try {
                val socket = listener.accept()
                ingress.execute {
                    try {
                        // Allows 5 s for the request line; handle raises the limit to 60 s once
                        // the request is dispatched.
                        socket.soTimeout = 5_000
                        val input = java.io.BufferedInputStream(socket.getInputStream())
                        // Only the request line is read here; the headers are read by handle.
                        val requestLine = readLine(input) ?: run { socket.close(); return@execute }
                        // A malformed line without a second token still gets a lane, and handle
                        // returns early for it.
                        val target = requestLine.split(" ").getOrElse(1) { "" }
                        val ui = target.startsWith("/ui/")
                        // Cached covers and image requests go to the image lane, other cached files to the local lane.
                        val cache = target.startsWith("/p/cache/")
                        val cachedCover = cache && LanCachePolicy.coverName.matches(target.substringBefore('?').substringAfterLast('/'))
                        val lane = when {
                            cachedCover -> imagePool
                            cache -> localPool
                            // For example, "/p?t=…&u=…&img=1" takes the image lane; the flag may
                            // sit anywhere in the query.
                            target.substringAfter('?').split('&').contains("img=1") -> imagePool
                            else -> pool
                        }
                        // UI requests are served here without a second handoff, then the socket is
                        // closed.
                        if (ui) {
                            handle(socket, input, requestLine)
                            try {
                                socket.close()
                            } catch (_: Throwable) {
                            }
                        } else lane.execute {
                            try {
                                handle(socket, input, requestLine)
                            } catch (e: Throwable) {
                            } finally {
                                try {
                                    socket.close()
                                } catch (_: Throwable) {
                                }
                            }
                        }
                    } catch (e: Throwable) {
                        try {
                            socket.close()
                        } catch (_: Throwable) {
                        }
                    }
                }
            } catch (e: Throwable) {
                break
            }
        }, "media-proxy").apply { isDaemon = true }.start()
    }

    /**
     * Closing the listener makes accept throw, which stops the accept thread. shutdownNow
     * interrupts the workers, and clearing playlists makes old list ids answer 404.
     */
    fun close() {
        server?.close()
        ingress.shutdownNow()
        imagePool.shutdownNow()
        localPool.shutdownNow()
        pool.shutdownNow()
        playlists.clear()
    }

    private val token = accessToken
    /**
     * Turns any Throwable into null; used where request input may be malformed, such as Base64
     * values and JSON in the query.
     */
    private inline fun <T> swallow(block: () -> T): T? = try {
        block()
    } catch (e: Throwable) {
        null
    }

    /**
     * The URL-safe alphabet without padding keeps values intact in a query string; handle
     * URL-decodes each parameter and then applies dec.
     */
    private fun enc(s: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray())
    private fun dec(s: String) = String(Base64.getUrlDecoder().decode(s))

    /**
     * Returns one of two URL forms. Playlist text starting with #EXTM3U is stored and referenced
     * by id; otherwise the upstream URL, referer and headers are encoded into the query. It throws
     * for an unparsable URL or one with embedded credentials.
     */
    fun urlFor(url: String, referer: String?, headers: Map<String, String>?, playlist: String? = null, hls: Boolean = false, meterId: String? = null): String {
        val parsedUrl = url.toHttpUrlOrNull() ?: error("播放地址无效")
        require(parsedUrl.username.isEmpty() && parsedUrl.password.isEmpty()) { "播放地址不可包含用户名密码" }
        if (playlist != null && playlist.trimStart('\uFEFF', ' ', '\t', '\r', '\n').startsWith("#EXTM3U")) {
            // 4 shl 20 is 4,194,304 characters.
            require(playlist.length <= 4 shl 20) { "播放列表过大" }
            val now = System.currentTimeMillis()
            // Drops entries older than 6 hours (21,600,000 ms) on each new store.
            playlists.entries.removeIf { now - it.value.created > 6 * 60 * 60_000L }
            // Once 64 entries remain, the oldest is removed before the new one is added.
            if (playlists.size >= 64) playlists.entries.minByOrNull { it.value.created }?.let { playlists.remove(it.key) }
            val id = java.util.UUID.randomUUID().toString()
            playlists[id] = Playlist(playlist, parsedUrl.toString(), referer, headers, now)
            // Only the token, list id and meter id go into this URL; the upstream URL and headers
            // stay in the map.
            return "$base/p/stream.m3u8?t=$token&list=$id" + (meterId?.let { "&meter=$it" } ?: "")
        }
        // The path suffix matters downstream: handle treats a target ending in .m3u8 as a
        // playlist, so /stream.m3u8 forces a rewrite even when the upstream reports another type.
        val isHls = hls || parsedUrl.encodedPath.endsWith(".m3u8", true) || parsedUrl.encodedPath.endsWith(".m3u", true)
        val ep = if (isHls) "/stream.m3u8" else if (parsedUrl.encodedPath.endsWith(".mp4", true)) "/stream.mp4" else ""
        val query = StringBuilder(base + "/p" + ep + "?t=" + token + "&u=").append(enc(parsedUrl.toString()))
        if (!referer.isNullOrEmpty()) query.append("&r=").append(enc(referer))
        // The headers travel as an encoded JSON object, which handle rebuilds with JSONObject
        // before copying them onto the upstream request.
        if (!headers.isNullOrEmpty()) query.append("&h=").append(enc(org.json.JSONObject(headers).toString()))
        meterId?.let { query.append("&meter=").append(it) }
        return query.toString()
    }

    /**
     * Decides whether url is HLS and returns a JSON object with the proxy url, the hls flag, any
     * probed mime type and the meter id. The network probe runs only when nothing marks the stream
     * as HLS and the URL lacks a common video extension.
     */
    fun prepare(url: String, referer: String?, headers: Map<String, String>, playlist: String?, declaredHls: Boolean, measure: Boolean = false): org.json.JSONObject {
        // The probe gets its own 12 s overall limit.
        val resolver = Http.client.newBuilder()
            .callTimeout(12, java.util.concurrent.TimeUnit.SECONDS).build()
        var hls = declaredHls || (!playlist.isNullOrBlank()) || url.substringBefore('?').endsWith(".m3u8", true)
        var mime = ""
        // For example, "a.mp4?x=1" and "b.mkv" match, so they skip the probe; "c.php?id=2" does
        // not.
        if (!hls && !Regex("\\.(mp4|m4v|mov|webm|mkv|flv)(\\?|#|$)", RegexOption.IGNORE_CASE).containsMatchIn(url)) {
            val request = Request.Builder().url(url).header("User-Agent", Http.DEFAULT_UA).apply {
                if (!referer.isNullOrBlank()) header("Referer", referer)
                headers.forEach { (k, v) -> header(k, v) }
            }.build()
            // Probe the URL to find out whether it serves a playlist.
            resolver.newCall(request).execute().use {
                // A non-2xx reply fails preparation with its status code in the message.
                if (!it.isSuccessful) throw IllegalArgumentException("HTTP " + it.code)
                mime = it.header("Content-Type").orEmpty()
                // Three signals count as a playlist: a type containing "mpegurl", a final URL
                // after redirects ending in .m3u8, or a body starting with #EXTM3U. peekBody reads
                // the first 32 bytes without consuming them.
                hls = mime.contains("mpegurl", true) || it.request.url.encodedPath.endsWith(".m3u8", true) ||
                    it.peekBody(32).string().removePrefix("\uFEFF").trimStart().startsWith("#EXTM3U")
                // An HTML page is not accepted as media.
                if (!hls && mime.contains("text/html", true)) throw IllegalArgumentException("播放地址返回网页，请检查登录或线路")
            }
        }
        // A meter id is opened only on request and is then carried through every rewritten
        // playlist entry.
        val meterId = if (measure) meter.open() else null
        // mime stays empty when no probe ran.
        return org.json.JSONObject().put("url", urlFor(url, referer, headers, playlist, hls, meterId)).put("hls", hls).put("mime", mime).put("meter", meterId)
    }

    /**
     * Reads the remaining headers and serves one of three routes: UI assets, cached files, or
     * token-checked /p requests for inline playlists and upstream fetches. It writes every
     * response with Connection: close, and the caller closes the socket.
     */
    private fun handle(socket: Socket, input: java.io.BufferedInputStream, requestLine: String) {
        // 60 s per blocking read, so long uploads of media through out are not bounded by the 5 s
        // line timeout.
        socket.soTimeout = 60_000
        val parts = requestLine.split(" ")
        // Returns without writing anything; the caller then closes the socket.
        if (parts.size < 2) return
        val method = parts[0]
        val target = parts[1]
        val requestHeaders = HashMap<String, String>()
        // Stops at the blank line or at end of stream. Names are lowercased, the last duplicate
        // wins, and lines without a colon after the first character are ignored.
        while (true) {
            val h = readLine(input) ?: break
            if (h.isEmpty()) break
            val colon = h.indexOf(':')
            if (colon > 0) requestHeaders[h.substring(0, colon).trim().lowercase()] = h.substring(colon + 1).trim()
        }
        val out = socket.getOutputStream()
        if (target.startsWith("/ui/" + token + "/")) {
            val asset = target.substringAfter("/ui/" + token + "/").substringBefore('?')
            val type = uiTypes[asset]
            // A 404 is sent when the name is not allow-listed, the method is not GET or HEAD, no
            // reader is set, or the reader returns null.
            val data = if (type == null || method !in listOf("GET", "HEAD")) null else uiReader?.invoke(asset)
            val httpHead = if (data == null) "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
            else "HTTP/1.1 200 OK\r\nContent-Type: $type; charset=utf-8\r\nContent-Length: ${data.size}\r\n" +
                "Cache-Control: no-store\r\nReferrer-Policy: no-referrer\r\n" +
                "Content-Security-Policy: default-src 'self'; script-src 'self' 'unsafe-inline' 'wasm-unsafe-eval' blob:; style-src 'self' 'unsafe-inline'; img-src 'self' data: blob:; media-src 'self' blob: data:; connect-src 'self' blob:; worker-src 'self' blob:; frame-src 'self' about:; object-src 'none'; base-uri 'none'\r\n" +
                "X-Content-Type-Options: nosniff\r\nConnection: close\r\n\r\n"
            out.write(httpHead.toByteArray())
            // HEAD gets the same headers, Content-Length included, but no body.
            if (method == "GET" && data != null) out.write(data)
            out.flush()
            return
        }
        // Any path outside the known routes gets 404 before any token check, since nothing is
        // served for it.
        if (!target.startsWith("/p/") && !target.startsWith("/p?")) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            out.flush()
            return
        }
        val q = HashMap<String, String>()
        // Values are URL-decoded; pairs without '=' or with an empty name are dropped, and a
        // repeated key keeps its last value.
        target.substringAfter('?', "").split("&").forEach { p ->
            val i = p.indexOf('=')
            if (i > 0) q[p.substring(0, i)] = java.net.URLDecoder.decode(p.substring(i + 1), "UTF-8")
        }
        if (target.startsWith("/p/cache/")) {
            val segments = target.substringBefore('?').split('/')
            // For example, "/p/cache/TOKEN/ID/NAME" splits into "", "p", "cache", TOKEN, ID, NAME.
            // The token is checked in the path here rather than in the t parameter.
            if (segments.size != 6 || segments[3] != token || method !in listOf("GET", "HEAD")) {
                handleEmptyResponse(out, "403 Forbidden")
                return
            }
            val file = segments[5]
            val open = cachedOpen
            // With cachedFile, a file that cannot be opened is treated like a missing one and gets
            // 404.
            val cached = if (open != null) open(segments[4], file)
            else cachedFile?.invoke(segments[4], file)?.let {
                swallow { java.io.RandomAccessFile(it, "r") }
            }
            if (cached == null) {
                handleEmptyResponse(out, "404 Not Found")
                return
            }
            // use closes the file on every return path below.
            cached.use {
                // The partial playlist is sent whole, without range support.
                if (file == "partial.m3u8") {
                    // The cached partial playlist is served as stored.
                    val text = ByteArray(it.length().toInt()).also(it::readFully)
                    val header = "HTTP/1.1 200 OK\r\nContent-Type: application/vnd.apple.mpegurl\r\nContent-Length: ${text.size}\r\n" +
                        "Cache-Control: no-store\r\nAccess-Control-Allow-Origin: *\r\nConnection: close\r\n\r\n"
                    out.write(header.toByteArray())
                    if (method == "GET") out.write(text)
                    out.flush()
                    return
                }
                // Range handling, for a 1000-byte file: "bytes=200-" serves 200..999,
                // "bytes=200-5000" clamps to 200..999, "bytes=-100" serves 900..999, and
                // "bytes=500-100" gets 416.
                val total = it.length()
                val last = total - 1
                var start = 0L
                var end = last
                var ranged = false
                requestHeaders["range"]?.let { h ->
                    val match = Regex("bytes=(\\d*)-(\\d*)").matchEntire(h)
                    // Multiple ranges such as "bytes=0-1,5-6" fail matchEntire and get 416, as
                    // does any Range on an empty file.
                    if (match == null || total == 0L) {
                        val rejected = "HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */$total\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        out.write(rejected.toByteArray())
                        out.flush()
                        return
                    }
                    val first = match.groupValues[1]
                    val second = match.groupValues[2]
                    // An empty start means a suffix range of the last N bytes.
                    if (first.isEmpty()) start = (total - (second.toLongOrNull() ?: 0)).coerceAtLeast(0)
                    else {
                        // A start too large for Long becomes total, so it is rejected as out of
                        // range.
                        start = first.toLongOrNull() ?: total
                        // An end too large for Long becomes -1, which puts start past end and is
                        // rejected.
                        if (second.isNotEmpty()) end = minOf(end, second.toLongOrNull() ?: -1)
                    }
                    if (start < 0 || start > end || start >= total) {
                        val rejected = "HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */$total\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        out.write(rejected.toByteArray())
                        out.flush()
                        return
                    }
                    ranged = true
                }
                // Without a Range header an empty file gives end -1 and length 0, so it returns
                // 200 with no body.
                val length = (end - start + 1).coerceAtLeast(0)
                val ext = file.substringAfterLast('.')
                // Unknown extensions are sent as video/mp4.
                val type = when (ext) {
                    "m3u8" -> "application/vnd.apple.mpegurl"
                    "ts" -> "video/mp2t"
                    "png" -> "image/png"
                    "jpg" -> "image/jpeg"
                    "gif" -> "image/gif"
                    "bin" -> "application/octet-stream"
                    "webp" -> "image/webp"
                    else -> "video/mp4"
                }
                // Only cover files may be cached by the client, for 300 s.
                val cacheControl = if (LanCachePolicy.coverName.matches(file)) "private, max-age=300" else "no-store"
                val head = StringBuilder(if (ranged) "HTTP/1.1 206 Partial Content\r\n" else "HTTP/1.1 200 OK\r\n")
                head.append("Content-Type: $type\r\nContent-Length: $length\r\nAccept-Ranges: bytes\r\nAccess-Control-Allow-Origin: *\r\nCache-Control: $cacheControl\r\nConnection: close\r\n")
                if (ranged) head.append("Content-Range: bytes $start-$end/$total\r\n")
                head.append("\r\n")
                out.write(head.toString().toByteArray())
                if (method == "GET") {
                    it.seek(start)
                    // Copies in 256 KiB chunks and stops early if the file ends before length
                    // bytes.
                    val buffer = ByteArray(256 * 1024)
                    var remaining = length
                    while (remaining > 0) {
                        val read = it.read(buffer, 0, minOf(remaining, buffer.size.toLong()).toInt())
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        remaining -= read
                    }
                }
                out.flush()
            }
            return
        }
        // Every remaining /p route requires the t parameter to equal the token.
        if (q["t"] != token) {
            handleEmptyResponse(out, "403 Forbidden")
            return
        }
        // The CORS preflight is answered before the method check, and it allows private-network
        // access for pages calling this loopback server.
        if (method == "OPTIONS") {
            out.write(("HTTP/1.1 204 No Content\r\nAccess-Control-Allow-Origin: *\r\nAccess-Control-Allow-Methods: GET, HEAD, OPTIONS\r\n" +
                "Access-Control-Allow-Headers: Range, Content-Type\r\nAccess-Control-Allow-Private-Network: true\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").toByteArray())
            out.flush()
            return
        }
        if (method != "GET" && method != "HEAD") {
            handleEmptyResponse(out, "405 Method Not Allowed")
            return
        }
        // Rewriting on every request makes entries carry the current port and token. An unknown or
        // evicted id gets 404.
        q["list"]?.let { id ->
            val entry = playlists[id] ?: return handleEmptyResponse(out, "404 Not Found")
            val headers = entry.headers?.let { org.json.JSONObject(it) }
            // A stored map is converted to JSON so it fits rewritePlaylist's header form.
            val body = rewritePlaylist(entry.text.removePrefix("\uFEFF"), entry.url, entry.referer, headers, q["meter"]).toByteArray()
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/vnd.apple.mpegurl\r\nContent-Length: ${body.size}\r\n" +
                "Access-Control-Allow-Origin: *\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n").toByteArray())
            if (method == "GET") out.write(body)
            out.flush()
            return
        }
        // A value that fails to decode becomes null and falls into the 400 below.
        val upstream = q["u"]?.let { swallow { dec(it) } }
        if (upstream.isNullOrEmpty() || !upstream.startsWith("http")) {
            out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            out.flush()
            return
        }
        val ref = q["r"]?.let { swallow { dec(it) } }
        // An h value that fails to decode or parse is dropped, and the request goes out without
        // those headers.
        val extraHeaders = q["h"]?.let { swallow { org.json.JSONObject(dec(it)) } }
        val builder = Request.Builder().url(upstream)
        // Order matters: header() replaces earlier values, so the caller's extra headers override
        // the default User-Agent, and the client's Range and If-Range override the extras.
        if (q["img"] == "1") builder.header("Accept", "image/avif,image/webp,image/apng,image/*,*/*;q=0.8")
        builder.header("User-Agent", Http.DEFAULT_UA)
        if (!ref.isNullOrEmpty()) builder.header("Referer", ref)
        extraHeaders?.keys()?.forEach { key -> builder.header(key, extraHeaders.optString(key)) }
        if (q.containsKey("captchaNonce")) builder.header("Cache-Control", "no-cache, no-store")
        requestHeaders["range"]?.let { builder.header("Range", it) }
        requestHeaders["if-range"]?.let { builder.header("If-Range", it) }
        // Forwarding identity only when asked stops OkHttp from adding gzip itself, so byte ranges
        // and lengths refer to the raw body.
        if (requestHeaders["accept-encoding"] == "identity") builder.header("Accept-Encoding", "identity")
        if (method == "HEAD") builder.head()
        val imageRequest = q["img"] == "1"
        try {
            (if (imageRequest) imageClient else mediaClient).newCall(builder.build()).execute().use { response ->
                val finalUrl = response.request.url.toString()
                // A missing Content-Type is guessed from the final URL's path.
                var contentType = response.header("Content-Type") ?: guessType(finalUrl)
                // Image requests with a generic binary type fall back to the type named by the path.
                if (q["img"] == "1" && contentType.startsWith("application/octet-stream")) contentType = guessType(finalUrl)
                val body = response.body
                // Anything other than a successfully fetched playlist body is streamed through unchanged.
                if (q["img"] == "1" || !response.isSuccessful || method != "GET" ||
                    (!contentType.contains("mpegurl", true) &&
                        !contentType.contains("m3u", true) &&
                        !finalUrl.substringBefore('?').endsWith(".m3u8", true) &&
                        !target.substringBefore('?').endsWith(".m3u8", true) &&
                        !response.peekBody(32).string().removePrefix("\uFEFF").trimStart().startsWith("#EXTM3U")) ||
                    body == null) {
                    // Content-Length is sent only when known; otherwise Connection: close marks
                    // the end of the body.
                    val len = body?.contentLength() ?: -1
                    val head = StringBuilder("HTTP/1.1 ${response.code} ${reason(response.code)}\r\n")
                    head.append("Content-Type: $contentType\r\n")
                    if (len >= 0) head.append("Content-Length: $len\r\n")
                    response.header("Content-Range")?.let { head.append("Content-Range: $it\r\n") }
                    // ETag and Last-Modified are passed on so the client can validate If-Range
                    // requests.
                    for (name in listOf("ETag", "Last-Modified")) response.header(name)?.let { head.append("$name: $it\r\n") }
                    // Captcha responses are never cached; successful images may be cached
                    // privately for 86400 s (one day).
                    if (q.containsKey("captchaNonce")) head.append("Cache-Control: no-store\r\n")
                    else if (q["img"] == "1" && response.isSuccessful && contentType.startsWith("image/")) head.append("Cache-Control: private, max-age=86400\r\n")
                    head.append("Accept-Ranges: bytes\r\nAccess-Control-Allow-Origin: *\r\nAccess-Control-Expose-Headers: Content-Range, Content-Length, Accept-Ranges\r\nConnection: close\r\n\r\n")
                    out.write(head.toString().toByteArray())
                    if (method == "HEAD" || body == null) {
                        out.flush()
                        return
                    }
                    val stream = body.byteStream()
                    val buffer = ByteArray(32 * 1024)
                    while (true) {
                        val read = stream.read(buffer)
                        if (read < 0) break
                        // Each chunk is added to the meter under the request's meter id, which may
                        // be null.
                        meter.add(q["meter"], read)
                        out.write(buffer, 0, read)
                    }
                    out.flush()
                    return
                }
                // Playlist entries are rewritten so they are fetched through this proxy as well.
                val text = body.string().removePrefix("\uFEFF")
                // A response that looked like a playlist but has no #EXTM3U header, for example an
                // HTML page at a .m3u8 path, gets 502.
                if (!text.trimStart().startsWith("#EXTM3U")) {
                    handleEmptyResponse(out, "502 Bad Gateway")
                    return
                }
                val playlistBytes = rewritePlaylist(text, finalUrl, ref, extraHeaders, q["meter"]).toByteArray()
                // The upstream status code is kept for the rewritten playlist.
                val head = StringBuilder("HTTP/1.1 ${response.code}" + " ${reason(response.code)}\r\n")
                head.append("Content-Type: application/vnd.apple.mpegurl\r\n")
                head.append("Content-Length: ${playlistBytes.size}\r\n")
                head.append("Access-Control-Allow-Origin: *\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n")
                out.write(head.toString().toByteArray())
                out.write(playlistBytes)
                out.flush()
            }
        } catch (e: Throwable) {
            // Any failure, such as connect errors, timeouts or a client disconnect, ends in an
            // attempted 502; a second failure while writing it is ignored.
            try {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
                out.flush()
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * code must include the reason phrase, for example "404 Not Found".
     */
    private fun handleEmptyResponse(stream: OutputStream, code: String) {
        stream.write("HTTP/1.1 $code\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
        stream.flush()
    }

    /**
     * Rewrites each URI line, and each URI="…" attribute on tag lines, into a proxy URL from
     * urlFor with the same referer, headers and meter id. Nested playlists whose paths end in
     * .m3u8 get /stream.m3u8 URLs and are rewritten again when fetched. Lines are rejoined with
     * "\n", so CRLF input comes back with LF line endings.
     */
    private fun rewritePlaylist(text: String, baseUrl: String, referer: String?, extras: org.json.JSONObject?, meterId: String?): String {
        val headers = HashMap<String, String>()
        if (extras != null) for (key in extras.keys()) headers[key] = extras.optString(key)
        val uriRegex = Regex("URI=\"([^\"]+)\"")
        fun proxyUri(uri: String): String {
            val target = uri.trim()
            if (target.isEmpty()) return uri
            // Relative entries are resolved against the playlist URL.
            val absolute = if (target.startsWith("http")) target else baseUrl.toHttpUrlOrNull()?.resolve(target)?.toString() ?: target
            if (absolute.startsWith("data:")) return absolute
            val parsed = try { java.net.URI(absolute) } catch (_: Throwable) { null } ?: return uri
            // URIs with other schemes, or that fail to parse, are left exactly as written.
            if (parsed.scheme !in listOf("http", "https")) return uri
            val referenceHost = java.net.URI(baseUrl).host
            // Credentials are not forwarded to other hosts.
            val nextHeaders = if (parsed.host.equals(referenceHost, ignoreCase = true)) headers
            else headers.filterKeys { !it.equals("Authorization", true) && !it.equals("Cookie", true) && !it.equals("Proxy-Authorization", true) }
            // Exceptions from urlFor, for example on URLs with credentials, propagate to the
            // caller.
            return urlFor(absolute, referer, nextHeaders, null, false, meterId)
        }
        return text.lineSequence().joinToString("\n") { line ->
            val trimmed = line.trim()
            when {
                trimmed.startsWith("#") -> uriRegex.replace(line) { match ->
                    "URI=\"${proxyUri(match.groupValues[1])}\""
                }
                trimmed.isEmpty() -> line
                else -> proxyUri(trimmed)
            }
        }
    }

    private fun guessType(url: String): String {
        // Only the path before '?' is checked, case-insensitively.
        val lower = url.substringBefore('?').lowercase()
        return when {
            lower.endsWith(".m3u8") -> "application/vnd.apple.mpegurl"
            lower.endsWith(".mp4") -> "video/mp4"
            lower.endsWith(".ts") -> "video/mp2t"
            lower.endsWith(".m4s") -> "video/mp4"
            lower.endsWith(".jpg") || lower.endsWith(".jpeg") -> "image/jpeg"
            lower.endsWith(".png") -> "image/png"
            lower.endsWith(".webp") -> "image/webp"
            lower.endsWith(".gif") -> "image/gif"
            lower.endsWith(".key") -> "application/octet-stream"
            else -> "application/octet-stream"
        }
    }

    private fun reason(code: Int) = when (code) {
        200 -> ""
        206 -> "Partial Content"
        301 -> "Moved Permanently"
        302 -> "Found"
        304 -> "Not Modified"
        400 -> "Bad Request"
        403 -> "Forbidden"
        404 -> "Not Found"
        416 -> "Range Not Satisfiable"
        500 -> "Internal Server Error"
        else -> "Status"
    }

    /** Reads one line byte by byte so the rest of the stream stays unread; a trailing CR is dropped. */
    private fun readLine(input: InputStream): String? {
        val line = StringBuilder()
        var previous = -1
        while (true) {
            val value = input.read()
            // At end of stream, a partial line is returned as it is, and an empty one returns
            // null, which callers treat as end of request.
            if (value < 0) return if (line.isEmpty()) null else line.toString()
            if (value == '\n'.code) {
                // A CR is dropped only when it comes right before the LF.
                if (previous == '\r'.code) line.setLength(line.length - 1)
                return line.toString()
            }
            // Lines are capped at 65,536 characters; a longer one throws, and the callers' catch
            // blocks close the socket.
            require(line.length < 64 * 1024) { "" }
            // Each byte maps to the char with the same code, so non-ASCII bytes are not decoded as
            // UTF-8.
            line.append(value.toChar())
            previous = value
        }
    }
}
