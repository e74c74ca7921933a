/*
 * Finds peers on the local network with UDP broadcast, then runs one TCP session at a time. A
 * session either copies data to the peer (viewing history, layout, module bundles or cached
 * episodes) or, in watch mode, relays sync events in both directions. start binds an ephemeral TCP
 * listener and the UDP discovery port, and starts daemon threads that answer "find" probes and
 * accept connections. discover fills the peers map, which send reads to pick a target. Each
 * session is a Job claimed under the instance lock, so at most one unfinished job exists, and both
 * sides show a pairing code and wait for confirm before any payload moves. run turns anything
 * thrown on a job's thread into that job's error or cancelled phase.
 */
package com.cymenix.core

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.URI
import java.nio.file.Files
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local-network device discovery followed by explicit consent and TCP transfer.
 * Discovery only exposes this device name and TCP port to local-subnet peers;
 * viewing data and cache files are not sent until the other side accepts the session.
 */
class LanTransfer(
    private val store: Store,
    private val downloads: DownloadCenter,
    platform: String,
    private val discoveryPort: Int = DISCOVERY_PORT,
    private val watchOnly: Boolean = false,
    private val watchProxy: ProxyServer? = null,
    private val moduleStore: ModuleStore? = null,
) : AutoCloseable {
    /**
     * Holds per-session state shared by the worker thread and UI calls. decision is completed by
     * confirm or cancelJob and awaited by approve. Both watch queues are bounded at 128 entries,
     * so offer returns false instead of blocking once a queue is full.
     */
    class Job(val socket: Socket, val direction: String) {
        val id = UUID.randomUUID().toString()
        val decision = CompletableFuture<Boolean>()
        /**
         * watchPublish fills watchOut and the writer thread in watchLoop drains it. watchLoop
         * fills watchIn and watchPoll drains it.
         */
        val watchOut = LinkedBlockingQueue<String>(128)
        val watchIn = LinkedBlockingQueue<String>(128)
        /**
         * watchRelay and watchShared describe the cache this side publishes. watchRemote holds the
         * last validated grant from the peer. All three are read and replaced while holding the
         * Job's monitor.
         */
        internal var watchRelay: CastRelay? = null
        var watchShared: JSONObject? = null
        var watchRemote: JSONObject? = null
        val flow = LanFlow()
        private val meter = PlaybackMeter()
        /**
         * The meter slot is opened once per job. progress feeds it and snapshot reads its rate.
         */
        private val meterId = meter.open()

        /**
         * Phases set in this code are connecting, verify, waiting, preparing, transfer,
         * committing, connected, done, error and cancelled.
         */
        @Volatile
        var state: JSONObject = JSONObject().put("phase", "connecting").put("direction", direction).put("session", id)

        @Volatile
        var finished = false

        @Volatile
        var cancelled = false

        @Volatile
        var deleted = false

        /**
         * confirm sets this, and on the receiving side it is passed to importViewingData.
         */
        @Volatile
        var replace = false

        /**
         * Synchronized on the job so it cannot interleave with watchPublish building a new relay.
         * Clearing watchShared makes later incoming shares with this device's origin fail
         * sameWatchGrant.
         */
        @Synchronized
        fun closeWatchRelay() {
            watchRelay?.close()
            watchRelay = null
            watchShared = null
        }

        @Synchronized
        fun progress(delta: Long, received: Long) {
            // The chunk size is narrowed to Int for the meter, while the running total stays a
            // Long.
            meter.add(meterId, delta.toInt())
            set("received" to received)
        }

        /**
         * Works on a copy, so status can add its own keys without touching the job. Speed is
         * reported as 0 whenever either side is paused or the phase is not transfer. For example,
         * during committing it shows 0 even though the meter still holds recent samples. finished
         * is read before the state, so a finished snapshot always shows the final phase and message.
         */
        fun snapshot(): JSONObject = finished.let { ended ->
            JSONObject(state.toString())
                .put("paused", state.optString("phase") == "transfer" && flow.paused)
                .put("remotePaused", state.optString("phase") == "transfer" && flow.remotePaused)
                .put("speed", when {
                    flow.paused || flow.remotePaused || state.optString("phase") != "transfer" -> 0L
                    else -> meter.rate(meterId) ?: 0L
                })
                .put("finished", ended)
        }

        /**
         * Copy-on-write: builds a new object from the old text plus the given pairs, then swaps
         * the volatile reference, so readers never see a half-updated state. In org.json, putting
         * a null value removes the key.
         */
        @Synchronized
        fun set(vararg values: Pair<String, Any?>) {
            state = JSONObject(state.toString()).apply {
                values.forEach { put(it.first, it.second) }
            }
        }
    }

    /**
     * The two modes use different markers. A watch-only instance therefore neither answers
     * transfer probes nor passes the magic check in receive, and the reverse holds too.
     */
    private val magic = if (watchOnly) "YouMu-WATCH-1" else MAGIC

    @Volatile
    private var server: ServerSocket? = null

    @Volatile
    private var udp: DatagramSocket? = null

    /**
     * The current or most recent session. claim refuses a new connection while this one is
     * unfinished.
     */
    @Volatile
    private var job: Job? = null
    /**
     * Insertion-ordered and trimmed oldest-first to 100 entries in claim. It is only touched under
     * the instance lock.
     */
    private val records = LinkedHashMap<String, Job>()
    /**
     * Random for each instance. It filters out this device's own probes and marks the origin of
     * published shares, and its first four characters tell apart devices of the same platform in
     * deviceName.
     */
    private val deviceId = UUID.randomUUID().toString()
    private val deviceName = "优幕 · " + (if (platform == "android") "Android" else "Windows") + " · " + deviceId.take(4)
    /**
     * Keyed by the remote device id. discover prunes entries older than 30 seconds, and send
     * ignores them.
     */
    private val peers = ConcurrentHashMap<String, Peer>()

    /**
     * Only transfer mode uses these temporary directories, so a watch-only instance leaves them
     * alone.
     */
    init {
        if (!watchOnly) {
            // Remove leftovers of earlier transfers.
            store.file("lan-send").deleteRecursively()
            store.file("lan-receive").deleteRecursively()
        }
    }

    /**
     * Accepts only IPv4 private (site-local) or link-local addresses. Every IPv6 source is
     * rejected, whether it is a probe, a reply or a TCP client.
     */
    private fun local(a: InetAddress) = a is Inet4Address && (a.isSiteLocalAddress || a.isLinkLocalAddress) && !a.isLoopbackAddress

    /**
     * Daemon threads never keep the JVM alive once the rest of the program exits.
     */
    private fun thread(name: String, block: () -> Unit) =
        Thread(block, name).apply {
            isDaemon = true
            start()
        }

    /**
     * Does nothing while the listener is open, and the lock stops two callers from binding twice.
     * TCP takes any free port with a backlog of 8, and that port is what discovery replies
     * advertise. If the UDP bind fails (for example, another process holds the port, since reuse
     * is off), both sockets are closed and the exception is rethrown.
     */
    @Synchronized
    fun start(): JSONObject {
        if (server?.isClosed == false) return status()
        val tcp = ServerSocket()
        tcp.reuseAddress = true
        tcp.bind(InetSocketAddress("0.0.0.0", 0), 8)
        // The discovery port is bound without address reuse.
        val discovery = DatagramSocket(null as SocketAddress?)
        try {
            discovery.apply {
                reuseAddress = false
                broadcast = true
                bind(InetSocketAddress(discoveryPort))
            }
            // The fields are assigned only after the UDP bind succeeds, so a failed start leaves
            // the instance stopped, with server and udp unchanged.
            server = tcp
            udp = discovery
            thread("youmu-lan-discover") {
                val buffer = ByteArray(4096)
                // detach closes the socket, which makes receive throw. The catch then sees
                // isClosed and ends the thread. Other exceptions, such as malformed JSON in a
                // packet, are swallowed and listening continues.
                while (!discovery.isClosed) try {
                    val packet = DatagramPacket(buffer, buffer.size)
                    discovery.receive(packet)
                    // Packets from non-local sources are dropped before any parsing.
                    if (local(packet.address)) {
                        val message = JSONObject(String(packet.data, packet.offset, packet.length, Charsets.UTF_8))
                        // Only find probes carrying this mode's magic get a reply. This device's
                        // own id is skipped because discover's broadcasts also reach this
                        // listener.
                        if (message.optString("magic") == magic && message.optString("op") == "find" && message.optString("id") != deviceId) {
                            val reply = JSONObject()
                                .put("magic", magic).put("op", "device").put("id", deviceId)
                                .put("name", deviceName).put("port", tcp.localPort)
                                .toString().toByteArray(Charsets.UTF_8)
                            // Reply to the UDP source port, not the advertised TCP port.
                            discovery.send(DatagramPacket(reply, reply.size, packet.address, packet.port))
                        }
                    }
                } catch (_: Exception) {
                    if (discovery.isClosed) return@thread
                }
            }
            thread("youmu-lan-accept") {
                while (!tcp.isClosed) try {
                    val socket = tcp.accept()
                    // Non-local clients are closed at once, before any Job is created.
                    if (!local(socket.inetAddress)) {
                        socket.close()
                        continue
                    }
                    // claim returns null while another session is unfinished or the server has
                    // closed, and the extra connection is then dropped.
                    val accepted = claim(socket, "receive")
                    // Each accepted connection gets its own thread. Wrapping it in run means
                    // failures land in the job state instead of ending the accept loop.
                    if (accepted == null) socket.close() else thread("youmu-lan-receive") { run(accepted) { receive(accepted) } }
                } catch (_: Exception) {
                    if (tcp.isClosed) return@thread
                }
            }
        } catch (t: Throwable) {
            discovery.close()
            tcp.close()
            throw t
        }
        return status()
    }

    /**
     * Checks and installs the new job under the instance lock, so two connections cannot both
     * become the current job. When a 101st record is added, the oldest one is evicted.
     */
    @Synchronized
    private fun claim(socket: Socket, direction: String): Job? {
        val tcp = server ?: return null
        if (tcp.isClosed) return null
        // A transfer that already finished must not block a brand-new connection.
        if (job?.finished == false) return null
        val next = Job(socket, direction)
        job = next
        records[next.id] = next
        // LinkedHashMap keys iterate in insertion order, so first() is the oldest record.
        while (records.size > 100) records.remove(records.keys.first())
        return next
    }

    /**
     * Reports the current job's snapshot if it is not deleted. A deleted job that is still running
     * shows as stopping, and anything else shows as idle. The listener flag, name, local addresses
     * and every non-deleted record's snapshot are then added.
     */
    @Synchronized
    fun status(): JSONObject {
        val current = job?.takeIf { !it.deleted }?.snapshot()
            ?: job?.takeIf { !it.finished }?.let { JSONObject().put("phase", "stopping").put("finished", false) }
            ?: JSONObject().put("phase", "idle")
        return current
            .put("listening", server?.isClosed == false)
            .put("deviceName", deviceName)
            .put("addresses", JSONArray(addresses()))
            .put("tasks", JSONArray(records.values.filterNot { it.deleted }.map { it.snapshot() }))
    }

    /**
     * Lists the local IPv4 addresses of interfaces that are up and not loopback. Any enumeration
     * failure gives an empty list, so status still succeeds.
     */
    private fun addresses() = runCatching {
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback }
            .flatMap { Collections.list(it.inetAddresses) }
            .filter(::local)
            .mapNotNull { it.hostAddress }
            .distinct()
    }.getOrDefault(emptyList())

    /**
     * Calls start first so this device can also be discovered. It probes either the given IP or
     * the limited broadcast plus each interface's directed broadcast. It runs two rounds, each
     * sending probes and then listening for about 750 ms, so one call takes roughly 1.5 seconds.
     * The result is the peers seen in the last 30 seconds, sorted by name.
     */
    fun discover(ip: String = "", targetPort: Int = discoveryPort): JSONArray {
        start()
        val destinations = linkedSetOf<InetAddress>()
        if (ip.isNotBlank()) {
            // The pattern only checks the dotted-quad shape. local then requires the resolved
            // address to be a private or link-local IPv4 address.
            require(Regex("""[0-9]{1,3}(\.[0-9]{1,3}){3}""").matches(ip)) { "请输入设备的 IPv4 地址" }
            val target = InetAddress.getByName(ip)
            require(local(target)) { "仅支持局域网 IP" }
            destinations.add(target)
        } else {
            destinations.add(InetAddress.getByName("255.255.255.255"))
            // If interface enumeration fails, only the limited broadcast address is probed.
            runCatching {
                Collections.list(NetworkInterface.getNetworkInterfaces())
                    .filter { it.isUp && !it.isLoopback }
                    .flatMap { it.interfaceAddresses }
                    .mapNotNull { it.broadcast }
                    .forEach(destinations::add)
            }
        }
        val now = System.currentTimeMillis()
        // Stale peers are pruned first, so a device that stops replying drops out 30 seconds after
        // its last answer.
        peers.entries.removeIf { now - it.value.time > 30_000 }
        // A fresh ephemeral socket is used, and responders reply to the probe's source port, so
        // replies arrive here and not at the shared discovery socket.
        DatagramSocket().use { socket ->
            socket.broadcast = true
            socket.soTimeout = 250
            val request = JSONObject().put("magic", magic).put("op", "find").put("id", deviceId)
                .toString().toByteArray(Charsets.UTF_8)
            repeat(2) {
                destinations.forEach { destination -> runCatching {
                    socket.send(DatagramPacket(request, request.size, destination, targetPort))
                } }
                val deadline = System.nanoTime() + 750_000_000L
                // Each receive waits at most 250 ms. The resulting timeout, and any unparsable
                // packet, is caught below, and the loop rechecks the deadline.
                while (System.nanoTime() < deadline) try {
                    val buffer = ByteArray(4096)
                    val packet = DatagramPacket(buffer, buffer.size)
                    socket.receive(packet)
                    if (!local(packet.address)) continue
                    val message = JSONObject(String(packet.data, packet.offset, packet.length, Charsets.UTF_8))
                    val id = message.optString("id")
                    val devicePort = message.optInt("port")
                    // A reply counts only with matching magic, a foreign id exactly 36 characters
                    // long (the length of a UUID string) and a port from 1024 to 65535. The name
                    // is cut to 80 characters.
                    if (message.optString("magic") == magic && message.optString("op") == "device" &&
                        id != deviceId && id.length == 36 && devicePort in 1024..65535) {
                        peers[id] = Peer(id, message.optString("name").take(80), packet.address, devicePort, System.currentTimeMillis())
                    }
                } catch (_: Exception) {}
            }
        }
        // Freshness is checked again against the current time, so peers recorded in earlier calls
        // appear only if they are under 30 seconds old.
        return JSONArray(peers.values.filter { System.currentTimeMillis() - it.time < 30_000 }.sortedBy { it.name }.map {
            JSONObject().put("id", it.id).put("name", it.name).put("address", it.address.hostAddress)
        })
    }

    /**
     * Validates and builds the whole payload on the caller's thread before claiming a job, so a
     * bad kind or an oversized payload throws straight to the caller. Connecting, handshake and
     * transfer run on a daemon thread, and the status returned at once shows the job as
     * connecting.
     */
    fun send(p: JSONObject): JSONObject {
        start()
        val peer = peers[p.getString("peer")]?.takeIf { System.currentTimeMillis() - it.time < 30_000 }
            ?: error("请重新搜索设备")
        val kind = p.getString("kind")
        // A watch-only instance sends only watch sessions, and a transfer instance sends only the
        // four data kinds.
        require(if (watchOnly) kind == "watch" else kind in listOf("viewing", "cache", "layout", "modules"))
        // migrate is only honoured for cache transfers.
        val migrate = kind == "cache" && p.optBoolean("migrate")
        val ids = p.optJSONArray("ids")?.let { array -> List(array.length()) { array.getString(it) } } ?: emptyList()
        // Cache entries are snapshotted from ids here. For modules, the same ids pick what
        // exportZip packs.
        val entries = if (kind == "cache") downloads.lanSnapshot(ids) else emptyList()
        val dataBytes = when (kind) {
            "modules" -> requireNotNull(moduleStore).exportZip(ids)
            "viewing" -> store.exportViewingData().toString().toByteArray(Charsets.UTF_8)
            "layout" -> store.exportLayout().toString().toByteArray(Charsets.UTF_8)
            else -> ByteArray(0)
        }
        // The limit is 32 MiB for module bundles and 8 MiB for the other non-cache kinds. Cache
        // payloads are empty here and are sized later in transmit.
        require(dataBytes.size <= if (kind == "modules") ModuleStore.MAX_BUNDLE else 8 * 1024 * 1024) { "传输数据超过大小限制" }
        // The socket is left unconnected so claim can register the job first. The connect, with
        // its 5-second timeout, happens on the worker thread.
        val socket = Socket()
        val task = claim(socket, "send") ?: run {
            socket.close()
            error("已有传输正在进行")
        }
        // These are recorded before connecting, so status already shows the peer and kind during
        // the connecting phase.
        task.set("peer" to peer.name, "kind" to kind, "migrate" to migrate)
        thread("youmu-lan-send") {
            run(task) {
                socket.connect(InetSocketAddress(peer.address, peer.port), 5000)
                if (kind == "watch") watchSend(task) else transmit(task, kind, entries, dataBytes, ids, migrate)
            }
        }
        return status()
    }

    /**
     * Only the current job, with a matching session id and in the verify phase, can be confirmed.
     * Completing the decision wakes approve. If cancelJob has already completed it with false, a
     * later accept has no effect.
     */
    fun confirm(p: JSONObject): Boolean {
        val pending = job ?: error("没有待确认的连接")
        require(pending.id == p.getString("session") && pending.state.optString("phase") == "verify") { "连接已失效" }
        pending.replace = p.optBoolean("replace")
        pending.decision.complete(p.optBoolean("accept"))
        return true
    }

    /**
     * Does nothing for finished jobs or jobs in a terminal phase. cancelled is set first so run
     * records the cancelled phase. Closing the socket unblocks any read or write the worker is
     * stuck in.
     */
    private fun cancelJob(pending: Job) {
        if (pending.finished || pending.state.optString("phase") in listOf("done", "error", "cancelled")) return
        pending.cancelled = true
        pending.closeWatchRelay()
        pending.flow.cancel()
        pending.decision.complete(false)
        runCatching { pending.socket.close() }
    }

    @Synchronized
    fun cancel() {
        job?.let(::cancelJob)
    }

    /**
     * With all set, the action applies only to cache-kind records. pause and resume act only on
     * unfinished jobs in the transfer phase. delete also cancels, hides and forgets the job, but
     * clears job only if it has finished. Otherwise run's finally clears it when the worker ends.
     */
    @Synchronized
    fun action(p: JSONObject): JSONObject {
        val all = p.optBoolean("all")
        val action = p.getString("action")
        require(action in listOf("pause", "resume", "stop", "delete")) { "未知传输操作" }
        val visited = if (all) records.values.filter { it.state.optString("kind") == "cache" }
        else listOf(records[p.optString("session")] ?: error("传输任务不存在"))
        visited.forEach { pending ->
            when (action) {
                "pause" -> if (!pending.finished && pending.state.optString("phase") == "transfer") pending.flow.pause(true)
                "resume" -> if (!pending.finished && pending.state.optString("phase") == "transfer") pending.flow.pause(false)
                "stop" -> cancelJob(pending)
                "delete" -> {
                    cancelJob(pending)
                    pending.deleted = true
                    records.remove(pending.id)
                    if (job == pending && pending.finished) job = null
                }
            }
        }
        return status()
    }

    /**
     * When keepCache is set, a cache job whose decision completed true keeps running. Any other
     * current job is cancelled. Closing both sockets ends the discover and accept threads, and
     * clearing peers forces a new search before the next send.
     */
    @Synchronized
    fun detach(keepCache: Boolean) {
        val keepConfirmedCache = keepCache && job?.let {
            it.state.optString("kind") == "cache" && it.decision.isDone && it.decision.getNow(false)
        } == true
        if (!keepConfirmedCache) cancel()
        runCatching { server?.close() }
        runCatching { udp?.close() }
        server = null
        udp = null
        peers.clear()
    }

    @Synchronized
    fun cacheActive() = job?.let {
        !it.finished && !it.cancelled && it.state.optString("kind") == "cache"
    } == true

    @Synchronized
    override fun close() = detach(false)

    /**
     * Owns the job's socket and closes it when the block ends. A 120-second read timeout makes a
     * silent peer fail the job, and disabling Nagle keeps the many small control messages from
     * being delayed. Any throwable becomes an error phase with its message cut to 400 characters,
     * or a fixed message if the job was cancelled.
     */
    private fun run(j: Job, block: () -> Unit) {
        try {
            j.socket.use {
                it.soTimeout = 120_000
                it.tcpNoDelay = true
                block()
            }
        } catch (t: Throwable) {
            j.set(
                "phase" to (if (j.cancelled) "cancelled" else "error"),
                "message" to (
                    if (j.cancelled) "已停止；未确认迁移的原始文件不会删除"
                    else (t.message ?: "连接失败").take(400)
                    )
            )
        } finally {
            j.finished = true
            j.closeWatchRelay()
            // A job deleted while still running is dropped as current here, so status moves from
            // stopping to idle.
            synchronized(this) { if (job == j && j.deleted) job = null }
        }
    }

    /**
     * Wraps the socket in buffered data streams and runs LanWire.handshake. The sender flag tells
     * it which side initiated, and the resulting channel supplies the pairing code and text
     * messages.
     */
    private fun channel(j: Job, sender: Boolean) =
        LanWire.handshake(DataInputStream(BufferedInputStream(j.socket.getInputStream())),
            DataOutputStream(BufferedOutputStream(j.socket.getOutputStream())), sender)

    /**
     * Shows the code in the verify phase and waits up to 115 seconds for confirm, which is less
     * than the peer's 120-second read timeout. A timeout, a rejection or a cancel during the wait
     * all fail the job.
     */
    private fun approve(j: Job, c: LanWire.Channel) {
        j.set("phase" to "verify", "code" to c.code)
        require(j.decision.get(115, TimeUnit.SECONDS) && !j.cancelled) { "未确认配对" }
        j.set("phase" to "waiting")
    }

    /**
     * Keeps only plain files that LanCachePolicy allows. listFiles returns null when the directory
     * is gone, which raises the deleted-cache error. It requires 1 to 30,004 files (10,000 × 3 +
     * 4), each non-empty and not a symbolic link.
     */
    private fun mediaFiles(e: DownloadCenter.LanEntry): List<File> {
        val files = e.directory.listFiles()?.filter { it.isFile && LanCachePolicy.allowed(it.name) } ?: error("缓存已被删除")
        require(files.isNotEmpty() && files.size <= 10_000 * 3 + 4 && files.all { it.length() > 0 && !Files.isSymbolicLink(it.toPath()) }) { "缓存文件不完整" }
        return files
    }

    /**
     * Tries the drama's cover keys in order. Each value may be a URL string or an object with url
     * or address and its own referer, and the first successful fetch wins. After that, the
     * download center's own lookup is tried once.
     */
    private fun cover(e: DownloadCenter.LanEntry, temp: File): File? {
        val drama = e.metadata.getJSONObject("drama")
        val referer = drama.optString("coverReferer").ifBlank { drama.optString("referer") }
        for (key in listOf("cover", "coverUrl", "poster", "pic")) {
            val value = drama.opt(key)
            val url = when (value) {
                is String -> value
                is JSONObject -> value.optString("url").ifBlank { value.optString("address") }
                else -> ""
            }
            val candidateReferer = (value as? JSONObject)?.optString("referer")?.ifBlank { referer } ?: referer
            if (url.isBlank()) continue
            fetchCover(temp, url, candidateReferer)?.let { return it }
        }
        // Fall back to the download center's own cover lookup.
        return when (val value = downloads.lanCover(e.metadata)) {
            is String -> fetchCover(temp, value, referer)
            is JSONObject -> fetchCover(
                temp,
                value.optString("url").ifBlank { value.optString("address") },
                value.optString("referer").ifBlank { referer },
            )
            else -> null
        }
    }

    /**
     * Accepts a base64 data URL or an http(s) URL. A protocol-relative URL gets https, and a
     * relative one is resolved against the referer. URLs carrying user-info, non-2xx responses,
     * oversized bodies and bytes that are not an image all yield null. The file is named
     * cover.<ext>, using the extension sniffed from the bytes.
     */
    private fun fetchCover(dir: File, url: String, referer: String): File? = runCatching {
        val bytes = if (url.startsWith("data:image/", true) && url.substringBefore(',').endsWith(";base64", true)) {
            val data = url.substringAfter(',')
            // Base64 gives 3 bytes per 4 characters, so 16 MiB of text decodes to at most 12 MiB,
            // and the size check below still enforces 8 MiB.
            require(data.length <= MAX_COVER * 2L)
            Base64.getDecoder().decode(data)
        } else {
            val resolved = when {
                url.startsWith("//") -> "https:$url"
                url.startsWith("https://") || url.startsWith("http://") -> url
                else -> URI(referer).resolve(url).toString()
            }
            val uri = URI(resolved)
            require(uri.scheme in listOf("http", "https") && uri.host != null && uri.userInfo == null)
            val response = Http.request(
                "GET", resolved,
                if (referer.startsWith("http")) mapOf("Referer" to referer) else emptyMap(),
                null, 12_000, true, MAX_COVER,
            )
            require(response.status in 200..299)
            response.body
        }
        require(bytes.size <= MAX_COVER)
        val extension = LanCachePolicy.imageExt(bytes) ?: error("非图片响应")
        dir.resolve("cover.$extension").also { it.writeBytes(bytes) }
    }.getOrNull()

    /**
     * Sender side of the protocol: hello JSON, pairing, an exchange of "approved", one "prepare"
     * per cache entry while covers are fetched, "ready:<total>", the payload, "finish", then the
     * receiver's commit JSON. Every write here must match a read in receive in the same order.
     */
    private fun transmit(
        j: Job,
        kind: String,
        entries: List<DownloadCenter.LanEntry>,
        data: ByteArray,
        ids: List<String>,
        migrate: Boolean,
    ) {
        val files = entries.map { mediaFiles(it).toMutableList() }
        // This first total counts only existing files and is announced in the hello. receive
        // compares the later ready total against it.
        val total = if (kind == "cache")
            files.flatten().sumOf { it.length() }
        else data.size.toLong()
        // From 1 byte to 1 TiB, so an empty payload is refused before connecting.
        require(total in 1..MAX_CACHE) { "传输大小无效" }
        val c = channel(j, true)
        c.text(JSONObject().put("magic", magic).put("kind", kind).put("name", deviceName)
            .put("count", entries.size).put("bytes", total).put("migrate", migrate).toString())
        j.set("bytes" to total, "count" to entries.size)
        approve(j, c)
        c.text("approved")
        // The sender writes its approval before reading the peer's, which is the reverse of
        // receive's order.
        require(c.text() == "approved") { "对方拒绝连接" }
        j.set("phase" to "preparing", "received" to 0L)
        val prepared = store.file("lan-send/${j.id}").apply { mkdirs() }
        try {
            // Episodes without a cover file get one fetched into the temporary directory.
            var missing = 0
            if (kind == "cache") entries.forEachIndexed { index, e ->
                j.flow.check()
                // One marker per entry. receive counts these and rejects more than the announced
                // count.
                c.text("prepare")
                if (files[index].none { LanCachePolicy.coverName.matches(it.name) }) {
                    val coverDir = File(prepared, index.toString()).apply { mkdirs() }
                    val cover = cover(e, coverDir)
                    if (cover == null) missing++ else files[index].add(cover)
                }
            }
            // The total now includes fetched covers. receive accepts an increase of at most 8 MiB
            // per entry.
            val preparedTotal = if (kind == "cache")
                files.flatten().sumOf { it.length() }
            else data.size.toLong()
            require(preparedTotal in 1..MAX_CACHE)
            c.text("ready:$preparedTotal")
            j.set("phase" to "transfer", "bytes" to preparedTotal, "received" to 0L)
            // A one-element array lets the progress lambdas update the running total.
            val sent = LongArray(1)
            // For each entry: metadata JSON, the file count, then per file a header with name and
            // size, followed by exactly that many raw bytes.
            if (kind == "cache") entries.forEachIndexed { i, entry ->
                j.flow.check()
                val media = files[i]
                c.text(entry.metadata.toString())
                c.text(media.size.toString())
                media.forEach { file ->
                    j.flow.check()
                    require(file.isFile && file.length() > 0L)
                    val size = file.length()
                    c.text(JSONObject().put("name", file.name).put("size", size).toString())
                    // check runs on every chunk, so pause and cancel take effect partway through a
                    // file.
                    file.inputStream().use { j.flow.send(c, it, size) { d -> j.flow.check(); sent[0] += d; j.progress(d, sent[0]) } }
                }
                j.set("episodes" to i + 1)
            } else {
                j.flow.send(c, data.inputStream(), data.size.toLong()) { d -> j.flow.check(); sent[0] += d; j.progress(d, sent[0]) }
            }
            // The bytes actually streamed must equal the ready total that was announced.
            require(sent[0] == preparedTotal) { "文件大小已变化" }
            j.flow.check()
            j.set("phase" to "committing")
            c.text("finish")
            // The receiver answers with ok true after saving, or ok false and an error.
            val committed = JSONObject(c.text())
            require(committed.optBoolean("ok")) { committed.optString("error", "接收端未确认保存") }
            // cancelJob is only reached through synchronized methods, so cancelled cannot change
            // between the deletion decision and the done state.
            synchronized(this) {
                // The source is removed only when migrating, not cancelled and with every cover
                // obtained.
                val removeSource = migrate && !j.cancelled && missing == 0
                if (removeSource) downloads.lanRemoveSent(ids)
                j.set(
                    "phase" to "done", "received" to sent[0], "missingCovers" to missing,
                    "message" to when {
                        migrate && !removeSource -> "传输成功；部分封面未取得或操作已取消，保留发送端原文件"
                        removeSource -> "接收端已确认保存，原缓存已提交删除"
                        else -> "传输完成"
                    },
                )
            }
        } finally {
            // Temporary cover files are removed on success and failure.
            prepared.deleteRecursively()
        }
    }

    /**
     * Requires a connected watch job and a known event type. Player events have their local
     * cacheId turned into a share grant, and the text is queued for the writer thread. Over 16 KiB
     * of UTF-8 or a full queue throws.
     */
    fun watchPublish(p: JSONObject): Boolean {
        require(watchOnly)
        val j = job ?: error("没有已连接的房间")
        require(j.state.optString("phase") == "connected" && !j.finished && !j.cancelled) { "房间未连接" }
        val event = p.getJSONObject("event")
        require(event.optString("type") in listOf("route", "player", "setting", "search", "view", "request")) { "未知同步事件" }
        if (event.optString("type") == "player") {
            val player = event.getJSONObject("player")
            val id = player.optString("cacheId")
            // cacheId is a local identifier and is never sent. Only a share grant leaves the
            // device.
            player.remove("cacheId")
            // Preparing, closing and publishing a cached movie happen under the job lock.
            synchronized(j) {
                if (id.isNotBlank()) {
                    val proxy = requireNotNull(watchProxy) { "当前宿主不支持缓存共享" }
                    // A new relay is built only when a different cache id is published.
                    // Republishing the same id reuses the existing grant.
                    if (j.watchShared?.optString("id") != id) {
                        val entry = downloads.lanSnapshot(listOf(id)).single()
                        LanCachePolicy.validate(entry.metadata.optString("type"), entry.directory, true)
                        val stream = downloads.play(id)
                        // A partially downloaded cache cannot be shared.
                        require(!stream.optBoolean("partial"))
                        j.closeWatchRelay()
                        val relay = CastRelay(proxy, j.socket.inetAddress)
                        // If building the grant fails, the new relay is closed. The previous relay
                        // was already closed above.
                        try {
                            j.watchShared = JSONObject()
                                .put("id", id).put("origin", deviceId)
                                .put("url", relay.publish(stream.getString("url")))
                                .put("hls", stream.getBoolean("hls"))
                                .put("title", entry.metadata.optJSONObject("drama")?.optString("title")?.take(200) ?: "")
                                .put("chapterTitle", entry.metadata.optJSONObject("chapter")?.optString("title")?.take(150) ?: "")
                            j.watchRelay = relay
                        } catch (t: Throwable) {
                            relay.close()
                            throw t
                        }
                    }
                    // The share is always this side's own grant.
                    player.put("share", j.watchShared)
                } else if (player.has("share")) {
                    // A receiver may relay the grant already received on this TCP link.
                    require(sameWatchGrant(player.optJSONObject("share"), j.watchRemote)) { "缓存共享授权已失效" }
                    player.put("share", j.watchRemote)
                } else j.closeWatchRelay()
            }
        } else if (event.optString("type") == "route") {
            // Changing the route also ends any local share.
            j.closeWatchRelay()
        }
        val text = event.toString()
        val outbound = text.toByteArray(Charsets.UTF_8)
        require(outbound.size <= 16 * 1024) { "同步消息过大" }
        require(j.watchOut.offer(text)) { "同步消息队列已满" }
        return true
    }

    fun releaseMedia() {
        if (watchOnly) job?.closeWatchRelay()
    }

    /**
     * Equal only when both exist, the url is non-blank, and url, id and origin all match. hls and
     * titles are not compared.
     */
    private fun sameWatchGrant(a: JSONObject?, b: JSONObject?) =
        a != null && b != null && a.optString("url").isNotBlank() &&
            a.optString("url") == b.optString("url") && a.optString("id") == b.optString("id") &&
            a.optString("origin") == b.optString("origin")

    /**
     * The grant must pass WatchMediaPolicy against the connected peer's host address and carry a
     * boolean hls flag.
     */
    private fun validWatchGrant(j: Job, grant: JSONObject) =
        WatchMediaPolicy.valid(
            grant.optString("url"), grant.optString("id"), grant.optString("origin"),
            j.socket.inetAddress.hostAddress,
        ) && grant.opt("hls") is Boolean

    /**
     * The request must match the latest remote grant, and that grant must still validate. The
     * reply is the local proxy's URL for the shared stream.
     */
    fun watchMedia(p: JSONObject): JSONObject {
        require(watchOnly)
        val j = job ?: error("没有已连接的房间")
        require(j.state.optString("phase") == "connected" && !j.finished && !j.cancelled) { "房间未连接" }
        return synchronized(j) {
            val grant = j.watchRemote ?: error("对方没有共享缓存")
            require(sameWatchGrant(p, grant) && validWatchGrant(j, grant)) { "缓存共享授权已失效" }
            val proxy = watchProxy ?: error("当前宿主不支持缓存共享")
            val hls = grant.getBoolean("hls")
            val url = grant.getString("url")
            JSONObject().put("url", proxy.urlFor(url, null, null, hls = hls)).put("hls", hls)
        }
    }

    /**
     * Returns false to drop an event. A share from this device must match what it published, and
     * is turned back into a local cacheId. A foreign share is validated and stored as a copy in
     * watchRemote.
     */
    private fun watchIncoming(j: Job, event: JSONObject): Boolean {
        if (event.optString("type") != "player") return true
        val player = event.optJSONObject("player") ?: return false
        player.remove("cacheId")
        val share = player.optJSONObject("share")
        // Grants are read and replaced under the same lock that watchMedia uses.
        synchronized(j) {
            if (share != null && share.optString("origin") == deviceId) {
                // A share from this device must match the grant it published.
                if (!sameWatchGrant(share, j.watchShared)) return false
                player.remove("share")
                player.put("cacheId", share.getString("id"))
                return true
            }
            if (share != null && !validWatchGrant(j, share)) return false
            if (share != null) j.watchRemote = JSONObject(share.toString())
            // If share is null but the key exists, the value was not a JSON object and the event
            // is dropped. An event with no share key passes.
            return share != null || !player.has("share")
        }
    }

    /**
     * Drains at most 64 events per call, and the rest wait for the next poll. Without a job, the
     * event list is empty.
     */
    fun watchPoll(): JSONObject {
        require(watchOnly)
        val j = job
        val events = JSONArray()
        repeat(64) {
            val next = j?.watchIn?.poll() ?: return@repeat
            events.put(JSONObject(next))
        }
        return status().put("events", events)
    }

    /**
     * Follows the same approval order as transmit, then hands over to watchLoop.
     */
    private fun watchSend(j: Job) {
        val c = channel(j, true)
        c.text(JSONObject().put("magic", magic).put("kind", "watch").put("name", deviceName).toString())
        approve(j, c)
        c.text("approved")
        require(c.text() == "approved") { "对方拒绝连接" }
        watchLoop(j, c)
    }

    /**
     * The read timeout drops to 20 seconds, and an idle writer sends "ping" every 2 seconds, so a
     * live peer always produces traffic in time. A writer failure closes the socket, which ends
     * the reader. When the reader exits, it interrupts the writer.
     */
    private fun watchLoop(j: Job, c: LanWire.Channel) {
        j.socket.soTimeout = 20_000
        j.set("phase" to "connected", "message" to "已连接")
        val writer = thread("youmu-watch-writer") {
            try {
                while (!j.cancelled && !j.finished && !j.socket.isClosed) {
                    c.text(j.watchOut.poll(2, TimeUnit.SECONDS) ?: "ping")
                }
            } catch (_: Throwable) { runCatching { j.socket.close() } }
        }
        try {
            while (!j.cancelled && !j.socket.isClosed) {
                val raw = c.text()
                if (raw == "ping") continue
                require(raw.toByteArray(Charsets.UTF_8).size <= 16 * 1024)
                val event = JSONObject(raw)
                require(event.optString("type") in listOf("route", "player", "setting", "search", "view", "request"))
                // Events that watchIncoming rejects are skipped quietly without ending the
                // session.
                if (!watchIncoming(j, event)) continue
                // A full inbound queue ends the session with an error.
                require(j.watchIn.offer(event.toString())) { "对方同步消息过多" }
            }
        } finally {
            writer.interrupt()
            runCatching { j.socket.close() }
        }
    }

    /**
     * Reads the hello and enforces per-kind limits. Cache allows 1 to 5000 entries and at most 1
     * TiB. Other kinds need a count of 0 and at most 1 MiB for layout, 32 MiB for modules and 8
     * MiB for viewing. After approval, the reads mirror transmit.
     */
    private fun receive(j: Job) {
        val c = channel(j, false)
        val hello = JSONObject(c.text())
        require(magic == hello.optString("magic"))
        val kind = hello.getString("kind")
        if (watchOnly) {
            require(kind == "watch")
            j.set("kind" to kind, "peer" to hello.optString("name").take(80))
            approve(j, c)
            require(c.text() == "approved")
            c.text("approved")
            watchLoop(j, c)
            return
        }
        val count = hello.optInt("count")
        val expected = hello.getLong("bytes")
        require(kind in listOf("viewing", "cache", "layout", "modules") && expected > 0 &&
            (kind != "cache" || count in 1..5000 && expected <= MAX_CACHE) &&
            (kind == "cache" || count == 0 && expected <= if (kind == "layout") 1024 * 1024 else if (kind == "modules") ModuleStore.MAX_BUNDLE else 8 * 1024 * 1024)) { "传输类型或大小不受支持" }
        j.set("kind" to kind, "peer" to hello.optString("name").take(80), "bytes" to expected,
            "count" to count, "migrate" to hello.optBoolean("migrate"))
        approve(j, c)
        require(c.text() == "approved") { "发送方取消配对" }
        c.text("approved")
        j.set("phase" to "preparing", "received" to 0L)
        // Consumes the sender's prepare markers. With a count of 3, three markers followed by
        // ready:N pass, and a fourth marker fails.
        var line = c.text()
        var prepares = 0
        while (line == "prepare") {
            require(++prepares <= count)
            line = c.text()
        }
        require(line.startsWith("ready:"))
        val actual = line.substringAfter(':').toLong()
        // Up to one added cover per episode may exceed the announced size.
        require(actual >= expected && actual <= MAX_CACHE && actual - expected <= count * MAX_COVER) { "传输大小不符" }
        j.set("phase" to "transfer", "bytes" to actual, "received" to 0L)
        val received = LongArray(1)
        // Cache data is staged in a hidden directory named after the job id inside the download
        // path. Other kinds are staged under the store.
        val workspace = if (kind == "cache") File(downloads.path(), ".youmu-lan-${j.id}") else store.file("lan-receive/${j.id}")
        try {
            val out = if (kind == "cache") {
                val parent = workspace.parentFile
                require(parent != null && parent.isDirectory) { "下载目录不可用" }
                // mkdir fails if the directory already exists. The job id is random, so each
                // session stages into its own directory.
                require(workspace.mkdir()) { "无法创建接收目录" }
                // Free space is checked once for the total here, and again for each file below.
                require(workspace.usableSpace >= actual) { "接收端存储空间不足" }
                val staged = ArrayList<DownloadCenter.LanEntry>()
                repeat(count) { index ->
                    val metadata = JSONObject(c.text())
                    val fileCount = c.text().toInt()
                    require(fileCount in 1..30_004)
                    val episode = File(workspace, index.toString()).apply { mkdirs() }
                    val names = mutableSetOf<String>()
                    repeat(fileCount) {
                        val file = JSONObject(c.text())
                        val name = file.getString("name")
                        val size = file.getLong("size")
                        // A file is accepted only if its name is allowed and unused in this
                        // episode, its size is positive and fits the remaining bytes and free
                        // space, and, for a cover, it is at most 8 MiB. With actual 100 and 90
                        // already received, a 20-byte header is rejected.
                        require(LanCachePolicy.allowed(name) && names.add(name) && size > 0 &&
                            size <= actual - received[0] && size <= workspace.usableSpace && (!LanCachePolicy.coverName.matches(name) || size <= MAX_COVER)) { "文件名、大小或存储空间无效" }
                        FileOutputStream(File(episode, name)).use {
                            j.flow.receive(c, it, size) { chunk ->
                                j.flow.check()
                                received[0] += chunk
                                require(received[0] <= actual) { "实际大小超过声明" }
                                j.progress(chunk, received[0])
                            }
                            // Forces the file to storage before it is validated or imported.
                            it.fd.sync()
                        }
                        if (LanCachePolicy.coverName.matches(name))
                            // The image type sniffed from the bytes must equal the cover's file
                            // extension.
                            require(LanCachePolicy.imageExt(File(episode, name).readBytes()) == name.substringAfter('.')) { "封面格式无效" }
                    }
                    // Each episode is checked against its declared type before it is staged.
                    LanCachePolicy.validate(metadata.getString("type"), episode)
                    staged.add(DownloadCenter.LanEntry(metadata, episode))
                    j.set("episodes" to index + 1)
                }
                // For cache, "finish" is consumed here, which is why the generic finish read below
                // skips this kind.
                require(received[0] == actual && c.text() == "finish") { "传输未完成" }
                // lanImport receives every staged episode at once, only after all of them have
                // arrived. out is null for cache.
                j.flow.check(); j.set("phase" to "committing"); downloads.lanImport(staged); null
            } else ByteArrayOutputStream(actual.toInt()).also {
                j.flow.receive(c, it, actual) { chunk ->
                    j.flow.check()
                    received[0] += chunk
                    require(received[0] <= actual) { "实际大小超过声明" }
                    j.progress(chunk, received[0])
                }
            }
            require(kind == "cache" || c.text() == "finish")
            if (kind != "cache") {
                j.flow.check(); j.set("phase" to "committing")
                if (kind == "layout") store.importLayout(out!!.toString("UTF-8"))
                else if (kind == "modules") {
                    val modules = requireNotNull(moduleStore)
                    val result = modules.importBundle(out!!.toByteArray())
                    // A non-empty failed list makes the receiver report ok false with that list.
                    require(result.getJSONArray("failed").length() == 0) { "部分模块安装失败：" + result.getJSONArray("failed") }
                }
                else store.importViewingData(out!!.toString("UTF-8"), j.replace)
            }
            // ok is sent only after the import completes. transmit waits for it before it may
            // delete the source in a migration.
            c.text(JSONObject().put("ok", true).toString())
            j.set("phase" to "done", "received" to received[0], "message" to "已接收并保存到本机")
            workspace.deleteRecursively()
        } catch (t: Throwable) {
            // Best effort: the socket may already be closed, and the original error is still
            // rethrown.
            runCatching { c.text(JSONObject().put("ok", false).put("error", t.message ?: "保存失败").toString()) }
            workspace.deleteRecursively()
            throw t
        }
    }

    /**
     * time is when the last discovery reply arrived, and it is checked against the 30-second
     * window.
     */
    private data class Peer(val id: String, val name: String, val address: InetAddress, val port: Int, val time: Long)

    companion object {
        /**
         * The constructor default for discoveryPort. It is used both to bind the listener and as
         * discover's default target port.
         */
        const val DISCOVERY_PORT = 39452
        private const val MAGIC = "YouMu-LAN-2"
        /**
         * 8 MiB per cover, and 1 TiB for a cache transfer, matching transmit's upper bound.
         */
        private const val MAX_COVER = 8L * 1024 * 1024
        private const val MAX_CACHE = 1024L * 1024 * 1024 * 1024
    }

}
