/*
 * Runs downloads end to end through Core. An installed JavaScript module maps each chapter id to a
 * URL on the local server and each cover to /c/<id>.png, so chapter ids are server paths. The
 * server serves `files` and honours Range, sending ETag "v1" and logging each ranged request in
 * `ranges`. It slows /m/a.mp4 and /m/b.mp4 so a pause can land mid-file, and holds every request
 * for /h/s2.m4s on `gate`, counting the held requests in `waiting`, so HLS downloads stall before
 * their last segment until the test opens the gate. Tests poll Core with `until` and check
 * playback by fetching the returned URLs and comparing bytes with `files`.
 */
package com.cymenix.core

import com.cymenix.*
import java.io.File
import java.net.InetAddress
import java.net.URL
import java.util.Base64
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Downloads through Core.dispatch, with a test module whose media lives on a local stand-in (Robolectric: Rhino reads android.os.Build). */
@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    /**
     * Served for both cover paths and compared byte for byte with each downloaded cover.
     */
    private val png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==")
    /**
     * A VOD media playlist with an AES-128 key, an init map and three 4-second segments, all named
     * relative to the playlist.
     */
    private val media = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-PLAYLIST-TYPE:VOD\n" +
        "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\",IV=0x000102030405060708090a0b0c0d0e0f\n#EXT-X-MAP:URI=\"init.mp4\"\n" +
        (0..2).joinToString("") { "#EXTINF:4.0,\ns$it.m4s\n" } + "#EXT-X-ENDLIST\n"
    /**
     * Kept in playlist order: key, init, s0, s1, s2. `playHls` compares the first four parts when
     * partial (everything but the held s2) and all five when complete.
     */
    private val parts = listOf("key.bin", "init.mp4", "s0.m4s", "s1.m4s", "s2.m4s").map { "/h/$it" }
    private val files = HashMap<String, ByteArray>().apply {
        // Three 200000-byte files, each with its own pattern, so serving the wrong file fails the
        // comparison. At 65536 bytes per 500 ms a throttled file needs four chunks, about two
        // seconds.
        listOf("/m/a.mp4", "/m/b.mp4", "/m/c.mp4").forEachIndexed { i, p -> put(p, ByteArray(200_000) { (it * (i + 3) + it / 977).toByte() }) }
        // The key is 16 bytes; the rest grow by 9000 bytes per index: init 9000, s0 18000, s1
        // 27000, s2 36000.
        parts.forEachIndexed { i, p -> put(p, ByteArray(if (i == 0) 16 else 9000 * i) { (it * 7 + i).toByte() }) }
        put("/h/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nmedia.m3u8\n".toByteArray())
        // /h/fake.mp4 serves the playlist under a .mp4 path and a video/mp4 type; the test expects
        // it to be stored as hls, so the type is decided by the body.
        put("/h/media.m3u8", media.toByteArray()); put("/h/fake.mp4", media.toByteArray())
        put("/c/7.png", png); put("/c/h.png", png)
    }
    private val gate = CountDownLatch(1)
    private val waiting = AtomicInteger()
    private val ranges = Collections.synchronizedList(ArrayList<String>())
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl!!.encodedPath
                // Both HLS chapters reach this line, which is why the test waits for `waiting` to
                // reach 2. A held request is released by `gate` or after 30 seconds.
                if (path == "/h/s2.m4s") { waiting.incrementAndGet(); gate.await(30, SECONDS) }
                val data = files[path] ?: return MockResponse().setResponseCode(404)
                // Reads N from "bytes=N-" (`substring(6)` drops "bytes="). It logs the path, range
                // and If-Range, and sends 206 with Content-Range when N > 0. For example, N =
                // 65536 on a.mp4 gives "bytes 65536-199999/200000".
                val from = request.getHeader("Range")?.let { ranges += "$path $it ${request.getHeader("If-Range")}"; it.substring(6).substringBefore('-').toInt() } ?: 0
                return MockResponse().setResponseCode(if (from > 0) 206 else 200).setHeader("ETag", "\"v1\"")
                    .setHeader("Content-Type", if (path.endsWith("m3u8")) "application/vnd.apple.mpegurl" else if (path.endsWith("png")) "image/png" else "video/mp4")
                    .apply { if (from > 0) setHeader("Content-Range", "bytes $from-${data.size - 1}/${data.size}") }
                    .setBody(Buffer().write(data, from, data.size - from))
                    .apply { if (path.startsWith("/m/") && path != "/m/c.mp4") throttleBody(65536, 500, MILLISECONDS) }
            }
        }
        start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /**
     * Opens the gate before shutdown, so requests still held at s2 return.
     */
    @After fun stop() { gate.countDown(); server.shutdown() }

    /**
     * The module's resolveMedia returns the server base plus the chapter id, and coverAddress
     * returns /c/<id>.png on the same server.
     */
    private fun install(c: Core) = c.call("modules.installFiles", json(
        "manifest" to json("id" to "localmedia", "name" to "Local", "version" to "1.0.0").toString(),
        "main" to "var B='http://127.0.0.1:${server.port}';module.exports={resolveMedia:function(r){return {url:B+r.chapter.id}}," +
            "coverAddress:function(d,id){return B+'/c/'+id+'.png'}};"))
    /**
     * Returns the "added" count; chapters already in the list are not counted again.
     */
    private fun add(c: Core, drama: JSONObject, vararg chapters: String) =
        (c.call("downloads.add", json("source" to "localmedia", "drama" to drama, "chapters" to JSONArray(chapters.map { json("id" to it) }))) as JSONObject).getInt("added")
    private fun tasks(c: Core) = (c.call("downloads.list") as JSONArray).let { a -> List(a.length(), a::getJSONObject) }
    private fun task(c: Core, chapter: String) = tasks(c).first { it.getJSONObject("chapter").getString("id") == chapter }
    private fun statuses(c: Core) = tasks(c).map { it.getString("status") }
    /**
     * Polls every 50 ms and returns the first non-null value. It fails with `what` after 30
     * seconds; the deadline is checked after each try, so a value found at the last moment still
     * counts.
     */
    private fun <T : Any> until(what: String, f: () -> T?): T {
        val end = System.currentTimeMillis() + 30_000
        while (true) { f()?.let { return it }; check(System.currentTimeMillis() < end) { what }; Thread.sleep(50) }
    }
    /**
     * ISO-8859-1 maps each byte to one character, so equal strings mean equal bytes, and a failed
     * assertion prints readable text.
     */
    private fun text(b: ByteArray) = String(b, Charsets.ISO_8859_1)
    private fun play(c: Core, id: String) = c.call("downloads.play", json("id" to id)) as JSONObject

    /** Plays an HLS episode through its returned URL and compares every part with the upstream bytes. */
    private fun playHls(c: Core, id: String, partial: Boolean) {
        val p = play(c, id)
        assertEquals(listOf(true, partial), listOf(p.getBoolean("hls"), p.getBoolean("partial")))
        val url = URL(p.getString("url"))
        val list = String(url.readBytes())
        // Part names are found by the "part-N.ext" pattern, so the stored playlist must name its
        // parts that way.
        val names = Regex("part-\\d+\\.\\w+").findAll(list).map { it.value }.toList()
        // A partial playlist is marked PLAYLIST-TYPE:EVENT and a complete one is not.
        assertEquals(partial, "PLAYLIST-TYPE:EVENT" in list)
        // Each part is fetched relative to the playlist URL and must match the upstream bytes, key
        // and init included, in order.
        assertEquals(parts.take(if (partial) 4 else 5).map { text(files[it]!!) }, names.map { text(URL(url, it).readBytes()) })
    }

    private fun playMp4(c: Core, id: String, path: String) = assertEquals(text(files[path]!!), text(URL(play(c, id).getString("url")).readBytes()))

    /**
     * Waits until the task's drama has a non-empty localCover, then checks the served bytes equal
     * the png.
     */
    private fun cover(c: Core, chapter: String) = until("poster") {
        task(c, chapter).getJSONObject("drama").optString("localCover").ifEmpty { null }
    }.let { assertEquals(text(png), text(URL(it).readBytes())) }

    @Test fun mp4QueuePauseResumeRestoreAndPoster() {
        val dir = tempDir()
        val c = newCore(dir)
        install(c)
        // One download thread, so the second chapter stays queued while the first runs.
        c.call("settings.set", json("key" to "downloadThreads", "value" to 1))
        val drama = json("id" to "src:7", "title" to "A")
        assertEquals(2, add(c, drama, "/m/a.mp4", "/m/b.mp4"))
        // Adding the same chapters again adds none.
        assertEquals(0, add(c, drama, "/m/a.mp4", "/m/b.mp4"))
        assertEquals(listOf("downloading", "queued"), statuses(c))
        val a = task(c, "/m/a.mp4")
        val file = File(a.getString("storageRoot"), a.getString("id") + "/media.mp4")
        // Waits for at least one throttled chunk on disk, so the pause below lands mid-file.
        until("first chunk") { file.length().takeIf { it >= 65536 } }
        assertTrue(c.hasBackgroundWork())
        // Pausing moves the queued task to paused as well, and leaves no background work.
        c.downloads.pauseActive()
        assertEquals(listOf("paused", "paused"), statuses(c))
        assertFalse(c.hasBackgroundWork())
        c.call("downloads.action", json("action" to "resume"))
        // Resuming continues from the bytes on disk with a ranged request.
        until("ranged resume") { ranges.firstOrNull() }
        // a new Core over the same folder takes over the running task
        c.downloads.close()
        val next = newCore(dir)
        until("restored downloads") { statuses(next).takeIf { it == listOf("completed", "completed") } }
        // Every resume was a ranged request for a.mp4 with If-Range "v1", and there were at least
        // two: one after resume and one after the restore.
        assertTrue(ranges.all { Regex("/m/a.mp4 bytes=\\d+- \"v1\"").matches(it) } && ranges.size >= 2)
        assertEquals(listOf(100.0, 200_000.0), listOf("progress", "bytes").map { task(next, "/m/a.mp4").getDouble(it) })
        playMp4(next, a.getString("id"), "/m/a.mp4")
        playMp4(next, task(next, "/m/b.mp4").getString("id"), "/m/b.mp4")
        cover(next, "/m/b.mp4")
        // Migration is refused here because this core was built without the "windows" argument
        // used in the other test.
        assertEquals("仅 Windows 支持本地迁移", next.failure("downloads.migration.start"))
    }

    @Test fun hlsPartialMergeMigrateDelete() {
        val c = newCore(tempDir(), "windows")
        install(c)
        val chapters = arrayOf("/h/master.m3u8", "/h/fake.mp4", "/m/c.mp4")
        // This drama gives its own cover URL, so its poster comes from /c/h.png.
        assertEquals(3, add(c, json("id" to "h", "title" to "H", "cover" to "http://127.0.0.1:${server.port}/c/h.png"), *chapters))
        // both playlists wait on their last segment: the first four parts play as a partial list
        until("segments") { waiting.get().takeIf { it == 2 } }
        val h1 = task(c, chapters[0])
        // The progress of 80 matches four of the five parts being done while s2 is held.
        assertEquals(listOf("downloading", true, 80.0), listOf(h1.getString("status"), h1.getBoolean("partialPlayable"), h1.getDouble("progress")))
        playHls(c, h1.getString("id"), true)
        gate.countDown()
        until("downloads") { statuses(c).takeIf { it.all { s -> s == "completed" } } }
        // Task ids double as folder names, which the migration and delete checks below rely on.
        val ids = chapters.map { task(c, it).getString("id") }
        // fake.mp4 is stored as hls, matching its playlist body.
        assertEquals(listOf("hls", "hls", "mp4"), chapters.map { task(c, it).getString("type") })
        fun playAll() { playHls(c, ids[0], false); playHls(c, ids[1], false); playMp4(c, ids[2], "/m/c.mp4") }
        playAll()
        cover(c, chapters[2])

        // Merging two ids sets the same collection title on both; the third chapter has none.
        assertEquals(2, (c.call("downloads.merge", json("ids" to JSONArray(ids.take(2)), "title" to "合集")) as JSONObject).getInt("count"))
        assertEquals(listOf("合集", "合集", null), chapters.map { task(c, it).optJSONObject("collectionDrama")?.getString("title") })
        // Merging needs at least two ids, and playing an unknown id fails with its own message.
        assertEquals("至少选择两集", c.failure("downloads.merge", json("ids" to JSONArray(ids.take(1)))))
        assertEquals("缓存不存在", c.failure("downloads.play", json("id" to "unknown")))

        val old = File(c.call("downloads.path") as String)
        val target = tempDir()
        c.downloads.changePath(target)
        // The new path is reported in canonical form.
        assertEquals(target.canonicalPath, c.call("downloads.path"))
        fun migration(action: String) = synchronized(c.downloads) {
            // holding the center's lock keeps the first commit back until the action is taken
            c.call("downloads.migration.start")
            c.call("downloads.migration.action", json("action" to action)) as JSONObject
        }
        fun finished() = until("migration") { (c.call("downloads.migration.status") as JSONObject).takeIf { it.getBoolean("finished") } }
        // The migration is paused before its first commit, because the test holds the center's
        // lock.
        assertEquals("paused", migration("pause").getString("phase"))
        c.call("downloads.migration.action", json("action" to "resume"))
        // After resume the migration finishes with all three folders moved and none remaining.
        assertEquals(listOf("completed", 3, 0), finished().let { s -> listOf("phase", "done", "remaining").map { s.get(it) } })
        // Each folder now exists only in the new location, and all three still play from there.
        assertTrue(ids.all { File(target, it).isDirectory && !File(old, it).exists() })
        playAll()
        c.downloads.changePath(old)
        // Switching back to the old path and cancelling leaves every folder where it was, so the
        // old folder stays empty.
        migration("cancel")
        assertEquals("cancelled", finished().getString("phase"))
        assertTrue(ids.all { File(target, it).isDirectory } && old.list()!!.isEmpty())

        // Deleting one id removes its task and its folder; the others stay.
        c.call("downloads.action", json("action" to "delete", "ids" to JSONArray().put(ids[0])))
        assertEquals(ids.drop(1), tasks(c).map { it.getString("id") })
        assertFalse(File(target, ids[0]).exists())
        // A delete with no ids removes every task and leaves the download folder empty.
        c.call("downloads.action", json("action" to "delete"))
        assertEquals(listOf<String>(), statuses(c))
        assertTrue(target.list()!!.isEmpty())
    }
}
