/*
 * Exercises the logvar calls against a MockWebServer: local mode downloads a zipped package,
 * starts it and queries it, remote mode sends requests to a configured base address, and a pending
 * download can be cancelled. Each address is set through logvar.configure before the call that
 * uses it.
 */
package com.cymenix.core

import com.cymenix.call
import com.cymenix.envelope
import com.cymenix.failure
import com.cymenix.json
import com.cymenix.newCore
import java.io.File
import java.net.InetAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LogVarTest {
    private val web = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    private val core = newCore(platform = "linux")

    @After fun end() { core.close(); web.shutdown() }

    /**
     * Builds a zip in memory, one entry per name and text; use closes the stream, which writes the
     * zip's closing records before the buffer is served as a body.
     */
    private fun zip(vararg files: Pair<String, String>) = Buffer().apply {
        ZipOutputStream(outputStream()).use { z -> files.forEach { (name, text) -> z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()) } }
    }

    /**
     * Reads one integer field from every object in a JSON array result, keeping its order.
     */
    private fun ids(data: Any?, key: String = "episodeId") = (data as JSONArray).let { a -> (0 until a.length()).map { a.getJSONObject(it).getInt(key) } }

    private fun useWeb(path: String) = core.call("logvar.configure", json("packageUrl" to web.url(path).toString()))

    @Test fun downloadStartAndAskTheLocalServer() {
        // Starting before any package has been downloaded fails.
        assertTrue(core.failure("logvar.start").contains("请先下载"))
        // A shallower server.js that exits must lose to danmu_api/server.js.
        web.enqueue(MockResponse().setBody(zip("pkg/server.js" to "process.exit(3)",
            "pkg/danmu_api/server.js" to File("stubs/logvar/server.js").readText(), "pkg/danmu_api/data.json" to File("stubs/logvar/data.json").readText())))
        useWeb("/pkg.zip")
        assertEquals(true, (core.call("logvar.download") as JSONObject).getBoolean("downloaded"))
        assertEquals(true, (core.call("logvar.start") as JSONObject).getBoolean("running"))
        assertEquals(listOf(1, 2), ids(core.call("logvar.search", json("keyword" to "山海")), "animeId"))
        assertEquals(listOf(11, 12), ids(core.call("logvar.episodes", json("animeId" to 1))))
        // The match with more comments comes first, unless the other one is preferred.
        assertEquals(listOf(21, 11), ids(core.call("logvar.match", json("title" to "山海", "episode" to 1))))
        val preferred = json("name" to "山海 from qq", "quality" to 2)
        assertEquals(listOf(11, 21), ids(core.call("logvar.match", json("title" to "山海", "episode" to 1, "preferred" to preferred))))
        assertEquals("""[{"t":1.5,"text":"好","mode":5,"color":16711680},{"t":3,"text":"来了","mode":1,"color":16777215}]""",
            core.call("logvar.comments", json("episodeId" to 11)).toString())
        // Counts 2 and 3 are the comment counts behind the ordering above, 21 having more comments
        // than 11.
        val stats = core.call("logvar.episodeStats", json("episodeIds" to JSONArray(listOf(11, 21)))) as JSONArray
        assertEquals(listOf(2, 3), (0 until 2).map { stats.getJSONObject(it).getInt("count") })
        assertEquals("未找到剧集", core.failure("logvar.comments", json("episodeId" to 99)))
        assertEquals(true, core.call("logvar.stop"))
        assertEquals(false, (core.call("logvar.status") as JSONObject).getBoolean("running"))
    }

    @Test fun remoteModeAsksTheConfiguredAddress() {
        core.call("logvar.configure", json("mode" to "remote", "url" to web.url("/tk/").toString()))
        web.enqueue(MockResponse().setBody("""{"success":true,"animes":[{"animeId":5}]}"""))
        assertEquals(listOf(5), ids(core.call("logvar.search", json("keyword" to "山海")), "animeId"))
        // The request path keeps the configured /tk/ prefix and percent-encodes the keyword as
        // UTF-8.
        assertEquals("/tk/api/v2/search/anime?keyword=%E5%B1%B1%E6%B5%B7", web.takeRequest().path)
    }

    @Test fun cancelEndsADownloadUnderWay() {
        // The server never answers, so the download stays in progress until cancelled.
        web.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        useWeb("/slow.zip")
        // Runs on another thread because the call blocks; envelope hands back the error instead of
        // throwing.
        val reply = CompletableFuture.supplyAsync { core.envelope("logvar.download") }
        // Waits for downloading, since cancel answers false when no download is running, as the
        // final call shows.
        while (!(core.call("logvar.status") as JSONObject).getBoolean("downloading")) Thread.sleep(20)
        assertEquals(true, core.call("logvar.cancel"))
        assertEquals("已取消下载", reply.get(10, TimeUnit.SECONDS).getString("error"))
        assertEquals(false, core.call("logvar.cancel"))
    }
}
