/*
 * Drives two Cores in one process through LAN pairing, transfers and watch sessions, with b always
 * discovering and sending to a. Every transfer runs the same order: start and discover, send,
 * confirm on both sides, then poll until both report finished. State is only ever observed by
 * polling, so each assertion on a later state goes through await and its 30 second limit. Both
 * cores are built fresh for each test and closed after it.
 */
package com.cymenix.core

import com.cymenix.call
import com.cymenix.failure
import com.cymenix.json
import com.cymenix.newCore
import com.cymenix.tempDir
import java.io.File
import java.net.URL
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LanTransferTest {
    /**
     * Cover for b's seeded downloads, stored as a data URL; the cache test checks that a ends up
     * with a cover.png for each download.
     */
    private val png = "data:image/png;base64," + Base64.getEncoder().encodeToString(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10, 1))
    private val cached = List(2) { UUID.randomUUID().toString() }
    private fun media(id: String) = "MP4 $id".padEnd(2_000_000) // big enough that a migration outlasts a call

    // a listens on the standard discovery ports; b, on the same host, binds others and finds a there.
    // b holds two finished MP4 downloads as DownloadCenter restores them from downloads.json.
    private val a = newCore()
    /**
     * The directory is filled before Core is built, so the entries exist when it starts; each
     * media.mp4 holds media(id), which the cache and watch tests compare with what a stores or
     * serves.
     */
    private val b = Core(tempDir().also { dir ->
        File(dir, "downloads.json").writeText(JSONArray(cached.map { id ->
            File(dir, "downloads/$id").apply { mkdirs() }.resolve("media.mp4").writeText(media(id))
            json("id" to id, "status" to "completed", "type" to "mp4", "key" to id, "source" to "s",
                "drama" to json("title" to "剧", "cover" to png), "chapter" to json("title" to id))
        }).toString())
    }, "windows", 39462)

    /**
     * b closes before a, and the pause lets the closed sockets free their ports before the next
     * test binds them again, as the detach test also waits for.
     */
    @After fun close() { b.close(); a.close(); Thread.sleep(300) }

    /**
     * Polls every 5 ms and returns the first status the test accepts. The test runs before the
     * deadline check, so one last read is judged after 30 s; past that, check throws
     * IllegalStateException naming the method and the last status.
     */
    private fun Core.await(method: String = "lan.status", test: (JSONObject) -> Boolean): JSONObject {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            val s = call(method) as JSONObject
            if (test(s)) return s
            check(System.currentTimeMillis() < end) { "$method: $s" }
            Thread.sleep(5)
        }
    }

    private fun Core.done() = await { it.optBoolean("finished") }
    private fun JSONObject.phase() = getString("phase")
    private fun JSONObject.session() = getString("session")

    /**
     * An ip of null sends empty params, so b discovers without a target address. Exactly one peer
     * must be found. Later sends in the same test call this again, so a repeated start on a must
     * be accepted.
     */
    private fun peer(kind: String = "lan", ip: String? = "10.77.0.1"): String {
        a.call("$kind.start")
        val found = b.call("$kind.discover", if (ip == null) json() else json("ip" to ip)) as JSONArray
        assertEquals(1, found.length())
        return found.getJSONObject(0).getString("id")
    }

    /** Waits for the code on both sides, checks that it is the same, and answers on both. */
    private fun pair(status: String = "lan.status", accept: Boolean = true, replace: Boolean = false): String {
        // The confirm call shares the status call's prefix, so watch.poll gives watch.confirm.
        val confirm = status.substringBefore('.') + ".confirm"
        val sa = a.await(status) { it.optString("phase") == "verify" }
        val sb = b.await(status) { it.optString("phase") == "verify" }
        assertEquals(sa.getString("code"), sb.getString("code"))
        // b always accepts first; a's answer decides the outcome, and only a passes replace.
        b.call(confirm, json("session" to sb.session(), "accept" to true))
        a.call(confirm, json("session" to sa.session(), "accept" to accept, "replace" to replace))
        return sa.session()
    }

    /**
     * more is spread into the send params, for example ids and migrate for cache.
     */
    private fun send(kind: String, replace: Boolean = false, ip: String? = "10.77.0.1", vararg more: Pair<String, Any?>) {
        b.call("lan.send", json("peer" to peer(ip = ip), "kind" to kind, *more))
        pair(replace = replace)
        assertEquals("done", b.done().phase())
        assertEquals("done", a.done().phase())
    }

    private fun Core.size(method: String) = (call(method) as JSONArray).length()

    @Test
    fun viewingMergesOrReplacesAndLayoutArrives() {
        a.call("fav.add", json("item" to json("dramaId" to "a1")))
        for (id in listOf("b1", "b2")) b.call("fav.add", json("item" to json("dramaId" to id)))
        for (id in listOf("h1", "h2")) b.call("history.upsert", json("item" to json("dramaId" to id)))
        // Merge: a keeps a1 and gains b1 and b2, giving 3 favourites, plus b's 2 history items.
        send("viewing", ip = null)
        assertEquals(3, a.size("fav.list"))
        assertEquals(2, a.size("history.list"))
        // Replace: a's favourites become b's two, so a1 is gone.
        send("viewing", replace = true)
        assertEquals(2, a.size("fav.list"))
        val layout = json("home" to JSONArray().put("rows").put("tiles"), "theme" to json("dark" to true))
        b.call("layout.import", json("data" to layout))
        send("layout")
        assertEquals(layout.toString(), a.call("layout.export").toString())
    }

    @Test
    fun cacheWithCoversMigratesAndModulesInstall() {
        // With migrate set, the downloads move: a gets both media files and covers, and b's list
        // ends empty.
        send("cache", more = arrayOf("ids" to JSONArray(cached), "migrate" to true))
        val got = a.call("downloads.list") as JSONArray
        val path = a.call("downloads.path") as String
        assertEquals(cached.map(::media).toSet(), List(2) { File(path, got.getJSONObject(it).getString("id")).resolve("media.mp4").readText() }.toSet())
        assertTrue(List(2) { File(path, got.getJSONObject(it).getString("id")).resolve("cover.png").isFile }.all { it })
        assertEquals(0, b.size("downloads.list"))
        for (id in listOf("m1", "m2")) b.call("modules.installFiles", json("manifest" to json("id" to id, "name" to id, "version" to "1").toString(), "main" to "function search(q){return []}"))
        send("modules", more = arrayOf("ids" to JSONArray().put("m1").put("m2")))
        assertEquals(2, a.size("modules.list"))
    }

    @Test
    fun cacheSendRefusedWhileMigrating() {
        b.downloads.changePath(tempDir())
        b.call("downloads.migration.start")
        // Pausing keeps the local migration unfinished when lan.send runs.
        b.call("downloads.migration.action", json("action" to "pause"))
        // Peer x is unknown, yet the migration refusal is returned instead of the unknown-peer
        // error seen in the refusal test, so that check comes before the peer lookup.
        assertEquals("请先结束本地迁移", b.failure("lan.send", json("peer" to "x", "kind" to "cache", "ids" to JSONArray(cached))))
    }

    @Test
    fun pausedAndResumedFromEitherSide() {
        // The 7 MB note makes the payload large enough for a pause to land mid-transfer.
        b.call("fav.add", json("item" to json("dramaId" to "b1", "note" to "x".repeat(7_000_000))))
        b.call("lan.send", json("peer" to peer(), "kind" to "viewing"))
        val session = pair()
        a.await { it.optString("phase") == "transfer" }
        a.call("lan.action", json("session" to session, "action" to "pause"))
        val sender = b.await { it.optBoolean("remotePaused") }
        // The pause falls strictly inside the transfer: some bytes arrived but not all, and speed
        // reads 0.
        assertTrue(sender.getLong("received") in 1 until sender.getLong("bytes"))
        assertEquals(0, sender.getLong("speed"))
        a.call("lan.action", json("session" to session, "action" to "resume"))
        b.call("lan.action", json("session" to sender.session(), "action" to "pause"))
        // b's pause shows on a as remotePaused, while a's own paused flag is false because a has
        // resumed.
        assertTrue(a.await { it.optBoolean("remotePaused") }.optBoolean("paused").not())
        b.await { !it.optBoolean("remotePaused") }
        b.call("lan.action", json("session" to sender.session(), "action" to "resume"))
        assertEquals(sender.getLong("bytes"), a.done().getLong("received"))
        assertEquals(1, a.size("fav.list"))
    }

    @Test
    fun refusedPairingCancelStopAndDetach() {
        assertEquals("仅支持局域网 IP", b.failure("lan.discover", json("ip" to "127.0.0.1")))
        assertEquals("请重新搜索设备", b.failure("lan.send", json("peer" to "nope", "kind" to "viewing")))
        val id = peer()
        b.call("lan.send", json("peer" to id, "kind" to "layout"))
        // a refuses: it finishes with the not-confirmed message and b with phase error.
        pair(accept = false)
        assertEquals("未确认配对", a.done().getString("message"))
        assertEquals("error", b.done().phase())
        b.call("lan.send", json("peer" to id, "kind" to "layout"))
        val s = a.await { it.optString("phase") == "verify" }
        b.call("lan.cancel")
        assertEquals("cancelled", b.done().phase())
        // a learns of it only on its next read, after its own answer; stop ends it first
        a.call("lan.action", json("session" to s.session(), "action" to "stop"))
        assertEquals("cancelled", a.done().phase())
        // delete drops the finished session, so its id disappears from a's status.
        a.call("lan.action", json("session" to s.session(), "action" to "delete"))
        assertFalse(a.call("lan.status").toString().contains(s.session()))
        // After detach b stops listening and the earlier peer id is no longer known, so sending
        // needs a fresh discover.
        b.call("lan.detach")
        assertFalse((b.call("lan.status") as JSONObject).getBoolean("listening"))
        Thread.sleep(500) // the closed discovery socket frees its port once its thread leaves receive
        assertEquals("请重新搜索设备", b.failure("lan.send", json("peer" to id, "kind" to "layout")))
        a.call("lan.stop")
        // With a's LAN service stopped, discovery at the same address finds nothing.
        assertEquals(0, (b.call("lan.discover", json("ip" to "10.77.0.1")) as JSONArray).length())
    }

    @Test
    fun watchEventsBothWays() {
        b.call("watch.connect", json("peer" to peer("watch")))
        pair("watch.poll")
        b.await("watch.poll") { it.optString("phase") == "connected" }
        val types = listOf("route", "player", "setting", "search", "view", "request")
        for (t in types) b.call("watch.publish", json("event" to json("type" to t, t to json("n" to t))))
        val got = JSONArray()
        // Events are gathered across polls until six arrive, and must arrive in publish order.
        a.await("watch.poll") { s -> s.getJSONArray("events").let { e -> for (i in 0 until e.length()) got.put(e.get(i)) }; got.length() == 6 }
        assertEquals(types, List(6) { got.getJSONObject(it).getString("type") })
        a.call("watch.publish", json("event" to json("type" to "view", "view" to "home")))
        assertEquals("home", b.await("watch.poll") { it.getJSONArray("events").length() > 0 }.getJSONArray("events").getJSONObject(0).getString("view"))
        assertEquals("对方没有共享缓存", a.failure("watch.media", json("id" to "x")))
        // b shares a finished download; a plays it through its own proxy and b's relay
        b.call("watch.publish", json("event" to json("type" to "player", "player" to json("cacheId" to cached[0]))))
        // b published only a cacheId; a receives a share object and hands it back unchanged as the
        // watch.media params.
        val share = a.await("watch.poll") { it.getJSONArray("events").length() > 0 }.getJSONArray("events").getJSONObject(0).getJSONObject("player").getJSONObject("share")
        val played = a.call("watch.media", share) as JSONObject
        assertEquals(media(cached[0]), URL(played.getString("url")).readText())
        b.call("watch.releaseMedia")
        // After releaseMedia the same URL stops serving.
        assertTrue(runCatching { URL(played.getString("url")).readText() }.isFailure)
        a.call("watch.stop")
        // Stopping on a ends b's session too, which b reports as finished with phase error.
        assertEquals("error", b.await("watch.poll") { it.optBoolean("finished") }.phase())
    }
}
