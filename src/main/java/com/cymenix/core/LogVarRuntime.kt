/*
 * The danmaku API service behind logvar.*. Its settings are app settings in Store (logvarMode,
 * logvarUrl, logvarToken, logvarPort, logvarPackageUrl). In "local" mode download fetches the
 * server package (a ZIP) from logvarPackageUrl and unpacks it under the data folder, and
 * ensureStarted runs its server script with Node.js on 127.0.0.1:port/token; in "remote" mode the
 * service at logvarUrl is asked instead. search, episodes, match and comments use the service's
 * dandanplay-style API. A match's quality is its episode's comment count: the preferred match
 * comes first, then the one with most comments.
 */
package com.cymenix.core

import java.io.File
import java.io.FilterInputStream
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream
import okhttp3.Call
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class LogVarRuntime(private val store: Store, private val platform: String) : AutoCloseable {
    private val root get() = store.file("logvar")
    private val downloadLock = Any()
    @Volatile private var process: Process? = null
    @Volatile private var call: Call? = null
    @Volatile private var received = 0L
    @Volatile private var total = -1L
    @Volatile private var failure: String? = null

    fun settings(): JSONObject {
        val s = store.settings()
        return JSONObject()
            .put("mode", s.optString("logvarMode").ifBlank { "local" })
            .put("url", s.optString("logvarUrl"))
            .put("token", s.optString("logvarToken").ifBlank { "87654321" })
            .put("port", s.optInt("logvarPort", 9321))
            .put("packageUrl", s.optString("logvarPackageUrl").ifBlank { PACKAGE_URL })
    }

    /** A changed mode, token or port stops the local server, so the next start uses them. */
    fun configure(p: JSONObject): JSONObject {
        val before = settings()
        for ((key, name) in KEYS) if (p.has(key)) store.setSetting(name, p.get(key))
        val after = settings()
        if (listOf("mode", "token", "port").any { before.get(it) != after.get(it) }) stop()
        return after
    }

    fun search(p: JSONObject): Any =
        api("/api/v2/search/anime?keyword=${enc(p.optString("keyword"))}").optJSONArray("animes") ?: JSONArray()

    fun episodes(p: JSONObject): Any =
        api("/api/v2/bangumi/${enc(p.optString("animeId"))}").optJSONObject("bangumi")?.optJSONArray("episodes") ?: JSONArray()

    /** Asks the service to match "title S01Exx" (the title alone when no episode is given). */
    fun match(p: JSONObject): Any {
        val episode = p.optInt("episode")
        val fileName = p.optString("title") + if (episode > 0) " S01E%02d".format(episode) else ""
        val matches = api("/api/v2/match", JSONObject().put("fileName", fileName)).optJSONArray("matches") ?: JSONArray()
        val candidates = (0 until matches.length()).mapNotNull { matches.optJSONObject(it) }.map {
            it.put("name", it.optString("animeTitle")).put("quality", items(it.optString("episodeId")).length())
        }
        return JSONArray(candidates.sortedWith(QualityTieBreakComparator(PreferredMatchComparator(p.optJSONObject("preferred")))))
    }

    fun comments(p: JSONObject): Any = items(p.optString("episodeId"))

    /** The comment count of each of the given episodeIds. */
    fun episodeStats(p: JSONObject): Any {
        val ids = p.optJSONArray("episodeIds") ?: JSONArray()
        return JSONArray((0 until ids.length()).map { JSONObject().put("episodeId", ids.get(it)).put("count", items(ids.optString(it)).length()) })
    }

    /** Fetches and unpacks the package; the one in place is replaced only when the new one holds a server script. */
    fun download(): JSONObject {
        val request = Request.Builder().url(settings().getString("packageUrl")).header("User-Agent", Http.DEFAULT_UA).build()
        val current = synchronized(downloadLock) {
            check(call == null) { "弹幕服务正在下载" }
            Http.client.newCall(request).also { call = it; received = 0; total = -1; failure = null }
        }
        val unpacked = File(root, "server.tmp")
        try {
            unpacked.deleteRecursively()
            current.execute().use { res ->
                check(res.isSuccessful) { "下载失败：HTTP ${res.code}" }
                val body = res.body!!
                total = body.contentLength()
                val counted = object : FilterInputStream(body.byteStream()) {
                    override fun read(b: ByteArray, off: Int, len: Int) = super.read(b, off, len).also { if (it > 0) received += it }
                }
                unzip(ZipInputStream(counted), unpacked)
            }
            checkNotNull(locate(unpacked)) { "服务包中没有 server 脚本" }
            stop()
            File(root, "server").deleteRecursively()
            check(unpacked.renameTo(File(root, "server"))) { "无法保存弹幕服务" }
        } catch (e: Exception) {
            failure = if (current.isCanceled()) "已取消下载" else e.message ?: e.javaClass.simpleName
            throw IllegalStateException(failure, e)
        } finally {
            call = null
            unpacked.deleteRecursively()
        }
        return status()
    }

    /** Starts the local server unless it runs already (force restarts it); remote mode has nothing to start. */
    @Synchronized
    fun ensureStarted(force: Boolean): JSONObject {
        val s = settings()
        if (s.getString("mode") == "remote" || !force && process?.isAlive == true) return status()
        stop()
        val script = locate(File(root, "server")) ?: error("请先下载弹幕服务")
        val log = File(root, "server.log")
        val started = try {
            ProcessBuilder("node", script.name).directory(script.parentFile).redirectErrorStream(true).redirectOutput(log)
                .apply { environment()["TOKEN"] = s.getString("token"); environment()["PORT"] = s.getInt("port").toString() }
                .start()
        } catch (e: IOException) {
            error("未找到 Node.js 运行环境：${e.message}")
        }
        process = started
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            if (!started.isAlive) {
                process = null
                error("弹幕服务启动失败：" + log.readText().takeLast(500).trim())
            }
            if (runCatching { Http.request("GET", localBase(s), emptyMap(), null, 1_000, true) }.isSuccess) break
            if (System.currentTimeMillis() > deadline) { stop(); error("弹幕服务启动超时") }
            Thread.sleep(200)
        }
        return status()
    }

    fun status(): JSONObject {
        val s = settings()
        val running = process?.isAlive == true
        return JSONObject()
            .put("mode", s.getString("mode"))
            .put("downloaded", locate(File(root, "server")) != null)
            .put("downloading", call != null).put("received", received).put("total", total)
            .put("error", failure ?: JSONObject.NULL)
            .put("running", running)
            .put("base", if (s.getString("mode") == "remote") s.getString("url") else if (running) localBase(s) else JSONObject.NULL)
    }

    @Synchronized
    fun stop(): Boolean {
        val running = process ?: return false
        process = null
        running.destroy()
        if (!running.waitFor(3, TimeUnit.SECONDS)) running.destroyForcibly()
        return true
    }

    fun cancel(): Boolean {
        val current = call ?: return false
        current.cancel()
        return true
    }

    override fun close() {
        cancel()
        stop()
    }

    private fun localBase(s: JSONObject) = "http://127.0.0.1:${s.getInt("port")}/${s.getString("token")}"

    /** Calls the configured service; a non-2xx reply or success=false fails with the service's message. */
    private fun api(path: String, body: JSONObject? = null): JSONObject {
        val s = settings()
        val base = if (s.getString("mode") == "remote") s.getString("url").trimEnd('/').ifEmpty { error("未设置弹幕服务地址") }
        else run { ensureStarted(false); localBase(s) }
        val res = Http.request(if (body == null) "GET" else "POST", base + path, mapOf("Accept" to "application/json", "Content-Type" to "application/json"), body?.toString()?.toByteArray(), 30_000, true)
        val json = runCatching { JSONObject(String(res.body, Charsets.UTF_8)) }.getOrNull()
        if (res.status !in 200..299 || json == null || !json.optBoolean("success", true)) {
            error(json?.optString("errorMessage").orEmpty().ifBlank { "弹幕服务返回 HTTP ${res.status}" })
        }
        return json
    }

    /** Comments in the shape danmaku.fetch returns: t (seconds), text, mode and color from "p" = "time,mode,color,…". */
    private fun items(episodeId: String): JSONArray {
        val raw = api("/api/v2/comment/${enc(episodeId)}?withRelated=true").optJSONArray("comments") ?: JSONArray()
        return JSONArray().apply {
            for (i in 0 until raw.length()) {
                val c = raw.optJSONObject(i) ?: continue
                val text = c.optString("m")
                if (text.isBlank()) continue
                val f = c.optString("p").split(',')
                put(JSONObject().put("t", f[0].toDoubleOrNull() ?: 0.0).put("text", text)
                    .put("mode", f.getOrNull(1)?.toIntOrNull() ?: 1)
                    .put("color", f.getOrNull(2)?.toLongOrNull()?.takeIf { it in 0..0xFFFFFF }?.toInt() ?: 0xFFFFFF))
            }
        }
    }

    /** The server script: danmu_api/server.js first, then another server.js/.mjs/.cjs, the shallowest first. */
    private fun locate(dir: File): File? = dir.walkTopDown().filter { it.isFile && SCRIPT.matches(it.name) }
        .sortedWith(LocateScriptThenBy(LocateScriptCompareBy(), dir)).firstOrNull()

    private fun unzip(zip: ZipInputStream, dir: File) = zip.use {
        val base = dir.canonicalPath + File.separator
        while (true) {
            val entry = zip.nextEntry ?: break
            val out = File(dir, entry.name)
            require(out.canonicalPath.startsWith(base)) { "服务包路径无效: ${entry.name}" }
            if (entry.isDirectory) out.mkdirs() else { out.parentFile.mkdirs(); out.outputStream().use { zip.copyTo(it) } }
        }
    }

    private fun enc(text: String) = URLEncoder.encode(text, "UTF-8")

    private companion object {
        const val PACKAGE_URL = "https://github.com/huangxd-/danmu_api/archive/refs/heads/main.zip"
        val KEYS = mapOf("mode" to "logvarMode", "url" to "logvarUrl", "token" to "logvarToken", "port" to "logvarPort", "packageUrl" to "logvarPackageUrl")
        val SCRIPT = Regex("server\\.[mc]?js")
    }
}
