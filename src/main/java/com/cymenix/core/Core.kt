/*
 * Builds the app's service objects over one data directory and exposes them all through a single
 * JSON-string call entry point. dispatch parses the params text and hands it to handle. handle
 * routes the method name to the store, module, runtime, download, LAN, DLNA or proxy object.
 * dispatch then wraps the result in an envelope holding ok plus data or error. Property
 * initializers and the init block run in declaration order, so the proxy is started before the
 * download center and both LAN transfers are built with it. close tears the components down in a
 * fixed order that ends with the proxy.
 */
package com.cymenix.core

import java.io.File
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * dataDir goes only to Store, and every store-backed component shares that one instance.
 * platformName is reported by app.info, passed to the runtime pieces, and gates local migration to
 * windows. lanPort is the UDP discovery port that the LAN transfer binds (watch binds the next one);
 * another Core on the same host takes other ports, while discovery still probes the standard ports
 * where peers listen.
 */
class Core(dataDir: File, val platformName: String, lanPort: Int = LanTransfer.DISCOVERY_PORT) {
    val store = Store(dataDir)
    val remoteApp = RemoteAppConfig(store, platformName)
    val modules = ModuleStore(store)
    val runtime = ModuleRuntime(store, modules)
    val proxy = ProxyServer()
    val danmaku = Danmaku(runtime, modules, store)
    val logvar = LogVarRuntime(store, platformName)
    /**
     * Monitor held by both downloads.migration.start and lan.send, so the check-then-start in each
     * cannot interleave with the other: a migration cannot begin during a LAN transfer, and a
     * cache send cannot begin during a migration.
     */
    private val migrationLanLock = Any()
    private val dlna = DlnaController(proxy)

    /**
     * Sits after the fields above and before downloads, lan and watch, so those three receive a
     * proxy whose start has already been called.
     */
    init {
        proxy.start()
    }

    val downloads = DownloadCenter(store, runtime, proxy)
    /**
     * Main LAN transfer with access to the module store, used by the lan.* methods and checked by
     * hasBackgroundWork.
     */
    private val lan = LanTransfer(store, downloads, platformName, discoveryPort = lanPort, moduleStore = modules)
    /**
     * Second LanTransfer in client mode on port lanPort + 1 (39453) with the proxy, driven only by the
     * watch.* methods.
     */
    private val watch = LanTransfer(store, downloads, platformName, discoveryPort = lanPort + 1, watchOnly = true, watchProxy = proxy)

    fun stopLan() {
        lan.close()
        watch.close()
    }

    /**
     * Unlike stopLan, the main transfer is only detached with true rather than closed, while watch
     * is fully closed in both.
     */
    fun stopLanUi() {
        lan.detach(true)
        watch.close()
    }

    /**
     * True while any download is active or the main LAN transfer reports an active cache transfer;
     * watch sessions are not counted.
     */
    fun hasBackgroundWork(): Boolean = downloads.hasActive() || lan.cacheActive()

    /**
     * Stops the LAN, cast and download users first and closes the proxy last, since downloads,
     * watch and DLNA loads go through it.
     */
    fun close() {
        logvar.close()
        lan.close()
        watch.close()
        dlna.close()
        downloads.close()
        proxy.close()
    }

    /**
     * Blank params become an empty object, and malformed params JSON fails inside the try and
     * comes back as an error envelope. Example: settings.get for an absent key returns null from
     * opt, so the reply is {"ok":true,"data":null}. ModuleLoginRequired must stay above the
     * Throwable clause because catch clauses are tried in order; only it adds loginRequired=true.
     */
    fun dispatch(method: String, paramsJson: String): String = try {
        val result = handle(method, paramsJson.takeIf { it.isNotBlank() }?.let(::JSONObject) ?: JSONObject())
        JSONObject().put("ok", true).put("data", result ?: JSONObject.NULL).toString()
    } catch (error: ModuleLoginRequired) {
        JSONObject().put("ok", false).put("error", error.message ?: "需要登录").put("loginRequired", true).toString()
    } catch (error: Throwable) {
        JSONObject().put("ok", false).put("error", error.message ?: error.javaClass.simpleName).toString()
    }

    /**
     * Mutating methods return true so the envelope always carries data. Read methods return the
     * component's JSON as is. An unknown name throws, and dispatch reports that as an error.
     */
    private fun handle(method: String, p: JSONObject): Any? { return when (method) {
        "app.info" -> JSONObject().apply {
            put("platform", platformName)
            put("nativeWindowDecorations", false)
            put("version", AppTransfer.VERSION)
            put("name", "优幕")
            put("proxyBase", proxy.base)
            put("proxyToken", proxy.accessToken)
            put("dataDir", store.dir.absolutePath)
        }
        "app.updateLog" -> {
            // Fetch uses a 15 s timeout and a 2 MiB (2 * 1024 * 1024) body limit. A non-2xx status
            // such as 404 fails with the message "HTTP 404".
            val response = Http.request("GET", "https://app-updates.example/json/update_log.json", mapOf("Accept" to "application/json", "Cache-Control" to "no-cache"), null, 15_000, true, 2_097_152)
            require(response.status in 200..299) { "HTTP ${response.status}" }
            // A leading U+FEFF byte-order mark is removed so the text begins with the array
            // bracket the parser expects.
            JSONArray(String(response.body, Charsets.UTF_8).removePrefix("\uFEFF"))
        }
        "app.remoteConfig" -> remoteApp.check()
        "settings.all" -> store.settings()
        "settings.get" -> store.settings().opt(p.optString("key"))
        "settings.set" -> {
            store.setSetting(p.optString("key"), p.opt("value"))
            // Only the downloadThreads key pokes the download queue, so a changed thread count is
            // applied without waiting for the next queue event.
            if (p.optString("key") == "downloadThreads") downloads.pump()
            true
        }

        "history.list" -> store.list("history.json", p.optString("query"))
        "history.upsert" -> {
            // Keyed by dramaId and stamped with the current time. A missing item becomes an empty
            // object holding only updatedAt.
            store.upsert("history.json", (p.optJSONObject("item") ?: JSONObject()).put("updatedAt", System.currentTimeMillis()), "dramaId", true); true
        }
        "history.clear" -> { store.clear("history.json"); true }
        "history.remove" -> { store.remove("history.json", p.optJSONArray("ids") ?: JSONArray(), "dramaId"); true }
        "history.reorder" -> { store.reorder("history.json", p.optJSONArray("ids") ?: JSONArray(), "dramaId"); true }
        "home.snapshot.get" -> store.obj("home-snapshot.json")
        "home.snapshot.save" -> {
            val snapshot = p.getJSONObject("snapshot")
            // Caps the serialized snapshot at 2 MiB. Failing require throws
            // IllegalArgumentException with no message, which dispatch reports by class name.
            require(snapshot.toString().toByteArray().size <= 2 * 1024 * 1024)
            store.saveObj("home-snapshot.json", snapshot); true
        }
        "category.list" -> CategoryCatalog.list(p)
        "category.filters" -> CategoryCatalog.filters()
        "fav.list" -> store.list("favorites.json", p.optString("query"))
        "fav.contains" -> store.contains("favorites.json", p.optString("dramaId"), "dramaId")
        "fav.add" -> { store.upsert("favorites.json", (p.optJSONObject("item") ?: JSONObject()).put("addedAt", System.currentTimeMillis()), "dramaId", true); true }
        "fav.remove" -> { store.remove("favorites.json", p.optJSONArray("ids") ?: JSONArray(), "dramaId"); true }
        "fav.clear" -> { store.clear("favorites.json"); true }
        "fav.reorder" -> { store.reorder("favorites.json", p.optJSONArray("ids") ?: JSONArray(), "dramaId"); true }
        "progress.get" -> store.progressGet(p.optString("key"))
        "progress.set" -> { store.progressSet(p.optString("key"), p.optJSONObject("value") ?: JSONObject()); true }
        "progress.all" -> store.progressAll()
        "searchHistory.list" -> store.searchHistory()
        "searchHistory.add" -> { store.addSearchHistory(p.optString("query")); true }
        "searchHistory.remove" -> { store.removeSearchHistory(p.optString("query")); true }
        "searchHistory.clear" -> { store.clearSearchHistory(); true }
        "data.export" -> store.exportViewingData()
        "data.backup" -> store.backupViewingData()
        "data.backups" -> store.listViewingBackups()
        "data.readBackup" -> store.readViewingBackup(p.getString("name"))
        "data.fetch" -> {
            val url = p.getString("url")
            AppTransfer.fetch(url)
        }
        "data.upload" -> {
            val url = p.getString("url")
            // Uploads the same data that data.export returns, pretty-printed with an indent of 2.
            AppTransfer.upload(url, store.exportViewingData().toString(2))
        }
        "data.import" -> store.importViewingData(p.getString("text"), p.optBoolean("replace"))
        "layout.export" -> store.exportLayout()
        "layout.import" -> store.importLayout(p.getJSONObject("data").toString())
        "layout.backup" -> store.backupLayout()
        "layout.backups" -> store.listLayoutBackups()
        "layout.restore" -> store.restoreLayout(p.getString("name"))

        "modules.list" -> modules.installed()
        "index.list" -> modules.indexWithState(true)
        "modules.installFiles" -> modules.installFiles(p.optString("manifest"), p.optString("main"))
        "modules.replaceFiles" -> {
            val id = p.optString("id")
            // Editing requires an installed module and forbids changing its id; the new files then
            // go through the normal install path, replacing the old ones.
            require(modules.manifest(id) != null) { "模块未安装" }
            val manifest = JSONObject(p.optString("manifest"))
            require(manifest.optString("id") == id) { "编辑时不能修改模块 ID" }
            modules.install(manifest, p.optString("main"))
        }
        "modules.importBundle" -> modules.importBundle(Base64.getDecoder().decode(p.getString("base64")))
        "modules.installUrl" -> modules.installUrl(p.optString("url"))
        "modules.installIndex" -> modules.update(p.optString("id"), false, false, p.optString("version"))
        "modules.reinstallIndex" -> modules.update(p.optString("id"), true, true, p.optString("version"))
        "modules.installZip" -> modules.installZip(Base64.getDecoder().decode(p.optString("base64")))
        "modules.installText" -> modules.installText(p.optString("text"))
        "modules.update" -> modules.update(p.optString("id"))
        "modules.checkUpdates" -> {
            // With nothing installed, returns an empty list without touching the index. force=true
            // refreshes the index before comparing versions.
            if (modules.installed().length() == 0) JSONArray()
            else { if (p.optBoolean("force", false)) modules.index(true); modules.updates() }
        }
        "modules.uninstall" -> { modules.uninstall(p.optString("id")); true }
        "modules.edit" -> { modules.edit(p.optString("id"), p.optString("name")); true }
        "modules.enable" -> { modules.setEnabled(p.optString("id"), p.optBoolean("enabled", true)); true }
        "modules.readFiles" -> {
            val id = p.optString("id")
            // A missing module fails here rather than returning a null manifest. The manifest is
            // returned pretty-printed for editing.
            JSONObject().put("manifest", modules.manifest(id)?.toString(2) ?: error("模块未安装")).put("main", modules.mainJs(id))
        }
        "modules.reorder" -> { modules.reorder(p.optJSONArray("ids") ?: JSONArray()); true }

        "source.catalog" -> {
            val source = p.optString("source")
            // Arguments are page (default 1) and category, plus filters only when non-empty, so
            // modules see two or three arguments.
            runtime.callResult(source, "catalogPage", JSONArray().put(p.optInt("page", 1)).put(p.optString("category")).apply {
                p.optJSONObject("filters")?.takeIf { it.length() > 0 }?.let { put(it) }
            }, p.optJSONArray("knownIds")?.let { ids -> (0 until ids.length().coerceAtMost(10_000)).map { ids.optString(it) }.toSet() } ?: emptySet())
        }
        "source.search" -> {
            val source = p.optString("source")
            val query = p.optString("query")
            // Non-blank queries are recorded before the module call, so a failing search still
            // appears in search history.
            if (query.isNotBlank()) store.addSearchHistory(query)
            runtime.callResult(source, "search", JSONArray().put(p.optInt("page", 1)).put(query))
        }
        "source.detail" -> runtime.callResult(p.optString("source"), "detail", JSONArray().put(p.optString("sourceId")))
        "source.cover" -> {
            val source = p.optString("source")
            val item = p.optJSONObject("drama") ?: JSONObject()
            // Returns JSON null, not an error, when the module is missing or does not declare the
            // cover capability.
            val manifest = modules.manifest(source) ?: return@handle JSONObject.NULL
            val capabilities = manifest.optJSONArray("capabilities") ?: JSONArray()
            val declared = (0 until capabilities.length()).any { capabilities.optString(it) == "cover" }
            if (!declared) return@handle JSONObject.NULL
            // Falls back from the explicit sourceId to the item's sourceId and then to the item id
            // after its first colon. For example, "abc:42" gives "42", and an id without a colon
            // is used whole.
            val sourceId = p.optString("sourceId").ifBlank { item.optString("sourceId").ifBlank { item.optString("id").substringAfter(':') } }
            runtime.callResult(source, "coverAddress", JSONArray().put(item).put(sourceId))
        }
        "source.resolve" -> runtime.callResult(p.optString("source"), "resolveMedia", JSONArray().put(JSONObject().put("dramaId", p.optString("dramaId")).put("chapter", p.optJSONObject("chapter") ?: JSONObject()).put("source", p.optString("source")).put("dramaTitle", p.optString("dramaTitle")).put("index", p.optJSONObject("chapter")?.optInt("currentEpisode", p.optInt("index", 1)) ?: p.optInt("index", 1)).put("downloadQuality", 0)))
        "source.categories" -> runtime.callResult(p.optString("source"), "categories", JSONArray().put(p.optBoolean("force", false)))
        "source.account" -> {
            // 模块未导出 account 时按不支持账号处理，返回 supported=false。
            val source = p.optString("source")
            val command = p.optString("command", "")
            val input = p.optJSONObject("input") ?: JSONObject()
            try {
                runtime.callResult(source, "account", JSONArray().put(command).put(input))
            } catch (error: ModuleLoginRequired) {
                // Rethrown unchanged so the RuntimeException branch never turns a login
                // requirement into a plain error or into supported=false.
                throw error
            } catch (error: RuntimeException) {
                // Any other runtime failure still propagates to dispatch as an error.
                if (error.message?.contains("未导出") == true) JSONObject().put("supported", false) else throw error
            }
        }
        "source.hasCapability" -> {
            // A missing module or a manifest without a capabilities array yields false.
            val manifest = modules.manifest(p.optString("source"))
            manifest?.optJSONArray("capabilities")?.let { capabilities ->
                (0 until capabilities.length()).any { capabilities.optString(it) == p.optString("capability") }
            } ?: false
        }

        "danmaku.fetch" -> danmaku.fetch(p)
        "logvar.settings" -> logvar.settings()
        "logvar.configure" -> logvar.configure(p)
        "logvar.search" -> logvar.search(p)
        "logvar.episodes" -> logvar.episodes(p)
        "logvar.match" -> logvar.match(p)
        "logvar.comments" -> logvar.comments(p)
        "logvar.download" -> logvar.download()
        "logvar.start" -> logvar.ensureStarted(p.optBoolean("force"))
        "logvar.status" -> logvar.status()
        "logvar.episodeStats" -> logvar.episodeStats(p)
        "logvar.stop" -> logvar.stop()
        "logvar.cancel" -> logvar.cancel()

        "downloads.list" -> downloads.list()
        "downloads.path" -> downloads.path()
        "downloads.merge" -> downloads.merge(p)
        "downloads.add" -> downloads.add(p)
        "downloads.play" -> downloads.play(p.getString("id"))
        "downloads.action" -> downloads.action(p)
        "downloads.migration.start" -> synchronized(migrationLanLock) {
            // Allowed only on windows and only while the main LAN transfer is idle or finished,
            // checked under the shared lock.
            require(platformName == "windows") { "仅 Windows 支持本地迁移" }
            val status = lan.status()
            val hasBlockingLan = status.optString("phase") != "idle" && !status.optBoolean("finished")
            require(!hasBlockingLan) { "请先结束局域网传输" }
            downloads.migrationStart()
        }
        "downloads.migration.status" -> downloads.migrationStatus()
        "downloads.migration.action" -> downloads.migrationAction(p.getString("action"))

        "lan.start" -> lan.start()
        "lan.discover" -> lan.discover(p.optString("ip"), LanTransfer.DISCOVERY_PORT)
        "lan.send" -> synchronized(migrationLanLock) {
            // Only cache sends are refused during an active migration; other kinds proceed.
            if (p.optString("kind") == "cache" && downloads.migrationActive()) throw IllegalArgumentException("请先结束本地迁移")
            lan.send(p)
        }
        "lan.status" -> lan.status()
        "lan.action" -> lan.action(p)
        "lan.confirm" -> lan.confirm(p)
        "lan.detach" -> { lan.detach(true); true }
        "lan.cancel" -> { lan.cancel(); true }
        "lan.stop" -> { lan.close(); true }

        "watch.discover" -> watch.discover(p.optString("ip"), LanTransfer.DISCOVERY_PORT + 1)
        "watch.connect" -> watch.send(JSONObject().put("peer", p.getString("peer")).put("kind", "watch"))
        "watch.confirm" -> watch.confirm(p)
        "watch.start" -> watch.start()
        "watch.media" -> watch.watchMedia(p)
        "watch.releaseMedia" -> { watch.releaseMedia(); true }
        "watch.publish" -> watch.watchPublish(p)
        "watch.poll" -> watch.watchPoll()
        "watch.stop" -> { watch.close(); true }

        "cast.discover" -> dlna.discover()
        "cast.status" -> dlna.status()
        "cast.command" -> dlna.command(p)
        "cast.load" -> {
            // A cached item plays through the download center's local URL, so the TV fetches from
            // this device.
            if (p.optString("cacheId").isNotBlank()) {
                val local = downloads.play(p.getString("cacheId"))
                p.put("localProxyUrl", local.getString("url")).put("hls", local.getBoolean("hls"))
            } else if (p.optBoolean("relay")) {
                // Relay mode needs media info and refuses media carrying cencKey or hlsKey. Its
                // headers are copied as strings and proxied so the TV can fetch through the local
                // proxy.
                val media = p.optJSONObject("media") ?: error("缺少投屏媒体信息")
                require(!media.has("cencKey") && !media.has("hlsKey")) { "电视不支持该媒体保护协议" }
                val headers = HashMap<String, String>()
                media.optJSONObject("headers")?.let { h -> for (key in h.keys()) headers[key] = h.optString(key) }
                val local = proxy.prepare(media.getString("url"), media.optString("referer"), headers, media.optString("playlist").ifBlank { null }, media.optBoolean("hls"))
                p.put("localProxyUrl", local.getString("url")).put("hls", local.getBoolean("hls"))
            } else p.remove("localProxyUrl")
            dlna.load(p)
        }

        "net.request" -> {
            val headers = HashMap<String, String>()
            p.optJSONObject("headers")?.let { h -> for (key in h.keys()) headers[key] = h.optString(key) }
            val bodyText = p.optString("body")
            // Defaults to GET with a 15 s timeout. An empty body is sent as no body at all rather
            // than zero bytes.
            val response = Http.request(p.optString("method", "GET"), p.optString("url"), headers, bodyText.takeIf { it.isNotEmpty() }?.toByteArray(), p.optLong("timeoutMs", 15_000), true)
            JSONObject().put("status", response.status).put("body", String(response.body))
        }
        "proxy.url" -> {
            val headers = HashMap<String, String>()
            p.optJSONObject("headers")?.let { h -> for (key in h.keys()) headers[key] = h.optString(key) }
            // A blank playlist becomes null. Unlike proxy.prepare, no measure flag is passed.
            proxy.urlFor(p.optString("url"), p.optString("referer"), headers, p.optString("playlist").ifBlank { null }, p.optBoolean("hls", false))
        }
        "proxy.prepare" -> {
            val headers = HashMap<String, String>()
            p.optJSONObject("headers")?.let { h -> for (key in h.keys()) headers[key] = h.optString(key) }
            // Same arguments as proxy.url plus measure; proxy.speed takes a meter string.
            proxy.prepare(p.optString("url"), p.optString("referer"), headers, p.optString("playlist").ifBlank { null }, p.optBoolean("hls", false), p.optBoolean("measure"))
        }
        "proxy.speed" -> proxy.speed(p.optString("meter"))
        else -> throw IllegalArgumentException("未知方法: $method")
    } }
}
