package com.cymenix.core

import java.io.InputStream
import java.io.OutputStream

class LanFlow {
    @Volatile var paused = false
    @Volatile var remotePaused = false
    fun pause(value: Boolean): Unit = throw UnsupportedOperationException("not written yet")
    fun cancel(): Unit = throw UnsupportedOperationException("not written yet")
    fun check(): Unit = throw UnsupportedOperationException("not written yet")
    fun send(channel: LanWire.Channel, input: InputStream, size: Long, onChunk: (Long) -> Unit): Unit = throw UnsupportedOperationException("not written yet")
    fun receive(channel: LanWire.Channel, output: OutputStream, size: Long, onChunk: (Long) -> Unit): Unit = throw UnsupportedOperationException("not written yet")
}
