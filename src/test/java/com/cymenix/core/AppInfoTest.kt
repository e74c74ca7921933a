/*
 * Tests Core's app and category calls against a TLS mock server that answers each request from the
 * `answers` map by its exact encoded path, and with 404 for any other path. Each test registers
 * bodies with `answer`, makes a `core.call` (or `core.failure` to get the error text), then reads
 * the requests the core made with `sent()`. `sent()` returns requests in arrival order, so every
 * `sent()` must line up with one request from the calls before it. The server is shut down after
 * each test.
 */
package com.cymenix.core

import com.cymenix.*
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class AppInfoTest {
    /**
     * Keyed by encoded path alone, so query parameters never affect which answer is picked, and a
     * second `answer` for the same path replaces the first.
     */
    private val answers = HashMap<String, MockResponse>()
    private val server = tlsServer().apply {
        dispatcher = object : Dispatcher() {
            // Any path without an answer gets 404, which `updateLog` relies on after clearing the
            // map.
            override fun dispatch(request: RecordedRequest) = answers[request.requestUrl!!.encodedPath] ?: MockResponse().setResponseCode(404)
        }
    }
    private val core = newCore()

    /**
     * The body is sent as `body.toString()`, so a JSONObject, a JSONArray or a plain String all
     * work; the status defaults to 200.
     */
    private fun answer(path: String, body: Any, code: Int = 200) { answers[path] = MockResponse().setResponseCode(code).setBody(body.toString()) }
    /**
     * `takeRequest` blocks until the server has recorded another request, so calling it with no
     * request made would hang the test.
     */
    private fun sent(): RecordedRequest = server.takeRequest()
    private fun list(p: JSONObject) = core.call("category.list", p) as JSONObject
    /**
     * Turns each element of "items" into the string form of its `key` field; a missing field comes
     * out as the text "null".
     */
    private fun items(o: JSONObject, key: String) = o.getJSONArray("items").let { a -> (0 until a.length()).map { a.getJSONObject(it).opt(key).toString() } }

    @After fun stop() = server.shutdown()

    @Test fun appInfo() {
        val info = core.call("app.info") as JSONObject
        // The expected values are listed in the same order as the keys read from the reply.
        assertEquals(listOf("android", "1.0.6", core.proxy.base, core.proxy.accessToken, core.store.dir.absolutePath),
            listOf("platform", "version", "proxyBase", "proxyToken", "dataDir").map { info.opt(it) })
    }

    @Test fun remoteConfig() {
        val path = "/json/app.json"
        // A null config is sent as an empty body, which is how the failing case with code 500 is
        // built.
        fun check(config: Any?, code: Int = 200): List<Any?> {
            answer(path, config ?: "", code)
            val a = core.call("app.remoteConfig") as JSONObject
            return listOf("hasUpdate", "version", "notes", "url", "direct").map { a.opt(it) }
        }
        val apk = "https://app-updates.example/y-1.0.10.apk"
        // A config with no "android" entry gives the defaults: no update, empty version, notes and
        // url, and direct false.
        assertEquals(listOf(false, "", "", "", false), check(json("windows" to json("version" to "9.0"))))
        // A version equal to the app's own 1.0.6 reports no update, yet still passes through the
        // version and url; direct stays false.
        assertEquals(listOf(false, "1.0.6", "", "https://app-updates.example/", false), check(json("android" to json("version" to "1.0.6", "url" to "https://app-updates.example/"))))
        val newer = listOf(true, "1.0.10", "修复", apk, true)
        // A leading byte-order mark is tolerated. 1.0.10 counts as newer than 1.0.6, so versions
        // are not compared as plain strings: compared as text, "1.0.10" would sort before "1.0.6".
        assertEquals(newer, check("\uFEFF" + json("android" to json("version" to "1.0.10", "notes" to "修复", "url" to apk))))
        // A failed check answers with the last stored one.
        assertEquals(newer, check(null, 500))
    }

    @Test fun updateLog() {
        answer("/json/update_log.json", "\uFEFF" + JSONArray().put(json("version" to "1.0.6")).put(json("version" to "1.0.5")))
        // The update log is also served with a byte-order mark and still reads as a two-element
        // array.
        assertEquals(2, (core.call("app.updateLog") as JSONArray).length())
        answers.clear()
        // With no answers left the path gets 404, and the failure text is "HTTP 404".
        assertEquals("HTTP 404", core.failure("app.updateLog"))
    }

    @Test fun animeFiltersAndList() {
        answer("/ac/v1/wiki/anime/search_category", json("code" to 0, "data" to json("years" to JSONArray().put("2024"))))
        assertEquals("2024", (core.call("category.filters") as JSONObject).getJSONArray("years")[0])
        // The filters call posts a JSON body whose "type" is anime.
        assertEquals("anime", JSONObject(sent().body.readUtf8()).getString("type"))
        // Builds a search row; the listed ids come out as moduleId:id, e.g. "3:1".
        val row = { id: Int -> json("moduleId" to 3, "id" to id, "name" to "A$id", "compositeScore" to 8.5) }
        answer("/ac/v1/wiki/anime/search", json("code" to 0, "data" to json("list" to JSONArray().put(row(1)).put(row(2)))))
        // The filters are cleaned before they are sent: country "日本,,全部" becomes ["日本"], dropping
        // the empty entry and "全部", and status "1,x" becomes [1], dropping the non-number. Sort is
        // sent as updatedAt.
        val page = list(json("type" to "anime", "country" to "日本,,全部", "status" to "1,x", "page" to 0))
        assertEquals(listOf("3:1", "3:2"), items(page, "id"))
        // With two rows returned, hasMore is false, and the reply reports page 1 for a request of
        // page 0.
        assertEquals(false to 1, page.getBoolean("hasMore") to page.getInt("page"))
        val body = JSONObject(sent().body.readUtf8())
        assertEquals("[\"日本\"] [1] updatedAt", "${body["countries"]} ${body["progressStatuses"]} ${body["sort"]}")
    }

    @Test fun doubanMovieTvAndFallback() {
        val recommend = { kind: String -> "/rexxar/api/v2/$kind/recommend" }
        val item = { id: Int, vendor: String -> json("id" to "$id", "title" to "T$id", "pic" to json("large" to "c$id"), "vendor_icons" to JSONArray().put("https://x/$vendor.png")) }
        // Reads the named query parameters of the next request, then its Referer, joined by
        // spaces; a missing one shows as "null".
        fun sentQuery(vararg names: String) = sent().let { r -> (names.map { r.requestUrl!!.queryParameter(it) } + r.getHeader("Referer")).joinToString(" ") }
        // The "doulist" card between the two items is dropped from the list; total 50 makes
        // hasMore true.
        answer(recommend("movie"), json("total" to 50, "items" to JSONArray().put(item(1, "")).put(json("card" to "doulist")).put(item(2, ""))))
        val movies = list(json("type" to "movie", "year" to "1990,1999", "genre" to "剧情", "country" to "香港", "page" to 2))
        assertEquals(listOf("1", "2") to true, items(movies, "id") to movies.getBoolean("hasMore"))
        // Year range 1990–1999 becomes the tag "90年代" and country "香港" becomes "中国香港". Page 2 is
        // sent as start 20, with the explore page as Referer.
        assertEquals("90年代,剧情,中国香港 20 https://movie.douban.com/explore", sentQuery("tags", "start"))
        answer(recommend("tv"), json("items" to JSONArray().put(item(3, "tencent")).put(item(4, "iqiyi")).put(item(5, "tencent"))))
        // The platform filter keeps only items whose vendor icon names the matching vendor, here
        // items 3 and 5 of the three.
        val tv = list(json("type" to "tv", "kind" to "日剧", "platform" to "腾讯视频"))
        assertEquals(listOf("3", "5") to listOf("c3", "c5"), items(tv, "id") to items(tv, "cover"))
        assertEquals("日剧 100 https://movie.douban.com/tv/", sentQuery("tags", "count"))
        // The recommend endpoint failing, the older search endpoint answers.
        answer(recommend("movie"), "", 500)
        answer("/j/new_search_subjects", json("data" to JSONArray().put(json("id" to "6", "rate" to "7.1")).put(json("id" to "7"))))
        // The recommend call fails with 500 and the search endpoint supplies ids 6 and 7; two
        // requests are made.
        assertEquals(listOf("6", "7"), items(list(json("type" to "movie", "year" to "2001,2001")), "id"))
        // The failed recommend request sent the single year 2001 as its tag.
        assertEquals("2001", sent().requestUrl!!.queryParameter("tags"))
        // The search request sends the category and the raw year range, with no Referer.
        assertEquals("电影 2001,2001 null", sentQuery("tags", "year_range"))
        val count = server.requestCount
        // An unknown platform fails with a message before any request is made; the request count
        // checked below shows this.
        assertEquals("豆瓣没有该平台的筛选数据", core.failure("category.list", json("type" to "tv", "platform" to "某台")))
        // An unknown type fails through `require`, whose default message is "Failed requirement."
        assertEquals("Failed requirement.", core.failure("category.list", json("type" to "music")))
        assertEquals(count, server.requestCount)
    }
}
