/*
 * Stand-in for a UPnP/DLNA media renderer (a TV), which can't be had here; the tests start it. It
 * sits on one private address: it answers SSDP M-SEARCH for media renderers on 239.255.255.250:1900
 * (joined on every multicast interface, replying from its own address), serves its device
 * description, and takes the AVTransport (SetAVTransportURI, Play, Pause, Stop, Seek,
 * GetTransportInfo, GetPositionInfo) and RenderingControl (SetVolume, GetVolume) SOAP actions. On
 * Play it really fetches the URL it was given over plain HTTP from its own address, and for an HLS
 * playlist each entry too, recording every fetch in `fetched`; the track duration it reports is the
 * sum of the playlist's #EXTINF values (0 for other media, which it does not decode).
 */
package com.cymenix.stubs

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Imitates a media renderer for tests: one thread answers SSDP searches with a LOCATION pointing
 * at the HTTP server, another serves the description and SOAP control one connection at a time,
 * running actions under a lock on the instance, and close() ends both loops. Unlike a real
 * renderer, playback never advances: RelTime changes only on Seek and Stop. Pause, Seek and Stop
 * also succeed in any state, where a real renderer gives error 701.
 */
class RendererStandIn(private val address: InetAddress) : AutoCloseable {
    /** One fetch the renderer made: the URL, the HTTP status and the body. */
    class Fetch(val url: String, val status: Int, val body: ByteArray)

    val fetched = CopyOnWriteArrayList<Fetch>()
    private val udn = "uuid:" + UUID.randomUUID()
    private val group = InetSocketAddress("239.255.255.250", 1900)
    private val http = ServerSocket(0, 16, address)
    private val ssdp = MulticastSocket(1900).apply {
        NetworkInterface.networkInterfaces().toList().filter { it.isUp && it.supportsMulticast() }
            .forEach { runCatching { joinGroup(group, it) } }
    }
    private val reply = DatagramSocket(0, address)
    private var uri = ""
    private var state = "NO_MEDIA_PRESENT"
    private var position = 0L
    private var duration = 0L
    private var volume = 20

    init {
        Thread({
            val buffer = ByteArray(4096)
            while (!ssdp.isClosed) try {
                val packet = DatagramPacket(buffer, buffer.size)
                ssdp.receive(packet)
                val text = String(packet.data, 0, packet.length)
                val st = Regex("(?im)^ST:\\s*(.+?)\\s*$").find(text)?.groupValues?.get(1) ?: continue
                // The reply goes out at once, whereas a real device waits a random time within the
                // MX value of the search.
                if (!text.startsWith("M-SEARCH") || st !in listOf("ssdp:all", TYPE)) continue
                val answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: http://${address.hostAddress}:${http.localPort}/description.xml\r\n" +
                    "SERVER: StandIn/1.0 UPnP/1.0\r\nST: $TYPE\r\nUSN: $udn::$TYPE\r\n\r\n").toByteArray()
                reply.send(DatagramPacket(answer, answer.size, packet.socketAddress))
            } catch (e: Exception) { if (ssdp.isClosed) break }
        }, "renderer-ssdp").apply { isDaemon = true }.start()
        Thread({
            while (!http.isClosed) try { http.accept().use(::serve) } catch (e: Exception) { if (http.isClosed) break }
        }, "renderer-http").apply { isDaemon = true }.start()
    }

    private fun serve(s: Socket) {
        val input = s.getInputStream().buffered()
        val head = readHead(input)
        val path = head.first().split(' ')[1]
        val length = contentLength(head) ?: 0
        val action = head.firstNotNullOfOrNull { Regex("(?i)^soapaction:.*#(\\w+)").find(it) }?.groupValues?.get(1)
        val body = String(input.readNBytes(length))
        val (status, text) = when {
            // The SCPD and event URLs that description() lists give 404 here, whereas a real
            // device serves them and accepts subscriptions.
            path == "/description.xml" -> 200 to description()
            action != null -> synchronized(this) { act(path.substringAfterLast('/'), action, body) }
            else -> 404 to ""
        }
        val bytes = text.toByteArray()
        s.getOutputStream().apply {
            write("HTTP/1.1 $status ${if (status == 200) "OK" else "Error"}\r\nContent-Type: text/xml; charset=\"utf-8\"\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n".toByteArray())
            write(bytes); flush()
        }
    }

    private fun act(service: String, action: String, body: String): Pair<Int, String> {
        fun arg(name: String) = Regex("<$name>([^<]*)</$name>").find(body)?.groupValues?.get(1)
            ?.replace("&lt;", "<")?.replace("&gt;", ">")?.replace("&quot;", "\"")?.replace("&amp;", "&") ?: ""
        // A DesiredVolume that is not a number throws and the connection closes with no answer,
        // whereas a real renderer returns a UPnP fault. Seek ignores its Unit argument and always
        // reads Target as a time.
        val out = when ("$service#$action") {
            "AVTransport#SetAVTransportURI" -> { uri = arg("CurrentURI"); state = "STOPPED"; position = 0; "" }
            "AVTransport#Play" -> {
                if (uri.isEmpty()) return fault(701, "Transition not available")
                if (state == "STOPPED") duration = play(uri)
                state = "PLAYING"; ""
            }
            "AVTransport#Pause" -> { state = "PAUSED_PLAYBACK"; "" }
            "AVTransport#Stop" -> { state = "STOPPED"; position = 0; "" }
            "AVTransport#Seek" -> { position = seconds(arg("Target")); "" }
            "AVTransport#GetTransportInfo" -> "<CurrentTransportState>$state</CurrentTransportState><CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>"
            "AVTransport#GetPositionInfo" -> "<Track>1</Track><TrackDuration>${time(duration)}</TrackDuration><TrackURI>${uri.replace("&", "&amp;")}</TrackURI><RelTime>${time(position)}</RelTime>"
            "RenderingControl#SetVolume" -> { volume = arg("DesiredVolume").toInt(); "" }
            "RenderingControl#GetVolume" -> "<CurrentVolume>$volume</CurrentVolume>"
            else -> return fault(401, "Invalid Action")
        }
        return 200 to "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" +
            "<u:${action}Response xmlns:u=\"urn:schemas-upnp-org:service:$service:1\">$out</u:${action}Response></s:Body></s:Envelope>"
    }

    private fun fault(code: Int, text: String) = 500 to "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault>" +
        "<faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">" +
        "<errorCode>$code</errorCode><errorDescription>$text</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>"

    /** Fetches the media, and each entry of a playlist; returns the playlist's total duration in seconds. */
    private fun play(url: String): Long {
        val first = get(url)
        val text = String(first.body)
        if (first.status != 200 || !text.trimStart().startsWith("#EXTM3U")) return 0
        var total = 0.0
        text.lines().map { it.trim() }.forEach { line ->
            if (line.startsWith("#EXTINF:")) total += line.substringAfter(':').substringBefore(',').toDoubleOrNull() ?: 0.0
            else if (line.isNotEmpty() && !line.startsWith("#")) get(URI(url).resolve(line).toString())
        }
        return total.toLong()
    }

    private fun get(url: String): Fetch {
        val target = URI(url)
        val fetch = Socket().use { s ->
            s.bind(InetSocketAddress(address, 0))
            s.connect(InetSocketAddress(target.host, if (target.port > 0) target.port else 80), 5_000)
            s.soTimeout = 15_000
            s.getOutputStream().write("GET ${target.rawPath}${target.rawQuery?.let { "?$it" } ?: ""} HTTP/1.1\r\nHost: ${target.rawAuthority}\r\nConnection: close\r\n\r\n".toByteArray())
            val input = s.getInputStream().buffered()
            val head = readHead(input)
            val length = contentLength(head)
            Fetch(url, head.first().split(' ')[1].toInt(), length?.let(input::readNBytes) ?: input.readAllBytes())
        }
        fetched += fetch
        return fetch
    }

    private fun contentLength(head: List<String>) = head.firstNotNullOfOrNull { Regex("(?i)^content-length:\\s*(\\d+)").find(it) }?.groupValues?.get(1)?.toInt()

    private fun readHead(input: InputStream): List<String> {
        val lines = mutableListOf<String>()
        while (true) {
            val line = ByteArrayOutputStream()
            while (true) { val c = input.read(); if (c < 0 || c == '\n'.code) break; line.write(c) }
            val text = line.toString().trimEnd('\r')
            if (text.isEmpty()) return lines
            lines += text
        }
    }

    private fun description() = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>" +
        "<device><deviceType>$TYPE</deviceType><friendlyName>Stand-in TV</friendlyName><UDN>$udn</UDN><serviceList>" +
        listOf("AVTransport", "RenderingControl").joinToString("") {
            "<service><serviceType>urn:schemas-upnp-org:service:$it:1</serviceType><serviceId>urn:upnp-org:serviceId:$it</serviceId>" +
                "<SCPDURL>/$it.xml</SCPDURL><controlURL>/control/$it</controlURL><eventSubURL>/event/$it</eventSubURL></service>"
        } + "</serviceList></device></root>"

    private fun time(s: Long) = "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
    private fun seconds(t: String) = t.split(':').fold(0L) { total, part -> total * 60 + (part.substringBefore('.').toLongOrNull() ?: 0) }

    override fun close() { ssdp.close(); reply.close(); http.close() }

    private companion object { const val TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1" }
}
