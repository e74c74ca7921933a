/*
 * Pause, resume and cancel of one LAN stream, seen on both sides. send and receive move the bytes
 * in lock step over the job's channel: every frame of the sender starts with its pause flag (1
 * paused, 0 running) and carries up to CHUNK bytes, and the receiver answers every frame with one
 * byte holding its own pause flag. While either side is paused the sender sends empty frames every
 * half second, which keeps the link inside the peer's read timeout and lets a resume on either side
 * be seen. Any other answer is the receiver's failure report, the JSON that receive sends on error.
 */
package com.cymenix.core

import java.io.InputStream
import java.io.OutputStream
import org.json.JSONObject

class LanFlow {
    @Volatile var paused = false
    @Volatile var remotePaused = false
    @Volatile private var cancelled = false
    private val monitor = Object()

    fun pause(value: Boolean) = synchronized(monitor) { if (!cancelled) paused = value; monitor.notifyAll() }

    fun cancel() = synchronized(monitor) { cancelled = true; paused = false; monitor.notifyAll() }

    fun check() { if (cancelled) throw InterruptedException("已停止") }

    fun send(channel: LanWire.Channel, input: InputStream, size: Long, onChunk: (Long) -> Unit) {
        val buffer = ByteArray(CHUNK + 1)
        var left = size
        while (left > 0) {
            check()
            val idle = paused || remotePaused
            val count = if (idle) 0 else input.read(buffer, 1, minOf(CHUNK.toLong(), left).toInt())
            require(count >= 0) { "文件大小已变化" }
            buffer[0] = if (paused) 1 else 0
            channel.send(buffer.copyOf(count + 1))
            val reply = channel.receive()
            require(reply.size == 1) { JSONObject(String(reply, Charsets.UTF_8)).optString("error") }
            if (count > 0) { left -= count; onChunk(count.toLong()) }
            remotePaused = reply[0] == 1.toByte()
            if (idle) synchronized(monitor) { if (!cancelled && (paused || remotePaused)) monitor.wait(500) }
        }
    }

    fun receive(channel: LanWire.Channel, output: OutputStream, size: Long, onChunk: (Long) -> Unit) {
        var left = size
        while (left > 0) {
            val frame = channel.receive()
            check()
            require(frame.isNotEmpty() && frame[0] in 0..1 && frame.size - 1 <= left) { "传输数据无效" }
            remotePaused = frame[0] == 1.toByte()
            val count = frame.size - 1
            if (count > 0) { output.write(frame, 1, count); left -= count; onChunk(count.toLong()) }
            channel.send(byteArrayOf(if (paused) 1 else 0))
        }
    }

    private companion object {
        const val CHUNK = 256 * 1024
    }
}
