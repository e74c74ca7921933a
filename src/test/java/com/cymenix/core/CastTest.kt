package com.cymenix.core

import com.cymenix.call
import com.cymenix.failure
import com.cymenix.json
import com.cymenix.newCore
import com.cymenix.tempDir
import com.cymenix.stubs.RendererStandIn
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.UUID
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CastTest {
    private val tv = RendererStandIn(InetAddress.getByName("10.77.0.2"))
    private val media = MockWebServer()
    /**
     * A random id, so each test's download folder name is new.
     */
    private val cacheId = UUID.randomUUID().toString()
    // A finished HLS download as DownloadCenter restores it from downloads.json.
    private val core = newCore(tempDir().also { dir ->
        File(dir, "downloads.json").writeText(JSONArray().put(json("id" to cacheId, "status" to "completed", "type" to "hls")).toString())
        // The cached playlist lists two parts of 20.0 and 5.0 seconds; the duration of 25 checked
        // later is their sum.
        File(dir, "downloads/$cacheId").apply { mkdirs() }.let { f ->
            File(f, "index.m3u8").writeText("#EXTM3U\n#EXTINF:20.0,\npart-0.ts\n#EXTINF:5.0,\npart-1.ts\n#EXT-X-ENDLIST\n")
            File(f, "part-0.ts").writeText("CACHED0"); File(f, "part-1.ts").writeText("CACHED1")
        }
    })

    /**
     * Closes the core, the renderer and the media server after each test, so addresses and ports
     * are free for the next.
     */
    @After fun end() { core.close(); tv.close(); media.shutdown() }

    private fun status() = core.call("cast.status") as JSONObject
    private fun command(action: String, vararg more: Pair<String, Any>) = core.call("cast.command", json("action" to action, *more))

    @Test fun discoversLoadsPlainRelayedAndCachedMediaAndDrivesTheTv() {
        media.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (val path = request.path!!) {
                "/movie.mp4" -> MockResponse().setHeader("Content-Type", "video/mp4").setBody("MP4DATA")
                "/show/index.m3u8" -> MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl")
                    .setBody("#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXTINF:6.0,\na.ts\n#EXTINF:4.5,\nb.ts\n#EXT-X-ENDLIST\n")
                else -> MockResponse().setHeader("Content-Type", "video/mp2t").setBody("SEG$path")
            }
        }
        media.start(InetAddress.getByName("10.77.0.1"), 0)
        val found = core.call("cast.discover") as JSONArray
        // Discovery finds exactly one device: the renderer.
        assertEquals(1, found.length())
        val device = found.getJSONObject(0).getString("id")

        // A plain remote URL goes to the TV as it is, and the TV fetches it from the media server.
        val plain = media.url("/movie.mp4").toString()
        // A plain URL is handed to the TV unchanged, and the TV's single fetch returns the
        // server's bytes.
        assertEquals(plain, (core.call("cast.load", json("device" to device, "url" to plain, "title" to "电影")) as JSONObject)["url"])
        assertEquals("MP4DATA", String(tv.fetched.single().body))
        assertEquals("PLAYING", status()["state"])
        // After pause, seek to 3725 and volume 35, the status reports PAUSED_PLAYBACK with that
        // position and volume.
        command("pause"); command("seek", "position" to 3725); command("volume", "volume" to 35)
        status().let { assertEquals(listOf("PAUSED_PLAYBACK", 3725, 35), listOf(it["state"], it.getInt("position"), it.getInt("volume"))) }
        // Removes the plain fetch from the server's queue, so the three `takeRequest` calls below
        // see only relay traffic.
        media.takeRequest() // the TV's own fetch of the plain URL

        // relay: the TV fetches the playlist and its segments from the relay, which goes through the
        // local proxy with the media's referer and headers.
        tv.fetched.clear()
        // Relay mode: the media's referer and extra header must reach the media server on every
        // upstream request.
        val relayed = core.call("cast.load", json("device" to device, "relay" to true, "media" to json(
            "url" to media.url("/show/index.m3u8").toString(), "referer" to "https://site.example/", "headers" to json("X-Token" to "k")))) as JSONObject
        val url = relayed.getString("url")
        // The relay URL is on a 10.77.0.x address and has the form /c/<uuid>/<uuid>.m3u8.
        assertTrue(url, Regex("http://10\\.77\\.0\\.\\d:\\d+/c/[-0-9a-f]{36}/[-0-9a-f]{36}\\.m3u8").matches(url))
        // Three fetches, all 200: the playlist and its two segments.
        assertEquals(listOf(200, 200, 200), tv.fetched.map { it.status })
        // The segment bodies are the dispatcher's fallback "SEG" plus the path, so each one proves
        // which upstream path was fetched.
        assertEquals(listOf("SEG/show/a.ts", "SEG/show/b.ts"), tv.fetched.drop(1).map { String(it.body) })
        assertTrue(tv.fetched.drop(1).all { it.url.startsWith(url.substringBefore("/c/") + "/c/") })
        // Each of the three upstream requests (playlist, a.ts, b.ts) carries both the referer and
        // the X-Token value.
        repeat(3) { media.takeRequest().let { r -> assertEquals("https://site.example/" to "k", r.getHeader("Referer") to r.getHeader("X-Token")) } }
        // The playlist's 6.0 + 4.5 seconds reads as 10 through getInt.
        status().let { assertEquals(listOf("PLAYING", 10), listOf(it["state"], it.getInt("duration"))) }

        // cacheId: the TV fetches the finished download from this device, through a new relay.
        tv.fetched.clear()
        // A cached load gets its own relay URL; the TV's fetches after the playlist are the two
        // stored parts.
        val cached = (core.call("cast.load", json("device" to device, "cacheId" to cacheId)) as JSONObject).getString("url")
        assertEquals(listOf("CACHED0", "CACHED1"), tv.fetched.drop(1).map { String(it.body) })
        assertEquals(25, status().getInt("duration"))

        // The relay serves the renderer's address only.
        Socket().use { s ->
            val u = URI(cached)
            s.bind(InetSocketAddress("10.77.0.1", 0)); s.connect(InetSocketAddress(u.host, u.port)); s.soTimeout = 3_000
            // A read of -1 means the relay closed the connection without sending anything.
            assertEquals(-1, s.getInputStream().read())
        }
    }

    @Test fun refusesCommandsWithoutDeviceAndProtectedMediaForRelay() {
        // With no device chosen, the status reports connected false.
        assertEquals(false, status()["connected"])
        // A command with no device selected fails, and its message contains the text checked here.
        assertTrue(core.failure("cast.command", json("action" to "play")).contains("请先选择投屏设备"))
        // Media carrying an hlsKey is refused for relay, even with a device id that discovery
        // never returned.
        val media = json("url" to "http://10.77.0.1/a.m3u8", "hlsKey" to "00112233")
        assertEquals("电视不支持该媒体保护协议", core.failure("cast.load", json("device" to "x", "relay" to true, "media" to media)))
    }
}
