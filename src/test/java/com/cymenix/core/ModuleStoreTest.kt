package com.cymenix.core

import com.cymenix.*
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric: Rhino (behind the QuickJS stand-in that checks HGhubX packages) reads android.os.Build.
@RunWith(RobolectricTestRunner::class)
class ModuleStoreTest {
    /**
     * Builds a minimal manifest object with only id, name and version; name defaults to the id and
     * version to 1.0.0.
     */
    private fun man(id: String, version: String = "1.0.0", name: String = id) = json("id" to id, "name" to name, "version" to version)
    /**
     * The script's search returns one row carrying the id, so each module's main text differs and
     * can be matched after install.
     */
    private fun js(id: String) = "function search(q){return [{id:'$id'}]}"
    /**
     * Names may carry folders such as "id/manifest.json"; use closes the ZipOutputStream before
     * toByteArray, so the archive's central directory is written into the bytes.
     */
    private fun zip(vararg files: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> files.forEach { (n, t) -> z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()); z.closeEntry() } }
    }.toByteArray()
    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)
    /**
     * Gives lowercase hex SHA-256 of the UTF-8 text, the form put into the index's sha256 map
     * below.
     */
    private fun sha(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    /**
     * Reads the "id" of each object in a JSONArray result, keeping array order; a result that is
     * not an array fails the cast.
     */
    private fun ids(a: Any?) = (a as JSONArray).let { r -> List(r.length()) { r.getJSONObject(it).getString("id") } }

    /** Serves `files` by path, as a plain server on 127.0.0.1 and as the TLS stand-in of the fixed hosts. */
    private fun <T> serving(files: Map<String, Any>, block: (MockWebServer) -> T): T {
        val dispatcher = object : Dispatcher() {
            // Matches on the encoded path only, ignoring host and query, so both servers answer
            // from the same map. An unknown path gets 404, ByteArray bodies go out as raw bytes so
            // zips are not re-encoded as text, and anything else is sent as its toString, which is
            // JSON for a JSONObject.
            override fun dispatch(request: RecordedRequest) = when (val body = files[request.requestUrl!!.encodedPath]) {
                null -> MockResponse().setResponseCode(404)
                is ByteArray -> MockResponse().setBody(Buffer().write(body))
                else -> MockResponse().setBody(body.toString())
            }
        }
        // Port 0 lets the server pick a free port on loopback at start.
        val plain = MockWebServer().apply { this.dispatcher = dispatcher; start(java.net.InetAddress.getByName("127.0.0.1"), 0) }
        val tls = tlsServer().apply { this.dispatcher = dispatcher }
        // Returns whatever the block returns; both servers are shut down even when the block
        // throws.
        try { return block(plain) } finally { plain.shutdown(); tls.shutdown() }
    }

    @Test
    fun installsModulesEachWay() {
        val core = newCore()
        // installFiles takes the manifest as a JSON string and the main script as plain text.
        core.call("modules.installFiles", json("manifest" to man("files1").toString(), "main" to js("files1")))
        core.call("modules.installFiles", json("manifest" to man("files2").toString(), "main" to js("files2")))
        // installText takes one JSON text holding a manifest object and a "main" script.
        core.call("modules.installText", json("text" to json("manifest" to man("text1"), "main" to js("text1")).toString()))
        val standalone = man("text2").put("apiVersion", "1").put("runtime", json("kind" to "js"))
        // Second installText form: the script sits under "code" and the manifest declares
        // apiVersion and a js runtime.
        core.call("modules.installText", json("text" to json("manifest" to standalone, "code" to js("text2")).toString()))
        // A manifest with schemaVersion, a quickjs runtime, capabilities and network origins,
        // wrapped below in a text that also carries schemaVersion.
        val hgManifest = man("demo.hg").put("schemaVersion", 1).put("apiVersion", "1")
            .put("runtime", json("kind" to "quickjs", "entry" to "inline"))
            .put("capabilities", json("search" to true, "detail" to json("episodes" to true)))
            .put("network", json("origins" to JSONArray().put("https://video.example")))
        val hg = core.call("modules.installText", json("text" to json("schemaVersion" to 1, "manifest" to hgManifest, "code" to js("hg")).toString())) as JSONObject
        // The returned id is not the manifest's "demo.hg" but "hg_" followed by 28 lowercase hex
        // characters.
        assertTrue(hg.getString("id").matches(Regex("hg_[0-9a-f]{28}")))
        // The stored manifest holds the runtime as the plain string "quickjs", not the nested
        // object that was given.
        assertEquals("quickjs", core.modules.manifest(hg.getString("id"))!!.getString("runtime"))
        // Each archive keeps its files under a folder named after the module id.
        for (id in listOf("zip1", "zip2")) core.call("modules.installZip", json("base64" to b64(zip("$id/manifest.json" to man(id).toString(), "$id/main.js" to js(id)))))
        val files = mapOf(
            "/dir/manifest.json" to man("url1"), "/dir/main.js" to js("url1"),
            "/m2/manifest.json" to man("url2"), "/m2/main.js" to js("url2"),
            "/m3/manifest.json" to man("url3"), "/m3/main.js" to js("url3"),
            "/pack.zip" to zip("manifest.json" to man("url4").toString(), "main.js" to js("url4")),
            "/pack.json" to json("manifest" to man("url5"), "main" to js("url5")),
        )
        serving(files) { plain ->
            val http = "http://127.0.0.1:${plain.port}"
            // Five URL forms: a folder ending in a slash, a manifest.json link, a main.js link on
            // an https host, a bare host with no scheme naming a zip, and one JSON bundle. The
            // listing below expects each of them to yield an installed module.
            for (url in listOf("$http/dir/", "$http/m2/manifest.json", "https://modules.example/m3/main.js", "modules.example/pack.zip", "$http/pack.json"))
                core.call("modules.installUrl", json("url" to url))
        }
        val listed = ids(core.call("modules.list"))
        // Listing order follows install order, with the generated hg id in the place where it was
        // installed.
        assertEquals(listOf("files1", "files2", "text1", "text2", hg.getString("id"), "zip1", "zip2", "url1", "url2", "url3", "url4", "url5"), listed)
    }

    @Test
    fun managesInstalledModules() {
        val core = newCore()
        for (id in listOf("a", "b", "c")) core.call("modules.installFiles", json("manifest" to man(id, name = "Name $id").toString(), "main" to js(id)))
        // Only b is disabled; it stays in the list but drops out of enabledIds.
        core.call("modules.enable", json("id" to "b", "enabled" to false))
        // Edit changes the display name only; the module keeps id c.
        core.call("modules.edit", json("id" to "c", "name" to "Mine"))
        core.call("modules.reorder", json("ids" to JSONArray(listOf("c", "a", "b"))))
        val rows = core.call("modules.list") as JSONArray
        assertEquals(listOf("c", "a", "b"), ids(rows))
        // displayName shows the edited name for c and the manifest name for the others.
        assertEquals(listOf("Mine", "Name a", "Name b"), List(3) { rows.getJSONObject(it).getString("displayName") })
        assertEquals(listOf(true, true, false), List(3) { rows.getJSONObject(it).getBoolean("enabled") })
        // enabledIds keeps the custom order and skips disabled b.
        assertEquals(listOf("c", "a"), core.modules.enabledIds())
        // readFiles returns the manifest as a JSON string and main.js as text.
        val read = core.call("modules.readFiles", json("id" to "a")) as JSONObject
        assertEquals("a", JSONObject(read.getString("manifest")).getString("id"))
        assertEquals(js("a"), read.getString("main"))
        // replaceFiles refuses a manifest whose id differs from the target module; the error
        // mentions ID.
        assertTrue(core.failure("modules.replaceFiles", json("id" to "a", "manifest" to man("z").toString(), "main" to js("z"))).contains("ID"))
        // With the same id, a new version and a new script body are accepted.
        core.call("modules.replaceFiles", json("id" to "a", "manifest" to man("a", "2.0").toString(), "main" to "/*2*/"))
        assertEquals("2.0", core.modules.manifest("a")!!.getString("version"))
        core.call("modules.uninstall", json("id" to "c"))
        assertEquals(listOf("a", "b"), ids(core.call("modules.list")))
        // A folder name that is no module id is refused, so nothing outside modules/ is reached.
        assertEquals("模块 ID 无效", core.failure("modules.installFiles", json("manifest" to man("../x").toString(), "main" to js("x"))))
        // ".." is treated as an id that is not installed, so no path outside the store is read.
        assertTrue(core.failure("modules.readFiles", json("id" to "..")).contains("未安装"))
    }

    @Test
    fun exportsBundleAndImportsItOnFreshData() {
        val core = newCore()
        // Two equal names, one ending in a dot and one holding a slash, to exercise folder naming
        // in the bundle.
        for ((id, name) in listOf("one" to "Same", "two" to "Same", "three" to "con.", "four" to "A/B")) core.call("modules.installFiles", json("manifest" to man(id, name = name).toString(), "main" to js(id)))
        val bundle = core.modules.exportBundle(listOf("one", "two", "three", "four"))
        assertEquals("modules.zip", bundle.fileName)
        val entries = ZipInputStream(ByteArrayInputStream(bundle.bytes)).use { z -> generateSequence { z.nextEntry?.name }.toList() }
        // Folders follow display names in request order. A repeated name gets " (2)", "con."
        // becomes "_con" and "/" becomes "_". Each folder holds manifest.json, then main.js.
        assertEquals(listOf("Same", "Same (2)", "_con", "A_B").flatMap { listOf("$it/manifest.json", "$it/main.js") }, entries)
        // A one-module export is named after that module's folder plus ".zip" instead of
        // modules.zip.
        assertEquals("Same.zip", core.modules.exportBundle(listOf("one")).fileName)
        val fresh = newCore()
        // exportZip bytes are carried as base64 into a core with empty data.
        val result = fresh.call("modules.importBundle", json("base64" to b64(core.modules.exportZip(listOf("one", "two"))))) as JSONObject
        assertEquals(listOf("one", "two"), ids(result.getJSONArray("installed")))
        assertEquals(js("two"), fresh.modules.mainJs("two"))
        // One bad module in a bundle fails alone; the rest is installed.
        val mixed = zip("x/manifest.json" to man("good").toString(), "x/main.js" to js("good"), "y/manifest.json" to json("id" to "bad", "name" to "Bad").toString(), "y/main.js" to js("bad"))
        val partial = fresh.call("modules.importBundle", json("base64" to b64(mixed))) as JSONObject
        assertEquals(listOf("good"), ids(partial.getJSONArray("installed")))
        // Each failed entry reports the module id it came from.
        assertEquals("bad", partial.getJSONArray("failed").getJSONObject(0).getString("id"))
        // One entry with a ".." path refuses the whole bundle, and the message names that path.
        assertEquals("模块包含无效路径：../x/manifest.json", fresh.failure("modules.importBundle", json("base64" to b64(zip("../x/manifest.json" to man("p").toString(), "../x/main.js" to js("p"))))))
    }

    @Test
    fun installsUpdatesAndReinstallsFromIndex() {
        val core = newCore()
        // Mutable map: the dispatcher looks it up on every request, so publish calls made inside
        // serving change what the servers return.
        val files = HashMap<String, Any>()
        // Republishes alpha at a version and rewrites the index; badSha gives main.js a hash that
        // cannot match.
        fun publish(version: String, badSha: Boolean = false) {
            val m = man("alpha", version).toString()
            val s = js("alpha") + "//$version"
            // Alpha's files sit under a path made from its repo "owner/repo" and tag "v" plus the
            // version, where the index entry points.
            files["/gh/owner/repo@v$version/manifest.json"] = m
            files["/gh/owner/repo@v$version/main.js"] = s
            val alpha = json("id" to "alpha", "name" to "Alpha", "version" to version, "repo" to "owner/repo", "tag" to "v$version",
                "sha256" to json("manifest.json" to sha(m), "main.js" to if (badSha) sha("x") else sha(s)))
            // Beta has no repo or tag, and its sha256 entries are file URLs instead of hashes; its
            // install below still succeeds from those URLs.
            val beta = json("id" to "beta", "name" to "Beta", "version" to "2.0", "sha256" to json(
                "manifest.json" to "https://modules.example/beta/manifest.json", "main.js" to "https://modules.example/beta/main.js"))
            val clash = json("id" to "gamma", "version" to "1.0", "repo" to "o/r", "tag" to "t")
            // The index lists beta twice, an entry with id "../x", and gamma twice with different
            // versions.
            files["/index.json"] = json("format" to 1, "modules" to JSONArray(listOf(alpha, beta, beta, json("id" to "../x", "version" to "1"), clash, JSONObject(clash.toString()).put("version", "1.1"))))
        }
        // Beta's manifest starts with a byte order mark, and its install below still succeeds.
        files["/beta/manifest.json"] = "\uFEFF" + man("beta", "2.0")
        files["/beta/main.js"] = js("beta")
        publish("1.0.0")
        serving(files) {
            val listed = core.call("index.list") as JSONArray
            assertEquals(listOf("alpha", "beta"), ids(listed))
            // Index rows are reduced to alpha and beta; the first row carries three repository
            // warnings.
            assertEquals(3, listed.getJSONObject(0).getJSONArray("repositoryWarnings").length())
            assertFalse(listed.getJSONObject(0).getBoolean("installed"))
            core.call("modules.installIndex", json("id" to "alpha", "version" to "1.0.0"))
            core.call("modules.installIndex", json("id" to "beta", "version" to "2.0"))
            assertEquals(listOf("alpha", "beta"), ids(core.call("modules.list")))
            // Gamma, with its two clashing entries, is refused as not present in the index.
            assertTrue(core.failure("modules.installIndex", json("id" to "gamma", "version" to "1.0")).contains("索引中没有该模块"))

            publish("1.1.0")
            // force makes the check read the new index at once.
            val updates = core.call("modules.checkUpdates", json("force" to true)) as JSONArray
            assertEquals("alpha 1.0.0 1.1.0", updates.getJSONObject(0).let { "${it["id"]} ${it["current"]} ${it["latest"]}" })
            // Only alpha is reported, since beta is still at 2.0.
            assertEquals(1, updates.length())
            assertEquals("1.1.0", (core.call("modules.update", json("id" to "alpha")) as JSONObject).getString("version"))
            assertEquals(js("alpha") + "//1.1.0", core.modules.mainJs("alpha"))

            // The index now offers 1.0.0 while 1.1.0 is installed, so update is refused and
            // index.list flags needsDowngrade. reinstallIndex is the call that installs the lower
            // version.
            publish("1.0.0")
            assertTrue(core.failure("modules.update", json("id" to "alpha")).contains("低于已安装"))
            assertTrue((core.call("index.list") as JSONArray).getJSONObject(0).getBoolean("needsDowngrade"))
            core.call("modules.reinstallIndex", json("id" to "alpha", "version" to "1.0.0"))
            assertEquals("1.0.0", core.modules.manifest("alpha")!!.getString("version"))

            publish("1.2.0", badSha = true)
            // The failure joins several attempts with a full-width semicolon, each reporting a
            // main.js sha256 mismatch; the regex requires at least two.
            assertTrue(core.failure("modules.update", json("id" to "alpha")).matches(Regex("模块 alpha 安装失败：.+: main.js: sha256 校验失败(；.+: main.js: sha256 校验失败)+")))
            // The failed update leaves the installed 1.0.0 in place.
            assertEquals("1.0.0", core.modules.manifest("alpha")!!.getString("version"))
        }
    }
}
