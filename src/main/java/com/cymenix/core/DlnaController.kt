/*
 * UPnP AV controller for casting to a TV. discover sends an SSDP search for media renderers and
 * reads each answer's device description for its AVTransport and RenderingControl control URLs.
 * load picks the device, hands it the media URL and starts playback; media on the local proxy
 * (localProxyUrl, set by Core for relay and cacheId) is published to the TV through a CastRelay
 * bound to the address that faces the renderer. command drives the chosen device and status reads
 * its transport state, position, duration and volume back.
 */
package com.cymenix.core

import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.SocketTimeoutException
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the renderers found by discover together with one chosen device and its relay. load,
 * command, status and close are synchronized on this instance, so the cast state never changes in
 * the middle of a call.
 */
class DlnaController(private val proxy: ProxyServer) : AutoCloseable {
    /**
     * services maps AV or RC to the pair of service type URN and absolute control URL.
     */
    private class Device(val id: String, val name: String, val address: InetAddress, val services: Map<String, Pair<String, String>>)

    /**
     * Keyed by the device id, and kept across discover calls; the map is concurrent because
     * discover is not synchronized while load reads from it.
     */
    private val devices = ConcurrentHashMap<String, Device>()
    private var current: Device? = null
    private var relay: CastRelay? = null

    fun discover(): JSONArray {
        // MX 2 asks renderers to answer within 2 seconds, and the 2.5 second window below leaves
        // some margin for that.
        val search = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\n" +
            "ST: $RENDERER\r\n\r\n"
        val locations = LinkedHashMap<String, InetAddress>()
        MulticastSocket(0).use { socket ->
            socket.timeToLive = 2
            val packet = search.toByteArray()
            // The search is sent twice, since UDP datagrams may be lost.
            repeat(2) { socket.send(DatagramPacket(packet, packet.size, InetSocketAddress("239.255.255.250", 1900))) }
            val end = System.currentTimeMillis() + 2_500
            val buffer = ByteArray(4096)
            while (true) {
                // The wait is recomputed on each pass so the total stays 2.5 seconds; an answer
                // that arrives at 1.8 s leaves a 700 ms timeout for the next receive.
                val left = (end - System.currentTimeMillis()).toInt()
                if (left <= 0) break
                socket.soTimeout = left
                val answer = DatagramPacket(buffer, buffer.size)
                try { socket.receive(answer) } catch (e: SocketTimeoutException) { break }
                val headers = String(answer.data, 0, answer.length, Charsets.UTF_8).lines()
                    .associate { it.substringBefore(':').trim().uppercase() to it.substringAfter(':', "").trim() }
                // Keying by location merges repeated answers (two searches go out), and the map
                // keeps the order of the first answers.
                val location = headers["LOCATION"] ?: continue
                // 描述地址须指向回应的设备本身，中继只接受该地址的连接
                if (runCatching { URI(location).host }.getOrNull() == answer.address.hostAddress) locations[location] = answer.address
            }
        }
        val found = JSONArray()
        for ((location, address) in locations) {
            // Devices whose description fails to load, or that offer no AVTransport, are left out
            // of the result.
            val device = runCatching { describe(location, address) }.getOrNull() ?: continue
            devices[device.id] = device
            found.put(JSONObject().put("id", device.id).put("name", device.name).put("address", address.hostAddress))
        }
        return found
    }

    private fun describe(location: String, address: InetAddress): Device? {
        val xml = Http.getString(location, 5_000)
        val base = tag(xml, "URLBase")?.takeIf { it.isNotBlank() } ?: location
        val services = HashMap<String, Pair<String, String>>()
        Regex("<(?:\\w+:)?service>(.*?)</(?:\\w+:)?service>", RegexOption.DOT_MATCHES_ALL).findAll(xml).forEach {
            val type = tag(it.value, "serviceType") ?: return@forEach
            val control = tag(it.value, "controlURL") ?: return@forEach
            // A service type such as urn:schemas-upnp-org:service:AVTransport:1 matches
            // ":AVTransport:"; a later matching service replaces an earlier one.
            val name = listOf(AV, RC).firstOrNull { s -> type.contains(":$s:") } ?: return@forEach
            services[name] = type to URI(base).resolve(control).toString()
        }
        if (AV !in services) return null
        // The UDN serves as the id, with the description URL as fallback; the name falls back to
        // the device's IP address.
        return Device(tag(xml, "UDN") ?: location, tag(xml, "friendlyName") ?: address.hostAddress, address, services)
    }

    @Synchronized fun load(p: JSONObject): JSONObject {
        val device = devices[p.optString("device")] ?: error("投屏设备不存在，请重新搜索")
        // Any earlier relay is closed before a new cast starts, whichever device it served.
        relay?.close(); relay = null
        current = device
        val local = p.optString("localProxyUrl")
        val url = if (local.isNotBlank()) {
            // Media on the local proxy goes through a relay bound to this device's address, and
            // publish returns the URL the TV fetches; the relay lives until the next load or
            // close.
            CastRelay(proxy, device.address).also { relay = it }.publish(local)
        } else p.getString("url").also { require(it.startsWith("http://") || it.startsWith("https://")) { "投屏地址无效" } }
        val mime = if (p.optBoolean("hls")) "application/vnd.apple.mpegurl" else "video/mp4"
        val meta = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
            "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"0\" parentID=\"-1\" restricted=\"1\">" +
            "<dc:title>${esc(p.optString("title").ifBlank { "视频" })}</dc:title><upnp:class>object.item.videoItem</upnp:class>" +
            "<res protocolInfo=\"http-get:*:$mime:*\">${esc(url)}</res></item></DIDL-Lite>"
        soap(device, AV, "SetAVTransportURI", "CurrentURI" to url, "CurrentURIMetaData" to meta)
        soap(device, AV, "Play", "Speed" to "1")
        return JSONObject().put("device", device.id).put("url", url)
    }

    @Synchronized fun command(p: JSONObject): Boolean {
        val device = current ?: error("请先选择投屏设备")
        when (val action = p.getString("action")) {
            "play" -> soap(device, AV, "Play", "Speed" to "1")
            "pause" -> soap(device, AV, "Pause")
            "stop" -> soap(device, AV, "Stop")
            "seek" -> {
                // Fractions are dropped and negative values clamped to 0; for example, 3725.9
                // seconds becomes the target 1:02:05.
                val s = p.getDouble("position").toLong().coerceAtLeast(0)
                soap(device, AV, "Seek", "Unit" to "REL_TIME", "Target" to "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60))
            }
            "volume" -> soap(device, RC, "SetVolume", "Channel" to "Master", "DesiredVolume" to p.getInt("volume").coerceIn(0, 100).toString())
            else -> error("未知投屏命令：$action")
        }
        return true
    }

    @Synchronized fun status(): JSONObject {
        val device = current ?: return JSONObject().put("connected", false)
        val transport = soap(device, AV, "GetTransportInfo")
        val position = soap(device, AV, "GetPositionInfo")
        // Volume is read only when the device offers RenderingControl; a missing or non-numeric
        // CurrentVolume is sent as null.
        val volume = if (RC in device.services) tag(soap(device, RC, "GetVolume", "Channel" to "Master"), "CurrentVolume")?.toIntOrNull() else null
        return JSONObject().put("connected", true).put("device", device.id).put("name", device.name)
            .put("state", tag(transport, "CurrentTransportState") ?: "UNKNOWN")
            .put("position", seconds(tag(position, "RelTime"))).put("duration", seconds(tag(position, "TrackDuration")))
            .put("volume", volume ?: JSONObject.NULL)
    }

    @Synchronized override fun close() {
        relay?.close(); relay = null; current = null
    }

    private fun soap(device: Device, service: String, action: String, vararg args: Pair<String, String>): String {
        val (type, url) = device.services[service] ?: error("投屏设备不支持该操作")
        val body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
            "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:$action xmlns:u=\"$type\"><InstanceID>0</InstanceID>" +
            args.joinToString("") { (k, v) -> "<$k>${esc(v)}</$k>" } + "</u:$action></s:Body></s:Envelope>"
        val headers = mapOf("Content-Type" to "text/xml; charset=\"utf-8\"", "SOAPAction" to "\"$type#$action\"")
        val result = Http.request("POST", url, headers, body.toByteArray(), 10_000, true, 1L shl 20)
        val text = String(result.body, Charsets.UTF_8)
        // A non-200 answer throws, with the device's UPnP errorDescription when it gives one.
        check(result.status == 200) { "投屏设备拒绝了 $action：" + (tag(text, "errorDescription") ?: "HTTP ${result.status}") }
        return text
    }

    /**
     * Matches the first element of that name under any namespace prefix and with any attributes,
     * as long as its content holds no nested tag. &amp; is decoded last, so &amp;lt; becomes the
     * text &lt; and not <.
     */
    private fun tag(xml: String, name: String) = Regex("<(?:\\w+:)?$name(?:\\s[^>]*)?>([^<]*)</(?:\\w+:)?$name>").find(xml)?.groupValues?.get(1)
        ?.replace("&lt;", "<")?.replace("&gt;", ">")?.replace("&quot;", "\"")?.replace("&apos;", "'")?.replace("&amp;", "&")?.trim()

    /**
     * & is escaped first, so the entities added by the later replacements are not escaped again.
     */
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * For example, "01:02:05.500" gives 3725. Text that does not split into three fields, or has a
     * non-numeric field, gives 0.
     */
    private fun seconds(time: String?): Long = time?.substringBefore('.')?.split(':')?.takeIf { it.size == 3 }
        ?.fold(0L) { total, part -> total * 60 + (part.toLongOrNull() ?: return 0) } ?: 0

    private companion object {
        const val RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1"
        const val AV = "AVTransport"
        const val RC = "RenderingControl"
    }
}
