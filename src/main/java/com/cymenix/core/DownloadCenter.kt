/*
 * Keeps an offline video cache: download tasks live as mutable JSON records in an
 * insertion-ordered map, which is saved through Store and restored at start-up. add queues tasks
 * and pump hands up to the configured number of them to worker threads. There, runTask resolves
 * the media through ModuleRuntime, then writes either a single MP4 with ranged resume or HLS
 * segments with a growing partial playlist, reporting progress through update. Finished files
 * reach clients through callbacks installed on ProxyServer. Completed folders can be moved to a
 * new root by a background migration, grouped into collections, exchanged over the LAN and given
 * posters fetched on a single thread. Nearly every entry point synchronizes on the instance, so
 * tasks, running, the poster bookkeeping and migration are only changed under that lock, while
 * network and copy work runs outside it.
 */
package com.cymenix.core

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.net.URI
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Store supplies the data folder, small text files and settings; runtime resolves media and cover
 * addresses through source modules; proxy serves cached files and wraps media URLs.
 */
class DownloadCenter(private val store: Store, private val runtime: ModuleRuntime, private val proxy: ProxyServer) {
    /**
     * Created eagerly and made absolute, so sameRoot comparisons and taskRoot fallbacks agree on
     * one path.
     */
    private val defaultRoot = File(store.dir, "downloads").apply { mkdirs() }.absoluteFile
    /**
     * Root for new tasks and LAN imports. A missing, blank or relative saved path falls back to
     * defaultRoot; only changePath replaces it later.
     */
    private var destination = store.readText("download-directory.txt")
        ?.takeIf(String::isNotBlank)
        ?.let(::File)
        ?.takeIf(File::isAbsolute)
        ?: defaultRoot
    /**
     * Records keyed by task id. Insertion order is the order pump scans for queued work and the
     * order written to downloads.json. Values are shared and mutated in place, so they are only
     * touched under this instance's lock.
     */
    private val tasks = linkedMapOf<String, JSONObject>()
    /**
     * Ids whose runTask is still executing. pump caps its size, and a delete of a listed id leaves
     * the folder for runTask's cleanup.
     */
    private val running = HashSet<String>()
    /**
     * Concurrent because runTask removes entries outside the lock; pause, delete and close cancel
     * the stored call to break a blocking read.
     */
    private val calls = ConcurrentHashMap<String, Call>()
    /**
     * Eight threads match the upper bound that pump applies to downloadThreads, so the pool never
     * limits the configured concurrency. Daemon threads do not keep the process alive.
     */
    private val executor = Executors.newFixedThreadPool(8) { Thread(it, "video-cache").apply { isDaemon = true } }
    /**
     * A single thread, so poster fetches run one after another.
     */
    private val posterExecutor = Executors.newSingleThreadExecutor { Thread(it, "offline-poster").apply { isDaemon = true } }
    /**
     * Poster keys whose fetch is queued or running; queuePoster allows at most three at a time.
     */
    private val posterPending = HashSet<String>()
    /**
     * Poster key to the wall-clock millisecond before which no new fetch is queued. Insertion
     * order lets the oldest entries be evicted first.
     */
    private val posterRetryAt = LinkedHashMap<String, Long>()
    private val migrationExecutor = Executors.newSingleThreadExecutor { Thread(it, "download-migration").apply { isDaemon = true } }
    /**
     * The last migration job. It is kept after it finishes so its result stays visible, until
     * changePath picks a different root.
     */
    private var migration: MoveJob? = null
    /**
     * The 60-second read timeout applies to each read, while callTimeout 0 removes the overall
     * limit so long media transfers are not cut off.
     */
    private val client = Http.client.newBuilder()
        .readTimeout(60, TimeUnit.SECONDS)
        .callTimeout(0, TimeUnit.SECONDS)
        .build()

    /**
     * Time of the last save; update uses it to save progress at most once every three seconds.
     */
    private var lastPersistNanos = 0L
    /**
     * Volatile because runMigration reads it outside the lock after a failed commit.
     */
    @Volatile private var closed = false

    /**
     * The task's own storageRoot when it is non-blank and absolute, otherwise defaultRoot.
     */
    private fun taskRoot(t: JSONObject) =
        t.optString("storageRoot").takeIf(String::isNotBlank)?.let(::File)?.takeIf(File::isAbsolute) ?: defaultRoot
    /**
     * Every task lives in a folder named by its id under its root; an unknown id resolves under
     * defaultRoot.
     */
    private fun taskFolder(id: String) = File(tasks[id]?.let(::taskRoot) ?: defaultRoot, id)

    init {
        val saved = store.readText("downloads.json")
        // A missing file parses as an empty array, and a parse failure yields an empty list
        // instead of aborting start-up.
        val loaded = runCatching { JSONArray(saved ?: "[]") }
        val stored = loaded.getOrElse { JSONArray() }
        // keep the unreadable list so it can be recovered by hand
        if (loaded.isFailure && saved != null) store.writeText("downloads-recovery.json", saved)
        for (i in 0 until stored.length()) {
            val item = stored.optJSONObject(i) ?: continue
            val id = item.optString("id")
            // Only 36-character ids made of lowercase hex digits and hyphens are restored, so a
            // folder derived from an id is always one path segment.
            if (!validId(id)) continue
            // restoreStatus maps the saved status; null means the task is dropped and its folder
            // removed.
            val status = DownloadTaskPolicy.restoreStatus(item.optString("status"))
            if (status == null) {
                File(taskRoot(item), id).deleteRecursively()
                continue
            }
            // No transfer runs right after start-up, so any saved speed is cleared.
            item.put("status", status).put("speed", 0)
            // A completed task whose root is present but whose index.m3u8 or media.mp4 is gone
            // becomes an error with zeroed progress. When the root itself is missing, as with a
            // detached disk, the task stays completed.
            if (status == "completed" && taskRoot(item).isDirectory && !File(File(taskRoot(item), id), if (item.optString("type") == "hls") "index.m3u8" else "media.mp4").isFile) {
                item.put("status", "error").put("error", "缓存文件已被清理，请重新下载").put("bytes", 0).put("progress", 0)
            }
            tasks[id] = item
        }
        // folders in the default root that no recorded task owns are leftovers
        if (loaded.isSuccess && saved != null) {
            defaultRoot.listFiles()
                ?.filter { it.isDirectory && validId(it.name) && !tasks.containsKey(it.name) }
                ?.forEach { it.deleteRecursively() }
        }
        // Writes back the normalized list, including reset speeds and the error conversions above.
        persist()
        // From here on, proxy requests for an id and file name go through fileFor and openCached.
        proxy.cachedFile = { id, name -> fileFor(id, name) }
        proxy.cachedOpen = { id, name -> openCached(id, name) }
        // Restarts any task restored as queued.
        pump()
    }

    @Synchronized
    fun changePath(selected: File): String {
        require(!migrationActive()) { "请先结束当前迁移任务" }
        val target = DownloadDirectory.validate(selected)
        // Example: a target under /disk/downloads/<task id>/sub is refused because it starts with
        // that task's canonical folder.
        require(tasks.keys.none { target.toPath().startsWith(taskFolder(it).canonicalFile.toPath()) }) { "不能将下载位置设在已有剧集的内部文件夹" }
        store.writeText("download-directory.txt", target.absolutePath)
        // A finished job for the same root stays visible; choosing a different root resets the
        // status to idle.
        if (!sameRoot(destination, target)) migration = null
        destination = target
        return target.absolutePath
    }

    @Synchronized
    fun migrationActive() = migration?.finished == false

    @Synchronized
    fun migrationStatus(): JSONObject {
        val remaining = tasks.values.count {
            it.optString("status") == "completed" &&
                !sameRoot(taskRoot(it), destination)
        }
        return (migration?.snapshot() ?: JSONObject().put("phase", "idle").put("finished", true))
            .put("remaining", remaining).put("destination", destination.absolutePath)
    }

    /**
     * Compares absolute paths first, then canonical paths to catch symlinks and relative parts. A
     * failure while resolving counts as different.
     */
    private fun sameRoot(left: File, right: File) = left.absoluteFile == right.absoluteFile ||
        runCatching { left.canonicalFile == right.canonicalFile }.getOrDefault(false)

    @Synchronized
    fun migrationStart(): JSONObject {
        require(!closed && !migrationActive()) { "已有迁移正在进行" }
        // Validated again because the chosen folder may have become unusable since changePath.
        val target = DownloadDirectory.validate(destination)
        val entries = tasks.values.filter {
            it.optString("status") == "completed" &&
                !sameRoot(taskRoot(it), target)
        }.map {
            val id = it.getString("id")
            MoveEntry(
                id,
                taskFolder(id),
                it.optString("type"),
                "${it.optJSONObject("drama")?.optString("title").orEmpty()} · ${it.optJSONObject("chapter")?.optString("title").orEmpty()}"
            )
        }
        require(entries.isNotEmpty()) { "没有需要迁移的已完成视频" }
        entries.forEach {
            // Copying a folder into a location inside itself is refused before any work starts.
            require(!target.toPath().startsWith(it.source.canonicalFile.toPath())) { "目标不能在待迁移剧集目录内部" }
        }
        val job = MoveJob(target, entries)
        migration = job
        migrationExecutor.execute { runMigration(job) }
        return migrationStatus()
    }

    @Synchronized
    fun migrationAction(action: String): JSONObject {
        val job = migration ?: error("没有迁移任务")
        if (job.finished) return migrationStatus()
        when (action) {
            "pause" -> job.control.pause(true)
            "resume" -> job.control.pause(false)
            "cancel" -> job.control.cancel()
            else -> error("未知迁移操作")
        }
        return migrationStatus()
    }

    /**
     * True while an unfinished job includes the id. add, merge and action use it to leave tasks
     * being moved alone.
     */
    private fun migrating(id: String) = migration?.let { !it.finished && id in it.ids } == true

    /**
     * Works in two passes. Planning checks every entry first (the destination folder must not
     * exist, the source files are listed and validated), sums their sizes and checks free space.
     * Copying then copies each entry into a temporary folder on the target, validates it, and
     * under the lock renames it into place and points the task's storageRoot at the new root. Old
     * files are deleted only after that commit, and failures there become warnings. Any exception
     * ends the job as cancelled or error.
     */
    private fun runMigration(job: MoveJob) {
        // bytes copied for entries whose move has been committed
        var committedBytes = 0L
        try {
            // Planning every entry before copying means a bad entry fails the job before any bytes
            // are written.
            val plans = job.entries.map { entry ->
                job.control.checkpoint()
                val destinationFolder = File(job.target, entry.id)
                require(!destinationFolder.exists()) { "目标已存在，不会覆盖：$destinationFolder" }
                val files = DownloadMigration.files(entry.source)
                LanCachePolicy.validate(entry.type, entry.source, true)
                entry to files
            }
            // Example: entries of 1,000,000,000 and 500,000,000 bytes give a total of
            // 1,500,000,000, which the target's usable space must cover.
            job.total = plans.sumOf { (_, files) -> files.sumOf { it.length() } }
            require(job.target.usableSpace >= job.total) { "目标磁盘剩余空间不足" }
            job.phase = "copying"
            plans.forEach { (entry, files) ->
                job.control.checkpoint()
                job.current = entry.title
                // Creating the temporary folder inside the target keeps the commit a rename within
                // the same file system.
                val temporary = Files.createTempDirectory(job.target.toPath(), ".youmu-migrate-").toFile()
                val destinationFolder = File(job.target, entry.id)
                try {
                    // The copy callback adds each copied chunk to copied, which snapshot reports
                    // as progress.
                    DownloadMigration.copy(files, temporary, job.control) { job.copied += it }
                    LanCachePolicy.validate(entry.type, temporary, true)
                    // A commit is refused while the job is paused or cancelled, or while the
                    // center is closing. The loop returns to checkpoint and tries again, and
                    // closing ends it with InterruptedException.
                    while (true) {
                        job.control.checkpoint()
                        val published = synchronized(this) {
                            if (job.control.paused || job.control.cancelled || closed) return@synchronized false
                            val current = tasks[entry.id] ?: error("缓存任务不存在")
                            // The task must still be completed and still live in the planned
                            // source folder; otherwise the copy is thrown away through the outer
                            // catch.
                            require(current.optString("status") == "completed" && taskFolder(entry.id) == entry.source) { "缓存任务已经变化" }
                            // The rename and the storageRoot switch both happen under the lock, so
                            // fileFor sees either the old or the new complete folder.
                            Files.move(temporary.toPath(), destinationFolder.toPath())
                            val previous = current.opt("storageRoot")
                            current.put("storageRoot", job.target.absolutePath)
                            // If saving fails, the previous storageRoot is restored (or the key
                            // removed) and the new folder deleted, so the record and the disk both
                            // stay on the old copy.
                            try {
                                persist()
                            } catch (error: Throwable) {
                                if (previous == null) current.remove("storageRoot")
                                else current.put("storageRoot", previous)
                                destinationFolder.deleteRecursively()
                                throw error
                            }
                            true
                        }
                        if (published) break
                        if (closed) throw InterruptedException("软件关闭")
                    }
                    // Remembers the bytes up to this commit, so a later failure reports only
                    // committed copies.
                    committedBytes = job.copied
                    job.done += 1
                    // Each file is removed, then the folder itself. A folder that still holds
                    // other files cannot be deleted and yields a warning instead of an error.
                    val filesDeleted = files.map {
                        runCatching { Files.deleteIfExists(it.toPath()); true }.getOrDefault(false)
                    }.all { it }
                    val sourceDeleted = runCatching { Files.deleteIfExists(entry.source.toPath()); true }.getOrDefault(false)
                    if (!filesDeleted || !sourceDeleted) {
                        job.warnings += 1
                        job.warning = "部分旧文件未能删除，请关闭占用文件的程序后检查：${entry.source.absolutePath}"
                    }
                } catch (error: Throwable) {
                    // On failure the temporary folder is removed. If that also fails, a warning is
                    // recorded and the original error is still rethrown.
                    if (temporary.exists() && !temporary.deleteRecursively()) {
                        job.warnings += 1
                        job.warning = "临时文件未能清理：${temporary.absolutePath}"
                    }
                    throw error
                }
                // After a successful commit the temporary folder has usually been renamed away;
                // this only catches leftovers.
                if (temporary.exists() && !temporary.deleteRecursively()) {
                    job.warnings += 1
                    job.warning = "临时文件未能清理：${temporary.absolutePath}"
                }
            }
            job.phase = "completed"
        } catch (error: Throwable) {
            // Bytes of a discarded, uncommitted copy are taken back out of the progress.
            job.copied = committedBytes
            // Interruption from shutdownNow or closing counts as cancelled, like a user cancel;
            // anything else is an error with its message.
            job.phase = if (job.control.cancelled || error is InterruptedException) "cancelled" else "error"
            if (job.phase == "error") job.error = error.message ?: "迁移失败"
        } finally {
            // Set last, so migrationActive turns false only after every other field is final.
            job.finished = true
        }
    }

    /**
     * Matches the length and character set of UUID.randomUUID().toString() without checking hyphen
     * positions.
     */
    private fun validId(id: String) = Regex("[a-f0-9-]{36}").matches(id)

    /**
     * Used by the download writers before they write: it requires the task's root to exist, for
     * example after a disk is reconnected, and creates the task folder if needed.
     */
    @Synchronized private fun folder(id: String): File {
        val task = tasks[id] ?: error("缓存任务不存在")
        val root = taskRoot(task)
        require(root.isDirectory) { "下载目录不可用，请重新连接磁盘：${root.absolutePath}" }
        val target = taskFolder(id)
        require(target.isDirectory || target.mkdirs()) { "无法创建下载文件夹：${target.absolutePath}" }
        return target
    }

    /**
     * The file whose presence marks a finished task: index.m3u8 for HLS, media.mp4 otherwise.
     */
    private fun outputFile(id: String, type: String) =
        File(taskFolder(id), if (type == "hls") "index.m3u8" else "media.mp4")

    /**
     * Answers proxy lookups. The name must be allowed by LanCachePolicy or be partial.m3u8, and
     * deleted tasks are never served. Unfinished tasks are served only when they are HLS with
     * partial.m3u8 present, and then never index.m3u8 or media.mp4. Example: an HLS task still
     * downloading can serve a finished segment file, but index.m3u8 returns null.
     */
    @Synchronized private fun fileFor(id: String, name: String): File? {
        if (!validId(id) || !LanCachePolicy.allowed(name) && name != "partial.m3u8") return null
        val task = tasks[id] ?: return null
        if (task.optString("status") == "deleted") return null
        if (task.optString("status") != "completed") {
            if (task.optString("type") != "hls" || !File(taskFolder(id), "partial.m3u8").isFile ||
                name == "index.m3u8" || name == "media.mp4") return null
        }
        return File(taskFolder(id), name).takeIf(File::isFile)
    }

    /**
     * Read-only access; an open failure becomes null instead of an exception to the proxy.
     */
    @Synchronized private fun openCached(id: String, name: String): RandomAccessFile? {
        val file = fileFor(id, name) ?: return null
        return runCatching { RandomAccessFile(file, "r") }.getOrNull()
    }

    /**
     * Saves copies of only the records whose status blocksDuplicate accepts. A write failure
     * propagates to the caller, which merge, lanImport and runMigration rely on to roll back.
     */
    @Synchronized private fun persist() {
        store.writeText(
            "downloads.json",
            JSONArray(tasks.values.filter { DownloadTaskPolicy.blocksDuplicate(it.optString("status")) }
                .map { JSONObject(it.toString()) }).toString()
        )
        lastPersistNanos = System.nanoTime()
    }

    @Synchronized fun path() = destination.absolutePath

    /**
     * Groups tasks of the same show from the same source so they share one poster. Identity
     * prefers sourceId, then id, then title or name; for example source "s" and id "12" give
     * "s|12".
     */
    private fun posterKey(task: JSONObject): String {
        val drama = task.optJSONObject("drama") ?: JSONObject()
        val source = task.optString("source")
        val identity = drama.optString("sourceId").ifBlank { drama.optString("id") }.ifBlank {
            drama.optString("title", drama.optString("name"))
        }
        return "$source|$identity"
    }

    /**
     * First non-empty cover file in the order jpg, png, webp, gif.
     */
    private fun posterFile(id: String): File? {
        val folder = taskFolder(id)
        return listOf("jpg", "png", "webp", "gif").map { File(folder, "cover.$it") }
            .firstOrNull { it.isFile && it.length() > 0L }
    }

    /**
     * Skips when closing, during a migration, when three fetches are already pending, when this
     * key is pending, or when its retry time is still ahead. The task is copied under the lock so
     * the background thread reads a stable snapshot.
     */
    private fun queuePoster(t: JSONObject, key: String) {
        if (closed || migrationActive() || posterPending.size >= 3 || key in posterPending ||
            (posterRetryAt[key] ?: 0L) > System.currentTimeMillis()) return
        val id = t.getString("id")
        val task = JSONObject(t.toString())
        posterPending.add(key)
        posterExecutor.execute {
            try {
                val drama = task.getJSONObject("drama")
                val referer = drama.optString("coverReferer").ifBlank { drama.optString("referer") }
                // Tries the drama's cover, coverUrl, poster and pic fields in order, then asks the
                // source module through lanCover.
                val poster = listOf("cover", "coverUrl", "poster", "pic").firstNotNullOfOrNull { fetchPoster(referer, drama.opt(it)) }
                    ?: fetchPoster(referer, lanCover(task))
                // Writes only if, at that moment, the task is still completed, no cover exists
                // yet, no migration runs and the folder is present.
                if (poster != null) synchronized(this) {
                    if (!closed && !migrationActive() && tasks[id]?.optString("status") == "completed" && posterFile(id) == null) {
                        val folder = taskFolder(id)
                        if (folder.isDirectory) {
                            val cover = File(folder, "cover.${poster.first}")
                            try {
                                cover.writeBytes(poster.second)
                            } catch (error: Throwable) {
                                // A partly written cover is removed so posterFile does not pick up
                                // a truncated image.
                                cover.delete()
                                throw error
                            }
                        }
                    }
                }
            } catch (ignored: Throwable) {
                // a failed poster is simply retried after the delay below
            }
            // The delay is set after successes as well. A saved cover is then found by list, so
            // only failed keys come back after 300,000 ms, which is five minutes.
            synchronized(this) {
                posterPending.remove(key)
                posterRetryAt[key] = System.currentTimeMillis() + 300_000L
                // Bounds the map by evicting the oldest keys once it holds more than 4096.
                while (posterRetryAt.size > 4096) posterRetryAt.remove(posterRetryAt.keys.first())
            }
        }
    }

    /**
     * Accepts a URL string or an object with url or address and an optional own referer. Any
     * failure yields null so the caller tries the next field.
     */
    private fun fetchPoster(referer: String, value: Any?): Pair<String, ByteArray>? = runCatching {
        var cover = when (value) {
            is String -> value
            is JSONObject -> value.optString("url").ifBlank { value.optString("address") }
            else -> ""
        }
        require(cover.isNotBlank())
        val coverReferer = (value as? JSONObject)?.optString("referer")?.ifBlank { referer } ?: referer
        // Only base64 data URLs are decoded locally; any other form is fetched over HTTP.
        val bytes = if (cover.startsWith("data:image/", true) && cover.substringBefore(',').endsWith(";base64", true)) {
            val base64 = cover.substringAfter(',')
            // Base64 turns 3 bytes into 4 characters, so 2×POSTER_LIMIT characters is a loose cap
            // before decoding; the exact size check follows after.
            require(base64.length <= 2 * POSTER_LIMIT)
            Base64.getDecoder().decode(base64)
        } else {
            if (cover.startsWith("//")) cover = "https:$cover"
            else if (!cover.startsWith("https://") && !cover.startsWith("http://")) {
                cover = URI(coverReferer).resolve(cover).toString()
            }
            val uri = URI(cover)
            // Only http or https with a host and without embedded user info are fetched.
            require(uri.scheme in listOf("http", "https") && uri.host != null && uri.userInfo == null)
            val response = Http.request(
                "GET", cover,
                if (coverReferer.startsWith("http")) mapOf("Referer" to coverReferer) else emptyMap(),
                null, 12000L, true, POSTER_LIMIT
            )
            require(response.status in 200..299)
            response.body
        }
        require(bytes.size <= POSTER_LIMIT)
        (LanCachePolicy.imageExt(bytes) ?: error("非图片响应")) to bytes
    }.getOrNull()

    @Synchronized
    fun merge(p: JSONObject): JSONObject {
        val array = p.getJSONArray("ids")
        val ids = (0 until array.length()).map { array.getString(it) }.distinct()
        require(ids.size >= 2) { "至少选择两集" }
        val items = ids.map { id ->
            val task = tasks[id] ?: error("只能合并已完成且未迁移的缓存")
            // Tasks being migrated are refused so their records are not rewritten during a commit.
            if (task.optString("status") != "completed" || migrating(id)) error("只能合并已完成且未迁移的缓存")
            task
        }
        val first = items.first()
        val rawTitle = p.optString("title").trim().take(200)
        val title = rawTitle.ifBlank { first.getJSONObject("drama").optString("title", "影视合集") }
        val collectionId = UUID.randomUUID().toString()
        val backups = items.map { JSONObject(it.toString()) }
        try {
            items.forEachIndexed { order, item ->
                item.put("collectionId", collectionId).put("collectionTitle", title)
                    .put("collectionOrder", order).put("collectionCoverId", first.getString("id"))
            }
            persist()
        } catch (error: Throwable) {
            // The records were mutated in place, so on a failed save the copies taken beforehand
            // replace them; replacing an existing key keeps its map order.
            backups.forEach { tasks[it.getString("id")] = it }
            throw error
        }
        return JSONObject().put("id", collectionId).put("count", items.size)
    }

    @Synchronized
    fun list(): JSONArray {
        val visible = tasks.values.filter { DownloadTaskPolicy.blocksDuplicate(it.optString("status")) }
        val covers = HashMap<String, String>()
        visible.filter { it.optString("status") == "completed" }.groupBy(::posterKey).forEach { (key, items) ->
            items.firstNotNullOfOrNull { item ->
                posterFile(item.optString("id"))?.let { proxy.cacheUrl(item.optString("id"), it.name) }
            }?.let { covers[key] = it }
            // Only keys without a cover file start a fetch, and queuePoster's limits keep repeated
            // listings from piling up requests.
            if (key !in covers) queuePoster(items.first(), key)
        }
        return JSONArray(visible.map { task ->
            JSONObject(task.toString()).apply {
                val id = task.optString("id")
                put("storageRoot", taskRoot(task).absolutePath)
                put("partialPlayable", task.optString("type") == "hls" && File(taskFolder(id), "partial.m3u8").isFile)
                // Any stored localCover is dropped first so only a cover that exists now is
                // reported.
                optJSONObject("drama")?.remove("localCover")
                covers[posterKey(task)]?.let { optJSONObject("drama")?.put("localCover", it) }
                val collectionId = task.optString("collectionId")
                if (collectionId.isNotBlank()) {
                    val cover = visible.firstOrNull { it.optString("id") == task.optString("collectionCoverId") }
                        ?: visible.filter { it.optString("collectionId") == collectionId }.minByOrNull { it.optInt("collectionOrder") }
                    cover?.let {
                        val aggregate = JSONObject(it.getJSONObject("drama").toString()).apply {
                            remove("localCover")
                            covers[posterKey(it)]?.let { url -> put("localCover", url) }
                            put("title", task.optString("collectionTitle"))
                        }
                        put("collectionDrama", aggregate).put("collectionSource", it.optString("source"))
                    }
                }
            }
        })
    }

    @Synchronized
    internal fun lanSnapshot(ids: List<String>): List<LanEntry> {
        require(ids.isNotEmpty() && ids.size <= 5000 && ids.distinct().size == ids.size) {
            "请选择有效的已完成剧集（最多 5000 集）"
        }
        return ids.map { id ->
            val task = tasks[id] ?: error("缓存已不存在")
            require(task.optString("status") == "completed") { "只支持传输已完成缓存" }
            val source = taskFolder(id)
            val type = task.optString("type")
            require(outputFile(id, type).isFile) { "缓存文件不存在" }
            LanEntry(JSONObject(task.toString()).apply {
                optJSONObject("drama")?.remove("localCover")
                optJSONObject("chapter")?.remove("offlineCacheId")
                optJSONObject("chapter")?.remove("cachePreferredLine")
                remove("partialPlayable")
                remove("storageRoot")
            }, source)
        }
    }

    /**
     * Asks the source module for a cover address. When sourceId is blank, the drama id after its
     * first colon is used; for example "src:42" gives "42". Failure yields null.
     */
    internal fun lanCover(task: JSONObject): Any? = runCatching {
        val drama = task.getJSONObject("drama")
        val source = task.getString("source")
        val sourceId = drama.optString("sourceId").ifBlank { drama.optString("id").substringAfter(':') }
        runtime.callResult(source, "coverAddress", JSONArray().put(drama).put(sourceId))
    }.getOrNull()

    @Synchronized
    internal fun lanImport(entries: List<LanEntry>): Int {
        require(entries.isNotEmpty() && entries.size <= 5000)
        val seenKeys = HashSet<String>()
        val prepared = entries.map { entry ->
            val task = JSONObject(entry.metadata.toString())
            val type = task.getString("type")
            val key = task.getString("key")
            require(
                key.isNotBlank() &&
                    key.length <= 16384 &&
                    seenKeys.add(key)
            ) { "缓存合集存在重复剧集" }
            require(
                tasks.values.none {
                    DownloadTaskPolicy.blocksDuplicate(it.optString("status")) &&
                        it.optString("key") == key
                }
            ) { "接收端已存在相同剧集，请取消选择或先清理重复项" }
            require(
                task.optString("source").isNotBlank() &&
                    task.optJSONObject("drama") != null &&
                    task.optJSONObject("chapter") != null
            ) { "剧集信息不完整" }
            // The validated size becomes both bytes and total, so the imported task shows as fully
            // downloaded.
            val size = LanCachePolicy.validate(type, entry.directory)
            // A fresh id is issued so an imported folder never takes over the sender's id.
            val id = UUID.randomUUID().toString()
            task.optJSONObject("drama")?.remove("localCover")
            task.optJSONObject("chapter")?.remove("offlineCacheId")
            task.optJSONObject("chapter")?.remove("cachePreferredLine")
            task.put("storageRoot", destination.absolutePath).put("id", id).put("status", "completed")
                .put("bytes", size).put("total", size).put("totalEstimated", false)
                .put("progress", 100).put("speed", 0)
            task.remove("error")
            task.remove("partialPlayable")
            Triple(id, task, entry.directory)
        }
        val publishedIds = ArrayList<String>()
        try {
            require(destination.isDirectory) { "下载目录不可用，请重新连接磁盘" }
            prepared.forEach { (id, task, source) ->
                DownloadDirectory.publish(source, File(taskRoot(task), id))
                publishedIds += id
                tasks[id] = task
            }
            persist()
        } catch (error: Throwable) {
            // Rollback deletes published folders and records. Its own save is wrapped in
            // runCatching so the original error is the one rethrown.
            publishedIds.forEach {
                taskFolder(it).deleteRecursively()
                tasks.remove(it)
            }
            runCatching { persist() }
            throw error
        }
        return publishedIds.size
    }

    @Synchronized
    internal fun lanRemoveSent(ids: List<String>) {
        action(
            JSONObject().put("action", "delete")
                .put("ids", JSONArray(ids.filter { tasks[it]?.optString("status") == "completed" }))
        )
    }

    @Synchronized fun hasActive() = tasks.values.any { it.optString("status") in listOf("queued", "downloading") }
    /**
     * Without ids, action applies to every task, so all queued and running downloads pause.
     */
    @Synchronized fun pauseActive() { action(JSONObject().put("action", "pause")) }

    @Synchronized
    fun add(p: JSONObject): JSONObject {
        val drama = p.optJSONObject("drama") ?: error("缺少影视信息")
        val chapters = p.optJSONArray("chapters") ?: error("缺少剧集")
        val source = p.getString("source")
        val ids = JSONArray()
        val collectionId = p.optString("collectionId")
        val existingItems = if (collectionId.isBlank()) emptyList()
        else tasks.values.filter { it.optString("collectionId") == collectionId && it.optString("status") != "deleted" }
        val collection = existingItems.firstOrNull {
            it.optString("source") == source && it.optJSONObject("drama")?.optString("id") == drama.optString("id")
        }
        require(collectionId.isBlank() || collection != null) { "原始影视不属于该合集" }
        // New members follow the existing ones; for example orders 0, 1 and 2 make the next 3.
        var nextOrder = existingItems.maxOfOrNull { it.optInt("collectionOrder") }?.plus(1) ?: 0
        for (index in 0 until chapters.length().coerceAtMost(500)) {
            val chapter = chapters.optJSONObject(index) ?: continue
            val dramaId = drama.optString("id").ifBlank { drama.optString("title") }
            // Falls back from chapter id to title to the 1-based position; a chapter at index 4
            // without either gives "5".
            val episodeKey = chapter.optString("id").ifBlank {
                chapter.optString("title").ifBlank { (index + 1).toString() }
            }
            val key = "$source|$dramaId|$episodeKey"
            val duplicate = tasks.values.firstOrNull {
                DownloadTaskPolicy.blocksDuplicate(it.optString("status")) && it.optString("key") == key
            }
            if (duplicate != null) {
                val id = duplicate.optString("id")
                val status = duplicate.optString("status")
                if (migrating(id)) continue
                val type = duplicate.optString("type")
                if (status == "error" || status == "paused" ||
                    status == "completed" && !outputFile(id, type).isFile) {
                    duplicate.put("status", "queued").put("speed", 0).remove("error")
                    ids.put(id)
                }
                continue
            }
            // Checked only when a new task is created, so requeueing duplicates works even with
            // the destination missing.
            require(destination.isDirectory) { "下载目录不可用，请重新连接磁盘或更改下载位置" }
            val id = UUID.randomUUID().toString()
            val item = JSONObject().put("storageRoot", destination.absolutePath).put("id", id).put("key", key).put("source", source)
                .put("drama", drama).put("chapter", chapter).put("index", chapter.optInt("currentEpisode", index + 1))
                .put("status", "queued").put("bytes", 0).put("total", 0).put("speed", 0).put("progress", 0)
            if (collection != null) item.put("collectionId", collectionId)
                .put("collectionTitle", collection.optString("collectionTitle"))
                .put("collectionCoverId", collection.optString("collectionCoverId"))
                .put("collectionOrder", nextOrder++)
            tasks[id] = item
            ids.put(id)
        }
        persist()
        pump()
        return JSONObject().put("added", ids.length())
    }

    @Synchronized
    fun action(p: JSONObject): Boolean {
        val ids = p.optJSONArray("ids")?.let { array -> List(array.length(), array::optString) } ?: tasks.keys.toList()
        // Passes when no listed id is migrating or the action is not delete.
        require(ids.none { migrating(it) } || p.optString("action") != "delete") {
            "迁移期间无法删除相关缓存，请先结束迁移"
        }
        for (id in ids) {
            val task = tasks[id] ?: continue
            when (p.optString("action")) {
                "pause" -> if (task.optString("status") in listOf("queued", "downloading")) {
                    task.put("status", "paused").put("speed", 0); calls[id]?.cancel()
                }
                "resume" -> if (task.optString("status") in listOf("paused", "error")) task.put("status", "queued").remove("error")
                "delete" -> {
                    task.put("status", "deleted")
                    calls[id]?.cancel()
                    // A running worker may still be writing into the folder, so its removal is
                    // left to runTask.
                    if (id !in running) { taskFolder(id).deleteRecursively(); tasks.remove(id) }
                }
            }
        }
        persist(); pump()
        return true
    }

    @Synchronized
    fun play(id: String): JSONObject {
        val task = tasks[id] ?: error("缓存不存在")
        val hls = task.optString("type") == "hls"
        require(taskRoot(task).isDirectory) { "下载目录不可用，请重新连接磁盘" }
        val complete = task.optString("status") == "completed"
        require(complete || task.optString("status") != "deleted" &&
            hls && File(taskFolder(id), "partial.m3u8").isFile) { "尚无完整可播放分片；MP4 需缓存完成" }
        require(!complete || outputFile(id, task.optString("type")).isFile) { "缓存文件不存在，请重新下载" }
        val path = when {
            !complete -> "partial.m3u8"
            hls -> "index.m3u8"
            else -> "media.mp4"
        }
        return JSONObject().put("url", proxy.cacheUrl(id, path)).put("hls", hls).put("partial", !complete)
    }

    /**
     * Scans in insertion order and starts queued tasks until running reaches downloadThreads. Each
     * status is set and saved before submitting, and the worker gets a copy of the record.
     */
    @Synchronized fun pump() {
        if (closed) return
        // Example: a setting of 12 runs 8 at once, 0 runs 1, and a missing setting runs 2.
        val max = store.settings().optInt("downloadThreads", 2).coerceIn(1, 8)
        for (task in tasks.values.toList()) {
            if (running.size >= max) break
            val id = task.optString("id")
            if (task.optString("status") == "queued" && id !in running) {
                running += id; task.put("status", "downloading"); persist()
                executor.execute { runTask(id, JSONObject(task.toString())) }
            }
        }
    }

    /**
     * Downloading and not closing. A paused, deleted or removed task fails this.
     */
    @Synchronized private fun active(id: String) = !closed && tasks[id]?.optString("status") == "downloading"
    /**
     * Workers call this between steps. The InterruptedException ends runTask, where active is
     * already false, so no error status is written.
     */
    private fun check(id: String) { if (!active(id)) throw InterruptedException("已暂停") }

    /**
     * Ignored unless the task is still downloading, so late progress cannot overwrite a pause or
     * delete. Status and type changes are saved at once, and other fields at most every three
     * seconds.
     */
    @Synchronized private fun update(id: String, fields: JSONObject) {
        val task = tasks[id] ?: return
        if (task.optString("status") != "downloading") return
        fields.keys().forEach { key -> task.put(key, fields.opt(key)) }
        if (fields.has("status") || fields.has("type") ||
            System.nanoTime() - lastPersistNanos >= 3_000_000_000L
        ) persist()
    }

    private fun open(id: String, url: String, extra: Map<String, String> = emptyMap()): Response {
        check(id)
        // identity encoding keeps byte counts and ranges on the raw bytes instead of a compressed
        // stream.
        val request = Request.Builder().url(url).header("Accept-Encoding", "identity").apply {
            extra.forEach { (name, value) -> header(name, value) }
        }.build()
        val call = client.newCall(request)
        // Checking again under the lock closes the gap with pause: a pause before this line makes
        // check throw, and a pause after it finds the call in calls and cancels it.
        synchronized(this) { check(id); calls[id] = call }
        return call.execute()
    }

    /**
     * Asks the source module for media of this chapter, with the preferred line taken out of the
     * chapter and used only for ordering. Candidates are the primary media plus its variants
     * merged over it, deduplicated by URL. Each is tried in turn through prepareCandidate; the
     * first success is returned, otherwise the last error message is thrown.
     */
    private fun resolve(t: JSONObject): JSONObject {
        val drama = t.getJSONObject("drama")
        val chapter = JSONObject(t.getJSONObject("chapter").toString())
        val preferred = chapter.optJSONObject("cachePreferredLine"); chapter.remove("cachePreferredLine")
        val source = t.getString("source")
        val media = runtime.callResult(source, "resolveMedia", JSONArray().put(JSONObject()
            .put("source", source).put("dramaId", drama.optString("id"))
            .put("dramaTitle", drama.optString("title", drama.optString("name")))
            .put("chapter", chapter).put("index", chapter.optInt("currentEpisode", t.optInt("index", 1)))
            .put("downloadQuality", 0))) as? JSONObject ?: error("解析未返回媒体")
        // Variants may be objects or bare URL strings; anything else is dropped.
        val variants = media.optJSONArray("variants")?.let { array ->
            List(array.length()) { index ->
                when (val value = array.opt(index)) {
                    is JSONObject -> value
                    is String -> JSONObject().put("url", value)
                    else -> null
                }
            }.filterNotNull()
        } ?: emptyList()
        // Ordered so that a variant matching the preferred line by id, label, name or qualityLabel
        // comes first, then higher bandwidth.
        val candidates = (variants.map { candidate ->
            JSONObject(media.toString()).also { merged ->
                val primaryUrl = media.optString("url")
                val candidateUrl = candidate.optString("url", primaryUrl)
                // Same origin means equal scheme, host and port with a non-null host; an
                // unparsable URL counts as a different origin.
                val sameOrigin = runCatching {
                    val first = URI(primaryUrl)
                    val second = URI(candidateUrl)
                    first.scheme == second.scheme && first.host == second.host &&
                        first.port == second.port && first.host != null
                }.getOrDefault(false)
                // credentials of the primary line must not leak to another origin
                if (!sameOrigin) {
                    listOf("headers", "cookie", "credentials", "cencKey", "hlsKey").forEach(merged::remove)
                }
                // The primary media's playlist text belongs to the primary URL only.
                if (candidateUrl != primaryUrl) merged.remove("playlist")
                candidate.keys().forEach { key -> merged.put(key, candidate.opt(key)) }
            }
        } + media).filter { it.optString("url").isNotBlank() }.distinctBy { it.optString("url") }.sortedWith(
            compareByDescending<JSONObject> { item ->
                preferred != null && listOf("id", "label", "name", "qualityLabel")
                    .any { preferred.optString(it).isNotBlank() && preferred.optString(it) == item.optString(it) }
            }.thenByDescending { it.optLong("bandwidth") }
        )
        var lastError = "没有可用的下载线路"
        for (candidate in candidates) {
            try {
                return prepareCandidate(candidate, chapter)
            } catch (error: Exception) {
                lastError = error.message ?: "线路解析失败"
            }
        }
        throw IllegalStateException(lastError)
    }

    /**
     * Candidates carrying a non-blank cencKey or hlsKey are refused. Headers come from the headers
     * object, then userAgent, cookie and origin taken from credentials or else from the media.
     * Credentials with an expiry in the past are refused. The result of proxy.prepare, including
     * its hls flag, drives runTask.
     */
    private fun prepareCandidate(m: JSONObject, c: JSONObject): JSONObject {
        listOf("cencKey", "hlsKey").filterNot { m.isNull(it) }.forEach {
            require(m.optString(it).isBlank()) { "此缓存暂不支持专用媒体密钥" }
        }
        val credentials = m.optJSONObject("credentials") ?: JSONObject()
        val headers = HashMap<String, String>()
        m.optJSONObject("headers")?.let { values -> values.keys().forEach { headers[it] = values.optString(it) } }
        listOf("userAgent" to "User-Agent", "cookie" to "Cookie", "origin" to "Origin").forEach { (source, target) ->
            credentials.optString(source, m.optString(source)).takeIf(String::isNotBlank)?.let { headers[target] = it }
        }
        credentials.optLong("expiresMs", 0L).takeIf { it > 0L }?.let {
            require(it > System.currentTimeMillis()) { "媒体认证已过期，请重新解析" }
        }
        val video = m.optString("url").let { if (it.startsWith("//")) "https:$it" else it }
        // Referer preference is credentials, then media, then chapter.
        val referer = credentials.optString("referer", m.optString("referer", c.optString("referer")))
        val playlist = m.optString("playlist").takeIf(String::isNotBlank)
        // Example: ".../stream.hls?t=1" counts as HLS because the part before "?" ends with
        // ".hls".
        val hls = m.optBoolean("hls") || m.optString("type").contains("hls", true) ||
            m.optString("type").contains("mpegurl", true) || m.optString("mimeType").contains("mpegurl", true) ||
            video.substringBefore('?').endsWith(".hls", true)
        return proxy.prepare(video, referer, headers, playlist, hls)
    }

    /**
     * Resolves, records the type, then downloads. An MP4 response that turns out to be a playlist
     * switches to HLS. Both the success path and the failure path remove the call, leave running,
     * finish a deferred delete, save and pump the next task.
     */
    private fun runTask(id: String, t: JSONObject) {
        try {
            // check runs before and after resolving, since resolving can take long and the task
            // may be paused meanwhile.
            check(id)
            val media = resolve(t)
            check(id)
            val type = if (media.optBoolean("hls")) "hls" else "mp4"
            update(id, JSONObject().put("type", type))
            if (type == "hls") hls(id, media.getString("url"))
            else try {
                mp4(id, media.getString("url"))
            } catch (detected: PlaylistDetected) {
                update(id, JSONObject().put("type", "hls"))
                hls(id, media.getString("url"))
            }
            update(id, JSONObject().put("status", "completed").put("progress", 100).put("speed", 0))
        } catch (error: Throwable) {
            try {
                // Paused, deleted or closed tasks keep their status; only a task still downloading
                // is marked as an error.
                if (active(id)) update(id, JSONObject().put("status", "error")
                    .put("error", error.message ?: "下载失败").put("speed", 0))
            } finally {
                calls.remove(id)
                synchronized(this) {
                    running -= id
                    if (tasks[id]?.optString("status") == "deleted") {
                        taskFolder(id).deleteRecursively(); tasks.remove(id)
                    }
                    persist(); pump()
                }
            }
            return
        }
        calls.remove(id)
        synchronized(this) {
            running -= id
            if (tasks[id]?.optString("status") == "deleted") {
                taskFolder(id).deleteRecursively(); tasks.remove(id)
            }
            persist(); pump()
        }
    }

    /**
     * Resumes a partial media.mp4 only when a validator was saved with it. It sends Range and
     * If-Range, and appends only when the server answers 206 with the expected start and the same
     * validator; otherwise it starts over. Example: 1000 bytes on disk send "bytes=1000-" and need
     * a Content-Range starting "bytes 1000-".
     */
    private fun mp4(id: String, url: String) {
        val folder = folder(id)
        val file = File(folder, "media.mp4")
        val validator = File(folder, "validator.txt")
        var existing = file.length()
        val validation = if (validator.isFile) validator.readText() else ""
        // a partial file without a validator cannot be resumed safely
        if (existing > 0L && validation.isBlank()) { file.delete(); existing = 0L }
        val response = open(
            id,
            url,
            if (existing > 0L) mapOf("Range" to "bytes=$existing-", "If-Range" to validation) else emptyMap()
        )
        response.use { r ->
            require(r.isSuccessful) { "下载 HTTP ${r.code}" }
            val body = r.body ?: error("响应为空")
            val contentType = r.header("Content-Type").orEmpty()
            // peekBody reads ahead without consuming, so a playlist is recognized by its content
            // even without a playlist Content-Type.
            val playlist = contentType.contains("mpegurl", true) || r.peekBody(32).string()
                .removePrefix("\uFEFF").trimStart().startsWith("#EXTM3U")
            if (playlist) {
                // A playlist can only replace a fresh download; a partly written MP4 cannot change
                // type.
                check(existing == 0L) { "媒体类型已变化，请删除任务后重试" }
                throw PlaylistDetected()
            }
            require(!contentType.contains("text/html", true)) { "下载地址返回网页，请检查登录或线路" }
            // Weak ETags are ignored, Last-Modified is the fallback, and without either the
            // validator is empty.
            val currentValidation = r.header("ETag")?.takeUnless { it.startsWith("W/") }
                ?: r.header("Last-Modified").orEmpty()
            if (existing > 0L && r.code == 206) {
                val range = r.header("Content-Range").orEmpty()
                require(range.startsWith("bytes $existing-") && currentValidation == validation) {
                    "续传文件已变化，请删除任务后重试"
                }
            } else { file.delete(); existing = 0L }
            // Saved before the body, so an interrupted transfer can resume next time.
            validator.writeText(currentValidation)
            // Example: "bytes 1000-4999/5000" gives a total of 5000, while "*" gives 0. A 200
            // response uses its content length, with -1 becoming 0.
            val total = if (r.code == 206) r.header("Content-Range").orEmpty().substringAfterLast('/').toLongOrNull() ?: 0L
            else body.contentLength().coerceAtLeast(0L)
            var downloaded = existing
            update(id, stats(downloaded, total, 0).put("totalEstimated", false))
            var lastBytes = downloaded
            var lastAt = System.nanoTime()
            RandomAccessFile(file, "rw").use { output ->
                output.seek(downloaded)
                body.byteStream().use { input ->
                    val buffer = ByteArray(65536)
                    while (true) {
                        check(id)
                        val read = input.read(buffer); if (read < 0) break
                        output.write(buffer, 0, read)
                        downloaded += read
                        val now = System.nanoTime()
                        // Speed is reported every 0.75 s; for example 3,000,000 bytes in 750 ms
                        // gives 4,000,000 bytes per second.
                        if (now - lastAt > 750_000_000L) {
                            update(id, stats(downloaded, total, ((downloaded - lastBytes) * 1E9 / (now - lastAt)).toLong()))
                            lastBytes = downloaded; lastAt = now
                        }
                    }
                }
                // Flushed to disk before the task may be marked completed.
                output.fd.sync()
            }
            // A total of 0 means unknown, so then only a non-empty file is required.
            require(total == 0L || downloaded == total) { "文件下载未完整" }
            require(downloaded > 0L) { "空媒体文件" }
            update(id, stats(downloaded, if (total <= 0L) downloaded else total, 0))
        }
    }

    /**
     * Progress is a clamped percentage, 0 when the total is unknown; for example 250 of 1000 bytes
     * gives 25.0.
     */
    private fun stats(bytes: Long, total: Long, speed: Long) = JSONObject()
        .put("bytes", bytes).put("total", total).put("speed", speed)
        .put("progress", if (total > 0) (bytes * 100.0 / total).coerceIn(0.0, 100.0) else 0.0)

    /**
     * Reads a playlist of at most 4 MiB. The declared length is checked first (-1, unknown,
     * passes) and the running size is checked while reading.
     */
    private fun text(id: String, url: String): String = open(id, url).use { r ->
        require(r.isSuccessful) { "播放列表 HTTP ${r.code}" }
        val body = r.body ?: error("播放列表为空")
        require(body.contentLength() <= 4 * 1024 * 1024L) { "播放列表过大" }
        body.byteStream().use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                require(output.size() + read <= 4 * 1024 * 1024) { "播放列表过大" }
                output.write(buffer, 0, read)
            }
            output.toByteArray().toString(Charsets.UTF_8)
        }
    }

    /**
     * Follows master playlists by taking the first variant, up to five levels, and keeps its
     * bandwidth for size estimates. The media playlist is parsed into parts, each part is fetched
     * into its own file, a playable partial playlist is published after each part, and index.m3u8
     * is written last.
     */
    private fun hls(id: String, initial: String) {
        var playlist = text(id, initial).removePrefix("\uFEFF")
        var playlistUrl = initial; var depth = 0; var peakBitrate = 0L
        while (playlist.contains("#EXT-X-STREAM-INF:")) {
            require(++depth <= 5) { "HLS 主列表嵌套过深" }
            val variant = HlsCachePlan.variants(playlistUrl, playlist).firstOrNull()
                ?: error("没有可独立播放的 HLS 线路（分离音轨暂不支持）")
            peakBitrate = variant.bandwidth
            playlistUrl = variant.url
            playlist = text(id, playlistUrl)
        }
        val plan = HlsCachePlan.parse(playlistUrl, playlist)
        val folder = folder(id)
        // proxied segment URLs carry the upstream address base64-encoded in "u"
        fun upstream(value: String): String {
            val encodedUpstream = URI(value).rawQuery.orEmpty().split('&')
                .firstOrNull { it.startsWith("u=") }?.substringAfter('=')
            return encodedUpstream?.let { encoded -> runCatching {
                String(Base64.getUrlDecoder().decode(encoded), Charsets.UTF_8)
            }.getOrNull() } ?: value
        }
        // The identity covers each part's upstream address, byte range, duration and name plus
        // every playlist line, so any change there produces a new hash.
        val identity = plan.parts.joinToString("\n") { part ->
            "${upstream(part.url)}|${part.start}|${part.length}|${part.seconds}|${part.name}"
        } + "\n" + plan.lines.joinToString("\n")
        val identityHash = MessageDigest.getInstance("SHA-256")
            .digest(identity.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        val identityFile = File(folder, "playlist-id.txt")
        // a different playlist makes every stored segment stale
        if (!identityFile.exists() || identityFile.readText() != identityHash) {
            folder.listFiles()?.filter {
                it.name.startsWith("part-") ||
                    it.name == "index.m3u8" || it.name == "partial.m3u8"
            }?.forEach(File::delete)
        }
        identityFile.writeText(identityHash)
        val totalSeconds = plan.parts.sumOf { it.seconds }
        val knownTotal = plan.parts.all { it.length != null }
        // Counts segments already on disk under the current names, so a resumed download starts
        // from their size.
        var totalBytes = plan.parts.sumOf { File(folder, it.name).takeIf(File::isFile)?.length() ?: 0L }
        var measuredSeconds = 0.0
        var measuredBytes = 0L
        var lastReport = System.nanoTime()
        var lastBytes = totalBytes
        // Estimates the total in steps: the exact sum when every part length is known; else bytes
        // per second measured over finished parts times the whole duration (40,000,000 bytes over
        // 20 s with 600 s in all gives 1,200,000,000); else peakBitrate/8 times duration
        // (4,000,000 bit/s for 600 s gives 300,000,000); else 0. Progress counts finished parts,
        // so 3 of 12 is 25%.
        fun report(completed: Int, current: Long = 0L) {
            val estimated = when {
                knownTotal -> plan.parts.sumOf { it.length ?: 0L }
                measuredSeconds > 0.0 -> (measuredBytes.toDouble() / measuredSeconds * totalSeconds)
                    .toLong().coerceAtLeast(totalBytes + current)
                // Written as !(totalSeconds > 0.0) so that NaN also falls through to 0.
                peakBitrate <= 0L || !(totalSeconds > 0.0) -> 0L
                else -> (peakBitrate.toDouble() / 8.0 * totalSeconds)
                    .toLong().coerceAtLeast(totalBytes + current)
            }
            val now = System.nanoTime()
            // Clamped at 0 because totalBytes drops when a bad segment is deleted.
            val speed = ((totalBytes + current - lastBytes) * 1E9 /
                (now - lastReport).coerceAtLeast(1L)).toLong().coerceAtLeast(0L)
            update(id, stats(totalBytes + current, estimated, speed)
                .put("totalEstimated", !knownTotal && estimated > 0L)
                .put("progress", completed * 100.0 / plan.parts.size))
            lastReport = now; lastBytes = totalBytes + current
        }
        // HlsPartialPlaylist.prefix receives a test for which segments are complete; when it
        // returns null the previous partial playlist stays. The new text goes through a temporary
        // file and an atomic replace where supported, so the proxy does not read a half-written
        // playlist.
        fun publishPartial() {
            val lengths = plan.parts.associate { it.name to it.length }
            val playable = HlsPartialPlaylist.prefix(plan.lines) { name ->
                val source = File(folder, name)
                source.isFile && source.length() > 0L &&
                    (lengths[name] == null || source.length() == lengths[name])
            } ?: return
            val target = File(folder, "partial.m3u8")
            val temporary = File(folder, "partial.m3u8.tmp")
            temporary.writeText(playable)
            try {
                Files.move(
                    temporary.toPath(), target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE
                )
            } catch (notSupported: AtomicMoveNotSupportedException) {
                Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        }
        report(0); publishPartial()
        plan.parts.forEachIndexed { index, part ->
            check(id)
            val target = File(folder, part.name)
            val start = part.start
            val partLength = part.length
            // A segment is fetched again when it is missing, empty, or differs from its known
            // length.
            if (!target.isFile || target.length() == 0L || partLength != null && target.length() != partLength) {
                // The removed length is subtracted so totalBytes keeps matching the files on disk.
                if (target.isFile) { totalBytes -= target.length(); target.delete() }
                val temporary = File(folder, "${part.name}.tmp")
                // Example: start 1000 and length 500 request "bytes=1000-1499".
                val range = if (start != null && partLength != null) {
                    mapOf("Range" to "bytes=$start-${start + partLength - 1L}")
                } else emptyMap()
                var attempt = 0
                while (true) {
                    try {
                        open(id, part.url, range).use { response ->
                            require(response.isSuccessful) { "分片 ${index + 1} HTTP ${response.code}" }
                            val body = response.body ?: error("分片为空")
                            require(!response.header("Content-Type").orEmpty().contains("text/html", true)) {
                                "分片返回网页，请检查线路或登录"
                            }
                            // A ranged segment must come back as 206 with exactly the requested
                            // range.
                            if (start != null && partLength != null) require(
                                response.code == 206 && response.header("Content-Range").orEmpty()
                                    .startsWith("bytes $start-${start + partLength - 1L}/")
                            ) { "服务器未返回正确的分片范围" }
                            var localDownloaded = 0L
                            temporary.outputStream().use { output ->
                                body.byteStream().use { input ->
                                    val buffer = ByteArray(65536)
                                    while (true) {
                                        check(id)
                                        val count = input.read(buffer)
                                        if (count < 0) break
                                        output.write(buffer, 0, count)
                                        localDownloaded += count
                                        if (System.nanoTime() - lastReport > 750_000_000L) {
                                            report(index, localDownloaded)
                                        }
                                    }
                                }
                                output.fd.sync()
                            }
                            // The written length must be non-zero and match the declared
                            // Content-Length when there is one, and the playlist's part length
                            // when that is known.
                            require(
                                localDownloaded > 0L &&
                                    (body.contentLength() < 0L || localDownloaded == body.contentLength()) &&
                                    (partLength == null || localDownloaded == partLength)
                            ) { "分片未完整" }
                            // The final name appears only for a complete segment, which the skip
                            // test and publishPartial rely on.
                            require(temporary.renameTo(target)) { "分片写入失败" }
                        }
                        totalBytes += target.length()
                        break
                    } catch (error: Exception) {
                        // check in the handler lets a pause end the retries at once. Otherwise it
                        // waits 300 ms, then 600 ms, and the third failure is rethrown.
                        temporary.delete(); check(id)
                        attempt++
                        if (attempt >= 3) throw error
                        Thread.sleep(attempt * 300L)
                    }
                }
            }
            // Only parts with a positive duration feed the bytes-per-second estimate.
            if (part.seconds > 0) { measuredSeconds += part.seconds; measuredBytes += target.length() }
            report(index + 1); publishPartial()
        }
        val indexTemporary = File(folder, "index.m3u8.tmp")
        indexTemporary.writeText(plan.lines.joinToString("\n"))
        val index = File(folder, "index.m3u8")
        // The old index is deleted first because renameTo may not replace an existing file.
        index.delete()
        require(indexTemporary.renameTo(index)) { "缓存列表写入失败" }
        update(id, stats(totalBytes, totalBytes, 0).put("totalEstimated", false))
    }

    @Synchronized
    fun close() {
        closed = true
        migration?.control?.cancel()
        migrationExecutor.shutdownNow()
        posterExecutor.shutdownNow()
        calls.values.forEach { it.cancel() }
        executor.shutdownNow()
        persist()
    }

    /**
     * Signal from mp4 to runTask that the address serves a playlist, not a media file.
     */
    private class PlaylistDetected : RuntimeException()

    /**
     * A task record paired with the folder holding its files.
     */
    data class LanEntry(val metadata: JSONObject, val directory: File)

    /**
     * title is the label shown as the entry currently being copied.
     */
    private data class MoveEntry(
        val id: String,
        val source: File,
        val type: String,
        val title: String
    )

    /**
     * Fields are written by the migration thread and read by status calls on other threads, hence
     * volatile.
     */
    private class MoveJob(val target: File, val entries: List<MoveEntry>) {
        val control = MigrationControl()
        /**
         * Lets migrating check membership by id.
         */
        val ids = entries.map { it.id }.toSet()
        @Volatile var phase = "preparing"
        @Volatile var total = 0L
        @Volatile var copied = 0L
        @Volatile var done = 0
        @Volatile var current = ""
        @Volatile var error = ""
        @Volatile var warning = ""
        @Volatile var warnings = 0
        @Volatile var finished = false

        /**
         * While running, a set cancel or pause flag takes precedence over the recorded phase;
         * after finishing, the recorded phase is final.
         */
        fun snapshot() = JSONObject()
            .put("phase", if (finished) phase else when {
                control.cancelled -> "cancelling"
                control.paused -> "paused"
                else -> phase
            })
            .put("target", target.absolutePath).put("total", total)
            .put("copied", copied).put("done", done).put("count", entries.size)
            .put("current", current).put("error", error)
            .put("warnings", warnings).put("warning", warning)
            .put("finished", finished)
    }

    private companion object {
        // largest accepted poster image in bytes
        const val POSTER_LIMIT = 8_388_608L
    }
}
