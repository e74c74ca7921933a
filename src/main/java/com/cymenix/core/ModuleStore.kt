/*
 * Manages locally installed script modules in a modules folder, along with a metadata JSON holding
 * their order, enabled flags and custom names. Modules can arrive as a manifest and script pair, a
 * zip, a multi-module bundle, a URL, an inline JSON package or a repository index entry. Every one
 * of these paths ends in install(), which validates the module, stages its files and swaps them in
 * under lock. The remote index is downloaded with no-cache headers, filtered by
 * RepositoryIndexPolicy.select and cached for ten minutes under indexLock. indexWithState, updates
 * and update read that index and compare its versions against installed().
 */
package com.cymenix.core

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * indexUrl is the only entry of indexUrls; index() tries each entry twice, once with a fresh token
 * and once as given.
 */
class ModuleStore(
    private val store: Store,
    private val indexUrl: String = "https://modules.example/index.json",
) {
    /**
     * Created when the object is built, so install() can create its temporary staging folder
     * inside it.
     */
    private val modulesDir = File(store.dir, "modules").apply { mkdirs() }
    /**
     * Taken by readModule, install, exportBundle, uninstall, setEnabled, reorder, edit and the
     * commit step of update.
     */
    private val lock = Any()
    private val indexUrls = listOf(indexUrl)
    /**
     * Last filtered index and its store time in milliseconds; index() hands out copies only.
     */
    private var sessionIndex: JSONArray? = null
    private var sessionIndexAt = 0L
    /**
     * Warnings from the last successful selection, which indexWithState attaches to its first row.
     */
    private var indexWarnings: List<String> = emptyList()
    /**
     * Because it is separate from lock, a network fetch in index() does not hold the module lock.
     */
    private val indexLock = Any()

    init {
        // Deletes a leftover cache file at startup; runCatching swallows any failure.
        runCatching { store.file("index-cache-r2.json").delete() }
    }

    /**
     * Sent with index and update downloads so caches revalidate instead of serving stored copies.
     */
    private val freshHeaders = mapOf("Cache-Control" to "no-cache, no-store, max-age=0", "Pragma" to "no-cache")

    /**
     * Adds any missing section, so callers can use getJSONArray and getJSONObject without null
     * checks. Edits persist only when the same object is passed to saveMeta.
     */
    private fun meta(): JSONObject = store.obj("modules-meta.json").apply {
        if (!has("order")) put("order", JSONArray())
        if (!has("enabled")) put("enabled", JSONObject())
        if (!has("custom")) put("custom", JSONObject())
    }

    private fun saveMeta(m: JSONObject) {
        store.saveObj("modules-meta.json", m)
    }

    private fun validId(id: String) = RepositoryIndexPolicy.validId(id)

    /**
     * A module counts as present only if its id is valid, main.js exists and manifest.json parses.
     * A malformed manifest gives null rather than an exception.
     */
    fun manifest(id: String): JSONObject? {
        if (!validId(id) || !File(modulesDir, "$id/main.js").isFile) return null
        val file = File(modulesDir, "$id/manifest.json")
        if (!file.exists()) return null
        return runCatching { JSONObject(file.readText(Charsets.UTF_8)) }.getOrNull()
    }

    /**
     * Unlike manifest(), this does not need manifest.json; read errors yield null.
     */
    fun mainJs(id: String): String? {
        if (!validId(id)) return null
        val file = File(modulesDir, "$id/main.js")
        if (!file.exists()) return null
        return runCatching { file.readText(Charsets.UTF_8) }.getOrNull()
    }

    /**
     * Holding lock means an install that swaps the folder cannot mix files from two versions into
     * one result.
     */
    fun readModule(id: String): ModuleFiles? = synchronized(lock) {
        val moduleManifest = manifest(id) ?: return@synchronized null
        val script = mainJs(id) ?: return@synchronized null
        // install() writes .revision as a random UUID, so each install yields a new catalog key.
        var revision = File(modulesDir, "$id/.revision").takeIf { it.isFile }?.readText()?.trim()
        // Without a usable revision marker, derive the key from the module contents
        if (revision == null || !Regex("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}").matches(revision)) {
            // With no valid revision, the key is __catalog_snapshot_ followed by 64 hex characters
            // of SHA-256 over the manifest text, a NUL separator and the script. Identical content
            // always gives the same key.
            val digest = MessageDigest.getInstance("SHA-256").digest((moduleManifest.toString() + "\u0000" + script).toByteArray(Charsets.UTF_8))
            revision = digest.joinToString("") { "%02x".format(it) }
        }
        ModuleFiles(moduleManifest, script, "__catalog_snapshot_$revision")
    }

    /**
     * Lists the ids in the saved order first, then any other directories on disk. Each row is a
     * copy of the manifest plus id, enabled (default true), installed and displayName. displayName
     * uses the custom name if one is set, otherwise the manifest name, otherwise the id.
     */
    fun installed(): JSONArray {
        val m = meta()
        val order = m.optJSONArray("order") ?: JSONArray()
        val enabled = m.optJSONObject("enabled") ?: JSONObject()
        val custom = m.optJSONObject("custom") ?: JSONObject()
        val out = JSONArray()
        val seen = HashSet<String>()
        val ids = ArrayList<String>((0 until order.length()).map { order.optString(it) })
        // Directories that were never recorded in order still appear; any id for which manifest()
        // returns null is dropped in the loop.
        modulesDir.listFiles()?.filter { it.isDirectory && it.name !in ids }?.forEach { ids.add(it.name) }
        for (id in ids) {
            // Skips blank ids and repeats, such as an id listed twice through reorder().
            if (id.isEmpty() || !seen.add(id)) continue
            val moduleManifest = manifest(id) ?: continue
            val row = JSONObject(moduleManifest.toString())
            row.put("id", id)
            row.put("enabled", enabled.optBoolean(id, true))
            row.put("installed", true)
            val customEntry = custom.optJSONObject(id)
            row.put("displayName", if (customEntry?.has("name") == true) customEntry.optString("name") else moduleManifest.optString("name", id))
            out.put(row)
        }
        return out
    }

    /**
     * A missing entry counts as enabled; only an explicit false disables the module.
     */
    fun isEnabled(id: String) = validId(id) && manifest(id) != null && (meta().optJSONObject("enabled")?.optBoolean(id, true) != false)
    /**
     * Keeps the order of installed(), so enabled ids follow the user's ordering.
     */
    fun enabledIds(): List<String> {
        val rows = installed()
        return (0 until rows.length()).map { rows.getJSONObject(it) }.filter { it.optBoolean("enabled", true) }.map { it.optString("id") }
    }

    /**
     * All checks run before any file is touched, so a rejected module leaves the current version
     * in place. Returns the new module's id, name and version.
     */
    fun install(manifest: JSONObject, mainJs: String): JSONObject {
        val id = manifest.optString("id").trim()
        require(validId(id)) { "模块 ID 无效" }
        // A manifest without api counts as API 1.
        require(manifest.optInt("api", 1) == 1) { "仅支持 API-1 模块" }
        val runtime = manifest.optString("runtime", "js")
        require(runtime in listOf("js", "quickjs")) { "仅支持 API-1 js / quickjs 模块" }
        require(runtime != "quickjs" || QuickJsHost.available()) { "QuickJS 运行时不可用" }
        require(manifest.optString("name").isNotEmpty()) { "模块缺少名称" }
        require(manifest.optString("version").isNotBlank()) { "模块缺少版本" }
        // Measured in UTF-8 bytes, not characters: 8,388,608 bytes is 8 MiB.
        require(mainJs.toByteArray(Charsets.UTF_8).size <= 8388608) { "main.js 超过 8MB" }
        require(mainJs.isNotBlank()) { "main.js 为空" }
        synchronized(lock) {
            val dir = File(modulesDir, id)
            // Files are written to a staging directory and swapped in, keeping the old version as a backup until done
            val staging = Files.createTempDirectory(modulesDir.toPath(), ".install-").toFile()
            val backup = File(modulesDir, ".backup-$id")
            try {
                File(staging, "manifest.json").writeText(manifest.toString(2), Charsets.UTF_8)
                File(staging, "main.js").writeText(mainJs, Charsets.UTF_8)
                File(staging, ".revision").writeText(UUID.randomUUID().toString())
                // A backup left by an earlier interrupted install would block renaming the current
                // folder onto that name.
                if (backup.exists()) backup.deleteRecursively()
                // On a first install there is no folder, so staging moves straight in. On an
                // upgrade the current folder becomes the backup and staging replaces it. If that
                // second rename fails, the backup is moved back before the error is raised.
                if (!dir.exists() || dir.renameTo(backup)) {
                    if (!staging.renameTo(dir)) {
                        if (backup.exists()) backup.renameTo(dir)
                        error("无法提交安装文件")
                    }
                } else error("无法备份旧版本")
                // Reached only once the new files are in place.
                backup.deleteRecursively()
            } finally {
                // After a successful swap the staging folder no longer exists, so this removes
                // files only on failure.
                staging.deleteRecursively()
            }
            // New ids are appended to order. A reinstall keeps the module's position and its
            // enabled and custom entries.
            val m = meta()
            val order = m.getJSONArray("order")
            var found = false
            for (i in 0 until order.length()) if (order.optString(i) == id) found = true
            if (!found) order.put(id)
            saveMeta(m)
        }
        return JSONObject().put("id", id).put("name", manifest.optString("name")).put("version", manifest.optString("version"))
    }

    /**
     * Reads every file entry and keeps the first manifest.json and the first main.js, matched by
     * final path segment at any depth. Other files are read and then discarded.
     */
    fun installZip(bytes: ByteArray): JSONObject {
        require(bytes.size <= 8388608) { "模块 zip 超过 8MB" }
        var manifestText: String? = null
        var mainText: String? = null
        ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            var total = 0
            while (true) {
                val entry = zip.nextEntry ?: break
                if (entry.isDirectory) continue
                val leaf = entry.name.substringAfterLast('/')
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val read = zip.read(buffer)
                    if (read < 0) break
                    total += read
                    // The 16 MiB cap counts decompressed bytes across all entries, ignored ones
                    // included, and stops the read as soon as it is exceeded.
                    require(total <= 16777216) { "zip 解压后超过 16MB" }
                    output.write(buffer, 0, read)
                }
                val data = output.toByteArray()
                if (leaf == "manifest.json") {
                    if (manifestText == null) manifestText = String(data, Charsets.UTF_8)
                } else if (leaf == "main.js" && mainText == null) {
                    mainText = String(data, Charsets.UTF_8)
                }
            }
        }
        val manifestJson = manifestText ?: throw IllegalArgumentException("zip 中没有 manifest.json")
        val script = mainText ?: throw IllegalArgumentException("zip 中没有 main.js")
        // Malformed manifest text throws a JSONException from the JSONObject constructor.
        return install(JSONObject(manifestJson), script)
    }

    data class ExportBundle(val bytes: ByteArray, val fileName: String)

    fun exportZip(ids: List<String>): ByteArray = exportBundle(ids).bytes

    /**
     * Repeated ids are exported once. Each module gets its own zip folder, named by a stem that
     * ModuleExportNames.allocate returns for its label and id. The label is the custom name if it
     * is not blank, otherwise the manifest name, otherwise the id.
     */
    fun exportBundle(ids: List<String>): ExportBundle = synchronized(lock) {
        require(ids.isNotEmpty() && ids.size <= 500) { "请选择 1–500 个视频源" }
        val custom = meta().optJSONObject("custom") ?: JSONObject()
        val modules = ids.distinct().map { id ->
            val manifest = manifest(id) ?: error("模块未安装：" + id)
            val label = custom.optJSONObject(id)?.optString("name")?.takeIf { it.isNotBlank() } ?: manifest.optString("name", id).ifBlank { id }
            Triple(id, manifest, label)
        }
        // stems is read by index, in parallel with modules.
        val stems = ModuleExportNames.allocate(modules.map { (id, _, label) -> label to id })
        val bytes = ByteArrayOutputStream()
        var total = 0L
        ZipOutputStream(bytes).use { zip ->
            modules.forEachIndexed { index, (id, manifest, _) ->
                val script = mainJs(id) ?: error("模块文件缺失：" + id)
                fun put(name: String, text: String) {
                    val data = text.toByteArray(Charsets.UTF_8)
                    total += data.size
                    // Each file may hold at most 8 MiB of text, and all files together at most 64
                    // MiB uncompressed.
                    require(data.size <= 8388608 && total <= 67108864L) { "模块文件大小超限" }
                    zip.putNextEntry(ZipEntry("${stems[index]}/$name"))
                    zip.write(data)
                    zip.closeEntry()
                    // Checked after each entry so an oversized export stops early. The check after
                    // close also counts the zip's closing records.
                    require(bytes.size() <= MAX_BUNDLE) { "导出模块包超过 32MB" }
                }
                put("manifest.json", manifest.toString(2))
                put("main.js", script)
            }
        }
        require(bytes.size() <= MAX_BUNDLE) { "导出模块包超过 32MB" }
        val result = bytes.toByteArray()
        // For example, one module with the stem foo gives foo.zip; two or more modules give
        // modules.zip.
        val name = if (stems.size == 1) "${stems.single()}.zip" else "modules.zip"
        ExportBundle(result, name)
    }

    /**
     * Groups manifest.json and main.js by their parent folder and requires both files in every
     * folder. Each pair is then installed on its own, and failures are collected per id without
     * stopping the others.
     */
    fun importBundle(bytes: ByteArray): JSONObject {
        require(bytes.size <= MAX_BUNDLE) { "模块包超过 32MB" }
        val grouped = LinkedHashMap<String, MutableMap<String, String>>()
        ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            var total = 0L
            var entries = 0
            while (true) {
                val entry = zip.nextEntry ?: break
                require(++entries <= 2000) { "模块包文件过多" }
                // Backslashes are converted so names written with either separator are checked and
                // grouped the same way.
                val name = entry.name.replace('\\', '/')
                // Rejects absolute names and any "." or ".." segment. Names are used only as
                // grouping keys here and never become file paths.
                require(!name.startsWith('/') && name.split('/').none { it == ".." || it == "." }) { "模块包含无效路径：$name" }
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val read = zip.read(buffer)
                    if (read < 0) break
                    total += read
                    // Each entry may hold at most 8 MiB and the archive at most 64 MiB in total,
                    // counting entries that are not kept.
                    require(total <= 67108864L && output.size() + read <= 8388608) { "解压大小超限" }
                    output.write(buffer, 0, read)
                }
                val leaf = name.substringAfterLast('/')
                if (!entry.isDirectory && leaf in listOf("manifest.json", "main.js")) {
                    // Files at the zip root group under the empty folder key. A second copy of the
                    // same file in one folder makes put return the earlier value, which fails the
                    // import.
                    if (grouped.getOrPut(name.substringBeforeLast('/', "")) { linkedMapOf() }.put(leaf, output.toString("UTF-8")) != null) {
                        throw IllegalArgumentException("重复模块文件：$name")
                    }
                }
            }
        }
        require(grouped.isNotEmpty() && grouped.size <= 500) { "没有有效模块或模块过多" }
        val prepared = grouped.map { (directory, files) ->
            require(files.size == 2) { "模块文件不完整：" + directory }
            JSONObject(files.getValue("manifest.json")) to files.getValue("main.js")
        }
        // Repeated ids across folders are rejected up front; a manifest without an id counts as
        // the empty id here.
        require(prepared.map { it.first.optString("id") }.distinct().size == prepared.size) { "模块包中有重复的模块 ID" }
        val installed = JSONArray()
        val failed = JSONArray()
        prepared.forEach { (manifest, script) ->
            try {
                installed.put(install(manifest, script))
            } catch (e: Exception) {
                // An exception without a message is recorded with an empty error string.
                failed.put(JSONObject().put("id", manifest.optString("id")).put("error", e.message ?: ""))
            }
        }
        return JSONObject().put("installed", installed).put("failed", failed)
    }

    /**
     * Chooses the handling from the URL path. A .zip path is downloaded and installed as a zip.
     * Any other .json file except manifest.json goes to installText as a package. Everything else
     * is treated as a module folder from which manifest.json and main.js are fetched.
     */
    fun installUrl(rawUrl: String): JSONObject {
        val text = rawUrl.trim()
        require(text.isNotEmpty()) { "请输入安装地址" }
        val url = if (text.startsWith("http")) text else "https://$text"
        val uri = URI(url)
        require(uri.scheme in listOf("http", "https") && !uri.host.isNullOrBlank()) { "仅支持 HTTP 或 HTTPS 安装地址" }
        val path = uri.path ?: ""
        if (path.endsWith(".zip", true)) {
            val response = Http.request("GET", url, emptyMap(), null, 30000L, true)
            if (response.status !in 200..299) throw RuntimeException("下载失败：HTTP " + response.status)
            return installZip(response.body)
        }
        if (path.endsWith(".json", true) && !path.substringAfterLast('/').equals("manifest.json", true)) return installText(Http.getString(url, 30000L))
        val base = when {
            // For a path ending in /manifest.json or /main.js, the base is the containing folder.
            // Otherwise the URL itself is the folder, given one trailing slash.
            path.endsWith("/manifest.json", true) || path.endsWith("/main.js", true) -> uri.resolve(".").toString()
            else -> url.trimEnd('/') + "/"
        }
        // For example, a URL ending in /mod/main.js fetches manifest.json from the same folder and
        // reuses the given URL for the script.
        val m = JSONObject(Http.getString(if (path.endsWith("/manifest.json", true)) url else base + "manifest.json", 20000L))
        return install(m, Http.getString(if (path.endsWith("/main.js", true)) url else base + "main.js", 20000L))
    }

    /**
     * Text starting with { is parsed as a package; any other text is passed to installUrl.
     * Packages that HgPackage.matches accepts are converted by HgPackage.convert. All others must
     * carry a manifest object and inline JS.
     */
    fun installText(text: String): JSONObject {
        val raw = text.trim()
        require(raw.isNotEmpty()) { "请输入模块包内容或地址" }
        if (raw.startsWith("{")) {
            val obj = JSONObject(raw)
            if (HgPackage.matches(obj)) {
                val packageBytes = raw.toByteArray(Charsets.UTF_8)
                // The 512 KiB cap applies to the raw package text and is checked only for this
                // format.
                require(packageBytes.size <= 524288) { "模块包超过 512KB" }
                val (m, js) = HgPackage.convert(obj)
                return install(m, js)
            }
            val manifest = obj.optJSONObject("manifest") ?: throw IllegalArgumentException("独立 JSON 包缺少 manifest")
            // A missing apiVersion counts as 1.
            require(manifest.optString("apiVersion", "1") == "1") { "独立包 API 版本不兼容" }
            (manifest.opt("runtime") as? JSONObject)?.optString("kind")?.let { kind ->
                require(kind in listOf("js", "quickjs")) { "不支持此独立包运行时：$kind" }
                // Runs only when runtime is an object with a kind: a capabilities object or an
                // invalid id rejects the package.
                require(manifest.opt("capabilities") !is JSONObject && validId(manifest.optString("id"))) {
                    "此独立包的清单与 API-1 宿主协议不同，不能仅替换 JS 引擎；未安装"
                }
                // Replaces the runtime object with its kind string, which is the form install()
                // checks.
                manifest.put("runtime", kind)
            }
            // Uses the first non-blank string among main, script, code and mainJs, in that order;
            // values that are not strings are skipped.
            val js = listOf("main", "script", "code", "mainJs").mapNotNull { obj.opt(it) as? String }.firstOrNull { it.isNotBlank() } ?: error("独立 JSON 包缺少可执行的内联 JS 规则")
            return install(manifest, js)
        }
        return installUrl(raw)
    }

    /**
     * Malformed manifest text throws before install runs.
     */
    fun installFiles(manifestText: String, mainText: String) = install(JSONObject(manifestText), mainText)

    /**
     * Unless force is set, a cached list younger than 600,000 ms (ten minutes) is returned as a
     * copy. Otherwise every candidate URL is tried in turn, and the first one that yields a valid,
     * selectable list is cached and returned.
     */
    fun index(force: Boolean): JSONArray = synchronized(indexLock) {
        val cached = sessionIndex
        if (!force && System.currentTimeMillis() - sessionIndexAt < 600_000L && cached != null) return JSONArray(cached.toString())
        // Cleared before fetching, so if every URL fails no old list or warnings remain.
        sessionIndex = null
        sessionIndexAt = 0L
        indexWarnings = emptyList()
        val urls = indexUrls.flatMap { base ->
            val token = UUID.randomUUID().toString()
            listOf(ModuleFilePolicy.freshUrl(base, token), base)
        }.distinct()
        var lastError: Exception? = null
        for (url in urls) {
            try {
                val response = Http.request("GET", url, freshHeaders, null, 20000L, true, 4194304L)
                if (response.status !in 200..299) throw IllegalArgumentException("HTTP ${response.status}")
                // Strips a UTF-8 byte order mark and surrounding whitespace before parsing.
                val raw = response.body.toString(Charsets.UTF_8).trim().removePrefix("\uFEFF").trim()
                val data = try {
                    // Accepts either a bare array or an object with format 1 (the default) that
                    // holds a modules array.
                    if (raw.startsWith("[")) JSONArray(raw) else JSONObject(raw).also {
                        require(it.optInt("format", 1) == 1) { "不支持的仓库索引格式" }
                    }.let { it.optJSONArray("modules") ?: throw IllegalStateException("仓库索引缺少 modules 列表") }
                } catch (e: JSONException) {
                    // The error reports the status, the byte count, up to 80 characters of
                    // Content-Type and up to three position hints from the parser message.
                    val type = response.headers.entries.firstOrNull { it.key.equals("Content-Type", true) }?.value?.firstOrNull()?.take(80) ?: "unknown"
                    val position = Regex("(?:at|character|line)\\s+\\d+").findAll(e.message ?: "").map { it.value }.take(3).joinToString(", ")
                    throw IllegalStateException("仓库索引不是有效的 JSON（HTTP " + response.status + "，" + response.body.size + " 字节，" + type + (if (position.isNotEmpty()) "，" + position else "") + "）", e)
                }
                require(data.length() <= 10000) { "索引条目过多" }
                // Each entry becomes a Candidate with a 1-based position, an id and version taken
                // only if they are strings, and an identity built from repo, tag and both
                // checksums. Entries that are not objects get empty fields.
                val candidates = List(data.length()) { index ->
                    val item = data.optJSONObject(index)
                    val sha = item?.optJSONObject("sha256")
                    val identity = JSONArray()
                        .put(item?.optString("repo") ?: "")
                        .put(item?.optString("tag") ?: "")
                        .put(sha?.optString("manifest.json") ?: "")
                        .put(sha?.optString("main.js") ?: "")
                        .toString()
                    RepositoryIndexPolicy.Candidate(
                        index + 1,
                        item?.opt("id") as? String ?: "",
                        item?.opt("version") as? String ?: "",
                        identity,
                    )
                }
                val selected = RepositoryIndexPolicy.select(candidates)
                // An empty index is accepted, but a non-empty one where nothing is selected fails
                // and reports up to three warnings.
                require(data.length() == 0 || selected.rows.isNotEmpty()) { "仓库没有可用模块：${selected.warnings.take(3).joinToString("；")}" }
                val out = JSONArray()
                // Positions are 1-based, hence the -1 when mapping back to the raw entries.
                selected.rows.forEach { row -> out.put(data.getJSONObject(row.position - 1)) }
                indexWarnings = selected.warnings
                // The cache keeps its own copy, so changes a caller makes to out do not reach it.
                sessionIndex = JSONArray(out.toString())
                sessionIndexAt = System.currentTimeMillis()
                return out
            } catch (e: Exception) {
                // Any failure moves on to the next URL; only the last error is reported.
                lastError = e
            }
        }
        throw IllegalStateException("无法读取模块仓库：" + (lastError?.message ?: ""), lastError)
    }

    /**
     * Copies each index row and adds installed state from installed(), leaving the cached index
     * unchanged. Calling index() while holding indexLock works because synchronized locks are
     * reentrant on the same thread.
     */
    fun indexWithState(force: Boolean): JSONArray = synchronized(indexLock) {
        val remote = index(force)
        val local = installed()
        val installedByID = (0 until local.length()).associate { local.getJSONObject(it).let { item -> item.optString("id") to item } }
        val out = JSONArray()
        for (i in 0 until remote.length()) {
            val item = JSONObject(remote.getJSONObject(i).toString())
            val localItem = installedByID[item.optString("id")]
            // Up to 100 repository warnings are attached, to the first row only.
            if (i == 0 && indexWarnings.isNotEmpty()) item.put("repositoryWarnings", JSONArray(indexWarnings.take(100)))
            item.put("installed", localItem != null)
            if (localItem != null) {
                item.put("installedVersion", localItem.optString("version"))
                item.put("enabled", localItem.optBoolean("enabled", true))
                // A negative result sets hasUpdate, a positive one sets needsDowngrade, and any
                // non-zero result sets versionMismatch.
                val comparison = compareVersions(localItem.optString("version"), item.optString("version"))
                item.put("hasUpdate", comparison < 0)
                item.put("versionMismatch", comparison != 0)
                item.put("needsDowngrade", comparison > 0)
            } else {
                // Rows for modules that are not installed carry no versionMismatch or
                // needsDowngrade key.
                item.put("hasUpdate", false)
            }
            out.put(item)
        }
        out
    }

    /**
     * Uses the cached index while it is fresh. For each installed module it takes the first index
     * row with the same id and reports it when the local version compares lower. Installed modules
     * missing from the index are skipped.
     */
    fun updates(): JSONArray {
        val remote = index(false)
        val out = JSONArray()
        val localRows = installed()
        for (i in 0 until localRows.length()) {
            val local = localRows.getJSONObject(i)
            val id = local.optString("id")
            for (j in 0 until remote.length()) {
                val rem = remote.getJSONObject(j)
                if (rem.optString("id") != id) continue
                if (compareVersions(local.optString("version"), rem.optString("version")) < 0) out.put(JSONObject().put("id", id).put("name", local.optString("displayName")).put("current", local.optString("version")).put("latest", rem.optString("version")))
                break
            }
        }
        return out
    }

    /**
     * Downloads a module using the index row's repo, tag and sha256 references. It tries each base
     * from ModuleFilePolicy.bases in turn and installs from the first that passes every check.
     * force defaults to true, so the index is downloaded again.
     */
    fun update(
        id: String,
        force: Boolean = true,
        reinstall: Boolean = false,
        expectedVersion: String = "",
    ): JSONObject {
        require(validId(id)) { "模块 ID 无效" }
        val remote = index(force).let { a -> (0 until a.length()).map { a.getJSONObject(it) }.find { it.optString("id") == id } } ?: throw IllegalArgumentException("索引中没有该模块: $id")
        val indexedVersion = remote.optString("version")
        // A version change must be confirmed against the version the user saw
        if (reinstall || expectedVersion.isNotBlank()) {
            // For example, reinstall with a blank expectedVersion fails, and an expectedVersion
            // that compares equal to the indexed version passes.
            require(expectedVersion.isNotBlank() && ModuleFilePolicy.compareVersions(expectedVersion, indexedVersion) == 0) { "仓库版本已变化，请刷新列表后重新确认" }
        }
        // One token is shared by both downloads in this call.
        val fetchRequestId = UUID.randomUUID().toString()
        val sha = remote.optJSONObject("sha256")
        val manifestRemote = ModuleFilePolicy.parse(sha?.optString("manifest.json") ?: "")
        val scriptRemote = ModuleFilePolicy.parse(sha?.optString("main.js") ?: "")
        val bases = ModuleFilePolicy.bases(remote.optString("repo"), remote.optString("tag"), listOf(manifestRemote, scriptRemote))
        // Explicit file URLs are downloaded once per call even when several bases are tried.
        // Downloads relative to a base repeat for each base.
        val fetched = HashMap<String, ByteArray>()
        fun load(url: String, name: String, limit: Long): ByteArray {
            val response = Http.request("GET", ModuleFilePolicy.freshUrl(url, fetchRequestId), freshHeaders, null, 20000L, true, limit)
            if (response.status !in 200..299) throw IllegalArgumentException("HTTP ${response.status}: $name")
            return response.body
        }
        fun fetch(ref: ModuleFilePolicy.Ref, name: String, base: String, limit: Long): ByteArray {
            val explicit = ref.url
            val body = if (explicit != null) fetched.getOrPut(explicit) { load(explicit, name, limit) } else load(base + name, name, limit)
            // Applies the limit to the returned body as well.
            require(body.size <= limit) { name + " 超过大小限制" }
            // Errors from verify are rethrown with the file name prefixed.
            return try { ModuleFilePolicy.verify(body, ref); body } catch (e: IllegalArgumentException) { throw IllegalArgumentException("$name: ${e.message}", e) }
        }
        val failures = ArrayList<String>()
        for (base in bases) {
            try {
                val manifestBytes = fetch(manifestRemote, "manifest.json", base, 1048576L)
                val m = JSONObject(manifestBytes.toString(Charsets.UTF_8).removePrefix("\uFEFF"))
                // Checks the manifest against the requested id and indexed version before main.js
                // is downloaded, so a mismatching base costs only the manifest download.
                ModuleFilePolicy.validateManifest(id, indexedVersion, m.optString("id"), m.optString("version"), null)
                val scriptBytes = fetch(scriptRemote, "main.js", base, 8388608L)
                val js = scriptBytes.toString(Charsets.UTF_8).removePrefix("\uFEFF")
                // Rejects a body that starts with <, such as an HTML page served with a 2xx
                // status.
                require(js.isNotBlank() && !js.trimStart().startsWith("<")) { "main.js 为空或不是脚本" }
                // Validates again under lock, this time with the installed version and the
                // reinstall flag, so the check and the install see the same local state. install()
                // takes lock again, which reentrancy allows.
                return synchronized(lock) {
                    val local = manifest(id)
                    ModuleFilePolicy.validateManifest(id, indexedVersion, m.optString("id"), m.optString("version"), local?.optString("version"), reinstall)
                    install(m, js).put("indexVersion", indexedVersion)
                }
            } catch (e: Exception) {
                // Each failure is labelled with the base's host, or left unlabelled when the base
                // is empty.
                val host = if (base.isEmpty()) "" else URI(base).host
                failures.add("$host: ${e.message ?: e.javaClass.simpleName}")
            }
        }
        // Identical failure texts from different bases appear once.
        throw IllegalStateException("模块 " + id + " 安装失败：" + failures.distinct().joinToString("；"))
    }

    /**
     * Deletes the folder and removes the id from order, enabled and custom. An id that is not
     * installed still passes and only rewrites the metadata.
     */
    fun uninstall(id: String) {
        require(validId(id)) { "模块 ID 无效" }
        synchronized(lock) {
            File(modulesDir, id).deleteRecursively()
            val m = meta()
            val order = m.getJSONArray("order")
            val kept = JSONArray()
            for (i in 0 until order.length()) if (order.optString(i) != id) kept.put(order.optString(i))
            m.put("order", kept)
            m.getJSONObject("enabled").remove(id)
            m.getJSONObject("custom").remove(id)
            saveMeta(m)
        }
    }

    /**
     * Checks that the module is installed before taking lock. The explicit flag stored here is
     * what isEnabled and installed() read.
     */
    fun setEnabled(id: String, enabled: Boolean) {
        require(manifest(id) != null) { "模块未安装" }
        synchronized(lock) {
            val m = meta()
            m.getJSONObject("enabled").put(id, enabled)
            saveMeta(m)
        }
    }

    /**
     * Stores the array as given. installed() skips blank and repeated ids and appends unlisted
     * folders, so a partial list still shows every module.
     */
    fun reorder(ids: JSONArray) = synchronized(lock) {
        val m = meta()
        m.put("order", ids)
        saveMeta(m)
    }

    /**
     * A blank name removes the override, so displayName falls back to the manifest name; the
     * possibly empty custom entry remains.
     */
    fun edit(id: String, name: String) {
        require(manifest(id) != null) { "模块未安装" }
        synchronized(lock) {
            val m = meta()
            val custom = m.getJSONObject("custom")
            val entry = custom.optJSONObject(id) ?: JSONObject()
            if (name.isNotBlank()) entry.put("name", name.trim()) else entry.remove("name")
            custom.put(id, entry)
            saveMeta(m)
        }
    }

    data class ModuleFiles(val manifest: JSONObject, val script: String, val catalogKey: String)

    companion object {
        /**
         * 33,554,432 bytes is 32 MiB, the limit for both exported and imported bundles.
         */
        const val MAX_BUNDLE = 33554432

        /**
         * Every caller here treats a negative result as meaning a is older than b.
         */
        fun compareVersions(a: String, b: String) = ModuleFilePolicy.compareVersions(a, b)
    }
}
