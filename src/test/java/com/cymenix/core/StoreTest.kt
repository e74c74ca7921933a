/*
 * Tests the core's persistent user data through core.call: settings, progress, home snapshot,
 * history, favourites, search history, data export, import and backups, layout backups, and backup
 * upload and fetch over HTTPS. The first test opens a second core on the same tempDir after close
 * to show the data was written to disk; the other tests each use a fresh core. Errors are checked
 * as the text returned by failure.
 */
package com.cymenix.core

import com.cymenix.call
import com.cymenix.failure
import com.cymenix.json
import com.cymenix.newCore
import com.cymenix.tempDir
import com.cymenix.tlsServer
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StoreTest {
    /**
     * Reads dramaId, not id, from each row, in array order.
     */
    private fun ids(list: Any?) = (list as JSONArray).let { a -> List(a.length()) { a.getJSONObject(it).getString("dramaId") } }
    /**
     * updatedAt defaults to 0; the import test sets it to decide which copy wins a merge.
     */
    private fun item(id: String, title: String, at: Long = 0) = json("dramaId" to id, "title" to title, "updatedAt" to at)

    @Test
    fun settingsProgressAndSnapshotSurviveANewCore() {
        val dir = tempDir()
        newCore(dir).apply {
            call("settings.set", json("key" to "theme", "value" to "dark"))
            // A numeric value is stored as a number and read back with getInt.
            call("settings.set", json("key" to "downloadThreads", "value" to 3))
            call("progress.set", json("key" to "a:1", "value" to json("position" to 42)))
            call("progress.set", json("key" to "b:2", "value" to json("position" to 7)))
            call("home.snapshot.save", json("snapshot" to json("rows" to JSONArray().put("x"))))
            // Closes before a second core opens the same folder.
            close()
        }
        newCore(dir).apply {
            assertEquals("dark", call("settings.get", json("key" to "theme")))
            assertEquals(3, (call("settings.all") as JSONObject).getInt("downloadThreads"))
            // A missing key yields JSONObject.NULL, not a Kotlin null.
            assertEquals(JSONObject.NULL, call("settings.get", json("key" to "missing")))
            assertEquals(42, (call("progress.get", json("key" to "a:1")) as JSONObject).getInt("position"))
            assertEquals(setOf("a:1", "b:2"), (call("progress.all") as JSONObject).keys().asSequence().toSet())
            assertEquals("x", (call("home.snapshot.get") as JSONObject).getJSONArray("rows").getString(0))
            close()
        }
    }

    @Test
    fun historyAndFavouritesKeepOneItemPerDramaInOrder() = newCore().run {
        call("history.upsert", json("item" to item("a", "Alpha")))
        call("history.upsert", json("item" to item("b", "Beta")))
        call("history.upsert", json("item" to item("c", "Gamma")))
        // Upserting an existing dramaId moves it to the front and keeps its earlier title,
        // although this item has no title.
        call("history.upsert", json("item" to json("dramaId" to "a", "episode" to 3)))
        val history = call("history.list") as JSONArray
        assertEquals(listOf("a", "c", "b"), ids(history))
        assertEquals("Alpha", history.getJSONObject(0).getString("title"))
        // The query matches "Gamma" regardless of case.
        assertEquals(listOf("c"), ids(call("history.list", json("query" to "gAm"))))
        // Listed ids go first in the given order; the rest follow in their previous order, so
        // a,c,b becomes b,a,c.
        call("history.reorder", json("ids" to JSONArray().put("b").put("a")))
        assertEquals(listOf("b", "a", "c"), ids(call("history.list")))
        call("history.remove", json("ids" to JSONArray().put("a")))
        assertEquals(listOf("b", "c"), ids(call("history.list")))
        call("history.clear")
        assertEquals(0, (call("history.list") as JSONArray).length())

        call("fav.add", json("item" to item("x", "Xi")))
        call("fav.add", json("item" to item("y", "Yi")))
        assertEquals(true, call("fav.contains", json("dramaId" to "x")))
        call("fav.reorder", json("ids" to JSONArray().put("x")))
        assertEquals(listOf("x", "y"), ids(call("fav.list")))
        call("fav.remove", json("ids" to JSONArray().put("x")))
        assertEquals(false, call("fav.contains", json("dramaId" to "x")))
        call("fav.clear")
        assertEquals(0, (call("fav.list") as JSONArray).length())
    }

    @Test
    fun searchHistoryIsNewestFirstWithoutRepeats() = newCore().run {
        // A repeated query moves to the front instead of adding a copy; a blank query is ignored.
        listOf("one", "two", "one", " ").forEach { call("searchHistory.add", json("query" to it)) }
        assertEquals("[\"one\",\"two\"]", call("searchHistory.list").toString())
        call("searchHistory.remove", json("query" to "one"))
        assertEquals("[\"two\"]", call("searchHistory.list").toString())
        call("searchHistory.clear")
        assertEquals("[]", call("searchHistory.list").toString())
    }

    @Test
    fun viewingDataExportsImportsAndBacksUp() {
        val source = newCore()
        // Both items carry updatedAt 100, older than the target's local copy of a.
        source.call("history.upsert", json("item" to item("a", "Alpha", 100)))
        source.call("history.upsert", json("item" to item("b", "Beta", 100)))
        source.call("fav.add", json("item" to item("f", "Fav")))
        source.call("progress.set", json("key" to "a:1", "value" to json("position" to 5)))
        source.call("searchHistory.add", json("query" to "q1"))
        val text = source.call("data.export").toString()

        val target = newCore()
        target.call("history.upsert", json("item" to item("a", "Local newer", 200)))
        target.call("history.upsert", json("item" to item("z", "Only here", 1)))
        target.call("searchHistory.add", json("query" to "q0"))
        // Merge: the union of dramaIds is kept, and for a shared id the higher updatedAt wins.
        // Imported search queries follow the local ones, and progress is taken from the import.
        target.call("data.import", json("text" to text, "replace" to false))
        val merged = target.call("history.list") as JSONArray
        assertEquals(setOf("a", "b", "z"), ids(merged).toSet())
        assertEquals("Local newer", merged.getJSONObject(ids(merged).indexOf("a")).getString("title"))
        assertEquals("[\"q0\",\"q1\"]", target.call("searchHistory.list").toString())
        assertEquals(5, (target.call("progress.get", json("key" to "a:1")) as JSONObject).getInt("position"))

        // Replace drops local-only data such as z and q0 and takes the source order, where b was
        // upserted last.
        target.call("data.import", json("text" to text, "replace" to true))
        assertEquals(listOf("b", "a"), ids(target.call("history.list")))
        assertEquals(listOf("f"), ids(target.call("fav.list")))
        assertEquals("[\"q1\"]", target.call("searchHistory.list").toString())
        // JSON that is not an object is refused with a non-empty error.
        assertTrue(target.failure("data.import", json("text" to "[1]", "replace" to true)).isNotEmpty())

        val first = (target.call("data.backup") as JSONObject).getString("name")
        target.call("history.clear")
        // Two backups taken in a row get distinct names, and both are listed.
        val second = (target.call("data.backup") as JSONObject).getString("name")
        val names = (target.call("data.backups") as JSONArray).let { a -> List(a.length()) { a.getJSONObject(it).getString("name") } }
        assertEquals(setOf(first, second), names.toSet())
        val backup = target.call("data.readBackup", json("name" to first)) as String
        // The first backup, taken before history.clear, still holds b and a.
        assertEquals(listOf("b", "a"), ids(JSONObject(backup).getJSONArray("history")))
        // A path-like name and an unknown name both give the same not-found message.
        assertEquals("备份不存在", target.failure("data.readBackup", json("name" to "../settings.json")))
        assertEquals("备份不存在", target.failure("data.readBackup", json("name" to "nope.json")))
    }

    @Test
    fun layoutBacksUpAndRestores() = newCore().run {
        call("layout.import", json("data" to json("tabs" to JSONArray().put("home").put("fav"))))
        assertEquals("fav", (call("layout.export") as JSONObject).getJSONArray("tabs").getString(1))
        val name = (call("layout.backup") as JSONObject).getString("name")
        call("layout.import", json("data" to json("tabs" to JSONArray())))
        assertEquals(1, (call("layout.backups") as JSONArray).length())
        // restore returns the restored layout and also applies it, as the export below shows.
        assertEquals(2, (call("layout.restore", json("name" to name)) as JSONObject).getJSONArray("tabs").length())
        assertEquals(2, (call("layout.export") as JSONObject).getJSONArray("tabs").length())
        assertEquals("备份不存在", failure("layout.restore", json("name" to "../layout.json")))
    }

    @Test
    fun backupGoesUpAndComesBackOverHttpsOnly() = tlsServer().use { server ->
        val core = newCore()
        core.call("history.upsert", json("item" to item("a", "Alpha")))
        core.call("history.upsert", json("item" to item("b", "Beta")))
        server.enqueue(MockResponse().setResponseCode(201))
        val url = "https://app-updates.example/backup/viewing.json"
        // upload returns the URL and sends the data as a PUT.
        assertEquals(url, core.call("data.upload", json("url" to url)))
        val uploaded = server.takeRequest()
        assertEquals("PUT", uploaded.method)
        val body = uploaded.body.readUtf8()
        // Serves the uploaded body back so the fetch returns the same data.
        server.enqueue(MockResponse().setBody(body))
        val fetched = core.call("data.fetch", json("url" to url)) as String
        assertEquals(listOf("b", "a"), ids(JSONObject(fetched).getJSONArray("history")))
        // An http URL is refused before any request is sent.
        assertEquals("请输入有效的 HTTPS 地址", core.failure("data.upload", json("url" to "http://app-updates.example/x")))
        server.enqueue(MockResponse().setResponseCode(404))
        // A non-success status is reported as "HTTP" plus the code.
        assertEquals("HTTP 404", core.failure("data.fetch", json("url" to url)))
    }
}
