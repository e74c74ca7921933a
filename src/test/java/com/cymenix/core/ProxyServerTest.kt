/*
 * Runs the core's local HTTP proxy against a MockWebServer upstream and against episode files on
 * disk. start writes three cached episodes and downloads.json before newCore(dir), so the core
 * sees them when it is created; stop closes the core and the upstream. Tests fetch proxy URLs with
 * OkHttp and record each upstream request in seen by path, which shows the Range, Referer and
 * custom headers that were forwarded. The tests cover remote media, playlists, probing, images,
 * cached files, the UI page and LanCachePolicy checks.
 */
package com.cymenix.core

import com.cymenix.*
import java.io.File
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.mockwebserver.*
import okio.Buffer
import org.json.JSONArray
import org.junit.*
import org.junit.Assert.*

class ProxyServerTest {
    private val dir = tempDir()
    private val up = MockWebServer()
    private val seen = ConcurrentHashMap<String, RecordedRequest>()
    // Byte i holds i mod 256, so any range slice can be checked with copyOfRange.
    private val video = ByteArray(4000) { it.toByte() }
    // The eight-byte PNG signature followed by one extra byte.
    private val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 1)
    private val http = OkHttpClient()
    private lateinit var core: Core
    // Three UUID-shaped ids that differ only in their first group.
    private val ids = (1..3).map { "0000000$it-0000-0000-0000-000000000000" }

    @Before fun start() {
        up.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // A later request to the same path overwrites the earlier record.
                val path = request.requestUrl!!.encodedPath.also { seen[it] = request }
                // Parses a closed "bytes=a-b" range into [a, b]; upstream only gets such ranges in
                // these tests.
                val range = request.getHeader("Range")?.removePrefix("bytes=")?.split('-')?.map(String::toInt)
                return when (path) {
                    "/v.mp4" -> if (range == null) MockResponse().setBody(Buffer().write(video))
                    else MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes ${range[0]}-${range[1]}/4000")
                        .setBody(Buffer().write(video.copyOfRange(range[0], range[1] + 1)))
                    "/a/list.m3u8" -> MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl")
                        .setBody("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"k.key\"\n#EXTINF:4,\ns0.ts\n#EXTINF:4,\n${up.url("/b/s1.ts")}\n#EXT-X-ENDLIST\n")
                    "/play" -> MockResponse().setHeader("Content-Type", "text/plain").setBody("#EXTM3U\n#EXTINF:4,\ns.ts\n")
                    "/watch" -> MockResponse().setHeader("Content-Type", "text/html").setBody("<html></html>")
                    "/i.png" -> MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(Buffer().write(png))
                    else -> MockResponse().setBody("seg$path")
                }
            }
        }
        up.start(InetAddress.getByName("127.0.0.1"), 0)
        // Three cached episodes: a complete HLS one with a cover, a complete MP4 and a paused HLS one.
        val root = File(dir, "downloads")
        fun files(id: String, vararg named: Pair<String, ByteArray>) = File(root, id).run { mkdirs(); named.forEach { (n, b) -> File(this, n).writeBytes(b) } }
        files(ids[0], "index.m3u8" to "#EXTM3U\n#EXTINF:4,\npart-0.ts\n#EXT-X-ENDLIST".toByteArray(), "part-0.ts" to video, "cover.png" to png)
        files(ids[1], "media.mp4" to video, "validator.txt" to "\"e\"".toByteArray())
        files(ids[2], "partial.m3u8" to "#EXTM3U\n#EXT-X-PLAYLIST-TYPE:EVENT\n#EXTINF:4,\npart-0.ts\n".toByteArray(), "part-0.ts" to video)
        // The status field separates the two complete episodes from the paused HLS one.
        File(dir, "downloads.json").writeText(JSONArray(listOf(json("id" to ids[0], "type" to "hls", "status" to "completed"),
            json("id" to ids[1], "type" to "mp4", "status" to "completed"), json("id" to ids[2], "type" to "hls", "status" to "paused"))).toString())
        // The core is built only after the files exist, so it picks up the cached episodes.
        core = newCore(dir)
    }

    @After fun stop() { core.close(); up.shutdown() }

    private fun get(url: String, range: String? = null): Response =
        http.newCall(Request.Builder().url(url).apply { range?.let { header("Range", it) } }.build()).execute()
    private fun text(url: String) = get(url).use { assertEquals(200, it.code); it.body!!.string() }
    // Each proxy URL must point at the proxy's /p endpoint on 127.0.0.1.
    private fun proxied(vararg p: Pair<String, Any?>) = (core.call("proxy.url", json(*p)) as String)
        .also { assertTrue(it, it.startsWith("http://127.0.0.1:${core.proxy.port}/p")) }

    @Test fun mediaAndPlaylistsStreamThroughTheProxy() {
        val mp4 = proxied("url" to up.url("/v.mp4").toString())
        get(mp4, "bytes=10-19").use { assertEquals(206, it.code); assertArrayEquals(video.copyOfRange(10, 20), it.body!!.bytes()) }
        // The client's range reaches upstream unchanged.
        assertEquals("bytes=10-19", seen["/v.mp4"]!!.getHeader("Range"))
        // Referer and extra headers given here are expected on the upstream requests for the
        // playlist's entries.
        val list = text(proxied("url" to up.url("/a/list.m3u8").toString(), "referer" to "http://ref.example/", "headers" to json("X-Key" to "1")))
        // Collects the rewritten segment lines and the key URI.
        val entries = list.lines().filter { it.isNotBlank() && !it.startsWith("#") } + Regex("URI=\"([^\"]+)\"").find(list)!!.groupValues[1]
        assertEquals(3, entries.size)
        // Relative s0.ts and k.key resolve against /a/, while absolute s1.ts keeps /b/; each entry
        // is itself a proxy URL.
        assertEquals(listOf("seg/a/s0.ts", "seg/b/s1.ts", "seg/a/k.key"), entries.map(::text))
        assertEquals("http://ref.example/", seen["/b/s1.ts"]!!.getHeader("Referer"))
        assertEquals("1", seen["/a/k.key"]!!.getHeader("X-Key"))
        // A playlist given inline is served from memory, its entries resolved against its URL.
        val inline = proxied("url" to up.url("/c/x.m3u8").toString(), "playlist" to "#EXTM3U\n#EXTINF:4,\nq.ts\n")
        assertTrue(inline.contains("list="))
        // Index 2 is the first segment line after #EXTM3U and #EXTINF; it resolves against /c/.
        assertEquals("seg/c/q.ts", text(text(inline).lines()[2]))
        // A wrong token is refused.
        get(mp4.replace("t=${core.proxy.accessToken}", "t=wrong")).use { assertEquals(403, it.code) }
    }

    @Test fun prepareProbesAndMeasures() {
        // Upstream labels this body text/plain, yet prepare treats it as HLS.
        val probed = core.call("proxy.prepare", json("url" to up.url("/play").toString())) as org.json.JSONObject
        assertTrue(probed.getBoolean("hls"))
        assertTrue(text(probed.getString("url")).contains("/p?t="))
        // An HTML page is refused with a message naming a web page.
        assertTrue(core.failure("proxy.prepare", json("url" to up.url("/watch").toString())).contains("网页"))
        // measure adds a meter id; after the full 4000 bytes pass through, proxy.speed reports a
        // positive value.
        val measured = core.call("proxy.prepare", json("url" to up.url("/v.mp4").toString(), "measure" to true)) as org.json.JSONObject
        assertFalse(measured.getBoolean("hls"))
        assertEquals(4000, get(measured.getString("url")).use { it.body!!.bytes().size })
        assertTrue((core.call("proxy.speed", json("meter" to measured.getString("meter"))) as Number).toLong() > 0)
    }

    @Test fun imagesTakeTheImageLane() {
        get(proxied("url" to up.url("/i.png").toString()) + "&img=1").use {
            assertEquals("image/png", it.header("Content-Type"))
            assertEquals("private, max-age=86400", it.header("Cache-Control"))
            assertTrue(seen["/i.png"]!!.getHeader("Accept")!!.startsWith("image/"))
        }
    }

    @Test fun cachedFilesAndThePage() {
        val hls = core.call("downloads.play", json("id" to ids[0])) as org.json.JSONObject
        assertTrue(hls.getBoolean("hls"))
        assertEquals(File(dir, "downloads/${ids[0]}/index.m3u8").readText(), text(hls.getString("url")))
        val part = hls.getString("url").replace("index.m3u8", "part-0.ts")
        get(part, "bytes=3990-").use {
            assertEquals(206, it.code); assertEquals("bytes 3990-3999/4000", it.header("Content-Range"))
            assertArrayEquals(video.copyOfRange(3990, 4000), it.body!!.bytes())
        }
        get(part, "bytes=4000-").use { assertEquals(416, it.code) }
        get(part.replace("part-0.ts", "cover.png")).use { assertEquals("image/png", it.header("Content-Type")) }
        val mp4 = (core.call("downloads.play", json("id" to ids[1])) as org.json.JSONObject).getString("url")
        get(mp4).use { assertEquals("video/mp4", it.header("Content-Type")); assertArrayEquals(video, it.body!!.bytes()) }
        get(mp4.replace("media.mp4", "validator.txt")).use { assertEquals(404, it.code) }
        val partial = core.call("downloads.play", json("id" to ids[2])) as org.json.JSONObject
        // The paused episode is flagged partial and served from partial.m3u8.
        assertTrue(partial.getBoolean("partial"))
        assertEquals(File(dir, "downloads/${ids[2]}/partial.m3u8").readText(), text(partial.getString("url")))
        // uiReader maps a file name to bytes; null means not found, so app.css gets 404.
        core.proxy.uiReader = { if (it == "index.html") "<p>".toByteArray() else null }
        get(core.proxy.uiUrl).use { assertEquals("text/html; charset=utf-8", it.header("Content-Type")); assertEquals("<p>", it.body!!.string()) }
        get(core.proxy.uiUrl.replace("index.html", "app.css")).use { assertEquals(404, it.code) }
    }

    @Test fun cachePolicyChecksEpisodes() {
        val d = File(dir, "ep").apply { mkdirs() }
        File(d, "index.m3u8").writeText("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"part-0.bin\"\n#EXTINF:4,\npart-1.ts\n#EXT-X-ENDLIST\n")
        File(d, "part-0.bin").writeBytes(ByteArray(16)); File(d, "part-1.ts").writeBytes(video); File(d, "playlist-id.txt").writeText("x")
        // 4016 = 16 key bytes + 4000 segment bytes; the playlist and playlist-id.txt are not
        // counted.
        assertEquals(4016L, LanCachePolicy.validate("hls", d, true))
        // Working files only pass in the app's own folders; an MP4 needs media.mp4; a named part must be there.
        assertThrows(IllegalArgumentException::class.java) { LanCachePolicy.validate("hls", d) }
        assertThrows(IllegalArgumentException::class.java) { LanCachePolicy.validate("mp4", d, true) }
        File(d, "part-1.ts").delete()
        assertThrows(IllegalArgumentException::class.java) { LanCachePolicy.validate("hls", d, true) }
        // imageExt reads the leading bytes: the PNG signature gives png, FF D8 FF gives jpg, and
        // other bytes give null.
        assertEquals(listOf("png", "jpg", null), listOf(png, byteArrayOf(-1, -40, -1, 0), "<html>".toByteArray()).map(LanCachePolicy::imageExt))
    }
}
