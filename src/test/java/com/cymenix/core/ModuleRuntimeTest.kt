/*
 * Installs JavaScript modules into a Core and drives them through the source, danmaku, modules and
 * net calls, with one MockWebServer dispatcher standing in for every site the scripts reach. The
 * shared script keeps a counter in module scope and catalog state hooks, so successive calls show
 * state being kept and restored. Network access is checked against each manifest's hosts or
 * origins, and the dispatcher's redirect routes test both sides of that rule. One test runs an
 * inline QuickJS package that performs a key exchange with the dispatcher's HgCrypto instance over
 * a TLS server.
 */
package com.cymenix.core

import com.cymenix.call
import com.cymenix.envelope
import com.cymenix.failure
import com.cymenix.json
import com.cymenix.newCore
import com.cymenix.tlsServer
import java.net.InetAddress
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
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric: Rhino reads android.os.Build, which android-all on the class path has but cannot start alone.
@RunWith(RobolectricTestRunner::class)
class ModuleRuntimeTest {
    /**
     * Server side of the key exchange: the key pair is created once per test instance and its
     * public bytes are served at /hg/key.
     */
    private val hgServer = HgCrypto()
    private var hgKey = hgServer.create()
    private val dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val url = request.requestUrl!!
            val q = { name: String -> url.queryParameter(name).orEmpty() }
            // Query values are spliced in as raw text, and f and page go in unquoted, so they must
            // already be JSON values; the script ensures this for f with JSON.stringify.
            val text = when (url.encodedPath) {
                "/list" -> """{"items":[{"id":"a${q("page")}"},{"id":"b"},{"id":"c"}],"cat":"${q("cat")}","f":${q("f")}}"""
                "/search" -> """{"items":[{"id":"1","title":"${q("q")}"},{"id":"2","page":${q("page")}}]}"""
                "/detail/7" -> """{"id":"7","chapters":[{"id":"c1"},{"id":"off"}]}"""
                "/play/c1" -> return MockResponse().setResponseCode(302).setHeader("Location", "/media/c1.m3u8")
                "/play/off" -> return MockResponse().setResponseCode(302).setHeader("Location", "http://10.77.0.2:9/x")
                "/media/c1.m3u8" -> return MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl").setBody("#EXTM3U\n" + request.getHeader("X-Ep"))
                "/dm" -> """{"comments":[{"time":125000,"content":"${q("s")}","mode":"top","color":"#f80"},{"timeMs":1500,"text":"${q("v")}","color":255},{"text":""}]}"""
                "/echo" -> "${request.method} ${request.getHeader("X-A")} ${request.body.readUtf8()}"
                "/hg/key" -> """{"pub":"${HgCrypto.b64(hgKey.bytes)}"}"""
                "/hg/search" -> {
                    // Derives the same key from the client's public key, rejects the request
                    // unless the HMAC over data equals mac, then decrypts data to recover the
                    // query.
                    val p = JSONObject(request.body.readUtf8())
                    val key = hgServer.derive(hgKey.handle, HgCrypto.decode(p.getString("pub")), ByteArray(0), listOf("q"))[0]
                    check(HgCrypto.b64(HgCrypto.hmac(key, HgCrypto.decode(p.getString("data")))) == p.getString("mac"))
                    val query = String(HgCrypto.gcm(false, key, ByteArray(12), HgCrypto.decode(p.getString("data")), ByteArray(0)))
                    """{"items":[{"id":"1","title":"$query"},{"id":"2"}],"hasMore":true}"""
                }
                else -> return MockResponse().setResponseCode(404)
            }
            return MockResponse().setBody(text)
        }
    }
    /**
     * base is read after start, so the script and the expected URLs carry the real port.
     */
    private val server = MockWebServer().apply { dispatcher = this@ModuleRuntimeTest.dispatcher; start(InetAddress.getByName("127.0.0.1"), 0) }
    private val base = "http://127.0.0.1:${server.port}"
    private val core = newCore()

    @After fun close() { core.close(); server.shutdown() }

    /**
     * B is fixed to this server's base, and seen lives in module scope, so it persists between
     * calls on one installed module.
     */
    private val script = """
        var B = '$base', seen = 0;
        module.exports = {
          catalogPage: function (page, category, filters) {
            seen++;
            var r = http.json(B + '/list?page=' + page + '&cat=' + category + '&f=' + encodeURIComponent(JSON.stringify(filters || {}))), out = [];
            for (const it of r.items) if (!catalog.known(it.id)) out.push(it.id);
            return { items: out, later: catalog.laterPage(), seen: seen, cat: r.cat, f: r.f };
          },
          catalogState: function () { return { seen: seen }; },
          restoreCatalogState: function (s) { seen = s.seen; },
          search: function (page, q) { return http.json(B + '/search?q=' + encodeURIComponent(q) + '&page=' + page).items; },
          detail: function (id) { return http.json(B + '/detail/' + id); },
          coverAddress: function (drama, id) { return { url: B + '/cover/' + id + '.jpg', referer: drama.title }; },
          resolveMedia: function (ctx) {
            var r = http.request(B + '/play/' + ctx.chapter.id, { headers: { 'X-Ep': ctx.index } });
            return { url: r.url, hls: r.headers['content-type'] == 'application/vnd.apple.mpegurl', playlist: r.body };
          },
          categories: function (force) { return [{ id: 'tv', force: force }, { id: 'movie' }]; },
          account: function (cmd, input) {
            if (cmd === 'login') throw loginRequired('请先登录');
            if (cmd === 'set') storage.set('user', input);
            return { supported: true, user: storage.get('user') };
          },
          danmakuIds: function (ctx) { return { series: ctx.title, video: ctx.episode }; },
          danmaku: function (s, v, from, dur) { return http.json(B + '/dm?s=' + encodeURIComponent(s) + '&v=' + v); }
        };
    """

    private fun install(id: String, script: String, vararg extra: Pair<String, Any>) = core.call("modules.installFiles", json(
        "manifest" to json("id" to id, "name" to id, "version" to "1", "hosts" to JSONArray().put("127.0.0.1"), "capabilities" to JSONArray(listOf("cover", "danmaku", "catalogState")), *extra).toString(),
        "main" to script,
    ))

    /**
     * Undoes escaped slashes, so expected URLs match whether or not the JSON writer escapes them.
     */
    private fun Any.text() = toString().replace("\\/", "/")

    private fun obj(method: String, vararg p: Pair<String, Any?>) = core.call(method, json(*p)) as JSONObject

    @Test fun jsModuleRunsEachSourceJobAfterTheConstLetRewrite() {
        install("demo", script)
        val first = obj("source.catalog", "source" to "demo", "page" to 1, "category" to "tv", "filters" to json("year" to 2024))
        assertEquals("""{"items":["a1","b","c"],"later":false,"seen":1,"cat":"tv","f":{"year":2024}}""", first.toString())
        // page 2 is a later page; known ids are left out, and the restored catalog state counts on
        val second = obj("source.catalog", "source" to "demo", "page" to 2, "knownIds" to JSONArray().put("b"))
        // Page 2 without category or filters: b is dropped as known, later is true, cat comes back
        // empty and f as {}.
        assertEquals("""{"items":["a2","c"],"later":true,"seen":2,"cat":"","f":{}}""", second.toString())

        assertEquals("""[{"id":"1","title":"猫 cat"},{"id":"2","page":3}]""", core.call("source.search", json("source" to "demo", "query" to "猫 cat", "page" to 3)).toString())
        assertEquals("猫 cat", (core.call("searchHistory.list") as JSONArray).getString(0))
        assertEquals(2, obj("source.detail", "source" to "demo", "sourceId" to "7").getJSONArray("chapters").length())
        // The drama id demo:42 reaches coverAddress as 42, with the title as referer.
        assertEquals("""{"url":"$base/cover/42.jpg","referer":"T"}""", obj("source.cover", "source" to "demo", "drama" to json("id" to "demo:42", "title" to "T")).text())
        assertEquals("""[{"id":"tv","force":true},{"id":"movie"}]""", core.call("source.categories", json("source" to "demo", "force" to true)).toString())
        assertEquals(true, core.call("source.hasCapability", json("source" to "demo", "capability" to "danmaku")))
        // account is exported by the script but not declared in the manifest, so it reads false.
        assertEquals(false, core.call("source.hasCapability", json("source" to "demo", "capability" to "account")))

        // redirects are followed within the manifest's hosts, and refused off them
        val media = obj("source.resolve", "source" to "demo", "chapter" to json("id" to "c1", "currentEpisode" to 4))
        // currentEpisode 4 becomes ctx.index and so the X-Ep header; url is the address after the
        // redirect, and the HLS content type sets hls.
        assertEquals(listOf("$base/media/c1.m3u8", true, "#EXTM3U\n4"), listOf(media.get("url"), media.get("hls"), media.get("playlist")))
        assertTrue(core.failure("source.resolve", json("source" to "demo", "chapter" to json("id" to "off"))).contains("模块未声明此网络地址: 10.77.0.2"))

        // per-module storage outlives the call; a thrown loginRequired reaches the envelope
        assertEquals("""{"supported":true,"user":{"name":"ann"}}""", obj("source.account", "source" to "demo", "command" to "set", "input" to json("name" to "ann")).toString())
        assertEquals("ann", obj("source.account", "source" to "demo", "command" to "get").getJSONObject("user").getString("name"))
        val login = core.envelope("source.account", json("source" to "demo", "command" to "login"))
        assertEquals(listOf(false, "请先登录", true), listOf(login.get("ok"), login.get("error"), login.opt("loginRequired")))

        // a regex after return and a space stays a regex: its quote opens no string, and let inside a string is kept
        install("re", "module.exports = { search: function (page, q) {\n  for (const c of [q]) ;\n  return /'/.test(q) ? ['let ' + q] : [];\n} };")
        // The query it' matches the /'/ regex, so the result is 'let ' plus the query.
        assertEquals("[\"let it'\"]", core.call("source.search", json("source" to "re", "query" to "it'")).toString())
    }

    @Test fun danmakuIsNormalisedAndCached() {
        install("demo", script)
        val p = json("source" to "demo", "title" to "剧", "episode" to 2, "chapter" to json("id" to "c1"))
        val items = core.call("danmaku.fetch", p) as JSONArray
        // danmakuIds turns title and episode into s and v, so the texts echo 剧 and 2. Normalising
        // turns time 125000 into t 125 and timeMs 1500 into 1.5, maps mode top to 5 and a missing
        // mode to 1, expands #f80 to 0xFF8800 = 16746496, and drops the entry with empty text.
        assertEquals("""[{"t":125,"text":"剧","mode":5,"color":16746496},{"t":1.5,"text":"2","mode":1,"color":255}]""", items.toString())
        val count = server.requestCount
        assertEquals(items.toString(), core.call("danmaku.fetch", p).toString())
        // An identical second fetch sends no request, so the result comes from a cache.
        assertEquals(count, server.requestCount)
        // without the danmaku capability nothing is asked for, and the cover is null
        install("plain", script, "capabilities" to JSONArray())
        // p is changed in place to name the plain module.
        assertEquals(0, (core.call("danmaku.fetch", p.put("source", "plain")) as JSONArray).length())
        assertEquals(JSONObject.NULL, core.call("source.cover", json("source" to "plain", "drama" to json("id" to "plain:1"))))
    }

    @Test fun quickJsModuleRunsThroughQuickJsHost() {
        // The QuickJS copy replaces const with var, so the const rewrite is tested only under the
        // default runtime; seen still counts across calls.
        install("qjs", script.replace("const", "var"), "runtime" to "quickjs")
        assertEquals(1, obj("source.catalog", "source" to "qjs").getInt("seen"))
        assertEquals(2, obj("source.catalog", "source" to "qjs", "page" to 2).getInt("seen"))
        assertEquals(2, (core.call("source.search", json("source" to "qjs", "query" to "x")) as JSONArray).length())
        assertEquals(true, core.envelope("source.account", json("source" to "qjs", "command" to "login")).opt("loginRequired"))
    }

    @Test fun missingExportsAndDisabledModules() {
        install("bare", "module.exports = { search: function () { return [1, 2]; } };")
        // A missing account export reports supported false instead of failing, while a missing
        // detail export is an error.
        assertEquals(false, obj("source.account", "source" to "bare").getBoolean("supported"))
        assertTrue(core.failure("source.detail", json("source" to "bare")).contains("未导出 detail"))
        core.call("modules.enable", json("id" to "bare", "enabled" to false))
        assertTrue(core.failure("source.search", json("source" to "bare", "query" to "q")).contains("已停用"))
    }

    @Test fun hgPackageSearchesWithHostCryptoAndKeepsToItsOrigins() {
        // Serves the script's https calls from the same dispatcher and is shut down in finally,
        // even when an assertion fails.
        val tls = tlsServer().apply { dispatcher = this@ModuleRuntimeTest.dispatcher }
        try {
            // search gets one request object, exchanges keys with the dispatcher, encrypts query
            // plus page and posts it with an HMAC; detail for id off requests a host listed only
            // as a media origin.
            val code = """
                var O = 'https://modules.example';
                exports.search = function (r) {
                  var k = hg.ecdh.create(), key = hg.ecdh.derive(k.handle, http.json(O + '/hg/key').pub, '', ['q'])[0];
                  var data = hg.aesGcm.encrypt(key, 'AAAAAAAAAAAAAAAA', hg.base64.encode(r.query + r.page));
                  return JSON.parse(http.post(O + '/hg/search', { pub: k.publicKey, data: data, mac: hg.hmac(key, data) }));
                };
                exports.detail = function (r) {
                  if (r.id === 'off') http.get('https://cdn.jsdelivr.net/x');
                  return { id: r.id, episodes: [{ title: 'E1', url: 'https://cdn.jsdelivr.net/a.mp4' }, { url: 'https://raw.githubusercontent.com/b.mp4' }] };
                };
            """
            // The origin is written in mixed case, with an explicit 443 and a trailing slash, yet
            // requests to the lower-case origin pass, so these forms are treated as the same
            // origin.
            val manifest = json("schemaVersion" to 1, "apiVersion" to "1", "id" to "demo.hg", "name" to "HG", "version" to "1",
                "runtime" to json("kind" to "quickjs", "entry" to "inline"), "capabilities" to json("search" to true, "detail" to json("episodes" to true)),
                "network" to json("origins" to JSONArray().put("https://Modules.example:443/"), "mediaOrigins" to JSONArray().put("https://cdn.jsdelivr.net")))
            val id = obj("modules.installText", "text" to json("schemaVersion" to 1, "manifest" to manifest, "code" to code).toString()).getString("id")
            // Query 猫 and page 2 are encrypted together, so the decrypted title is 猫2.
            assertEquals("""{"items":[{"id":"1","title":"猫2"},{"id":"2"}],"hasMore":true}""", obj("source.search", "source" to id, "query" to "猫", "page" to 2).toString())
            val chapters = obj("source.detail", "source" to id, "sourceId" to "9").getJSONArray("chapters")
            // The first episode becomes a chapter with id 1 and index 1 added; the second has no
            // title.
            assertEquals("""{"title":"E1","url":"https://cdn.jsdelivr.net/a.mp4","id":"1","index":1}""", chapters.getJSONObject(0).text())
            assertEquals("https://cdn.jsdelivr.net/a.mp4", obj("source.resolve", "source" to id, "chapter" to chapters.getJSONObject(0)).getString("url"))
            // The second episode's URL is on a host outside mediaOrigins, so resolve refuses it.
            assertTrue(core.failure("source.resolve", json("source" to id, "chapter" to chapters.getJSONObject(1))).contains("HGhubX 媒体地址未声明"))
            // mediaOrigins admit playback addresses only: the script's own request to that host is
            // refused.
            assertTrue(core.failure("source.detail", json("source" to id, "sourceId" to "off")).contains("HGhubX 包未声明此网络地址"))
        } finally { tls.shutdown() }
    }

    @Test fun netRequestAnswersStatusAndBody() {
        val r = obj("net.request", "url" to "$base/echo", "method" to "POST", "headers" to json("X-A" to "1"), "body" to "hi")
        assertEquals("""{"status":200,"body":"POST 1 hi"}""", r.toString())
        // A 404 comes back as a status, not as a failure.
        assertEquals(404, obj("net.request", "url" to "$base/none").getInt("status"))
    }
}
