/*
 * Measures recent download throughput per playback session: open issues an id, add records byte
 * counts in 100 ms buckets, and rate reports bytes per second over the last 2 seconds. Every
 * method is synchronized on the instance.
 */
package com.cymenix.core

import java.util.UUID

internal class PlaybackMeter(private val clock: () -> Long = { System.nanoTime() / 1_000_000 }) {
    private data class Sample(val time: Long, var bytes: Long)
    private data class Entry(val samples: MutableList<Sample> = mutableListOf(), var last: Long)
    private val entries = LinkedHashMap<String, Entry>()

    @Synchronized fun open(): String {
        val now = clock()
        /**
         * Sessions idle for more than 6 hours are dropped, and at 64 sessions the least recently
         * touched one is evicted.
         */
        entries.entries.removeIf { now - it.value.last > 6 * 60 * 60 * 1000L }
        if (entries.size >= 64) entries.entries.minByOrNull { it.value.last }?.let { entries.remove(it.key) }
        val id = UUID.randomUUID().toString()
        entries[id] = Entry(last = now)
        return id
    }

    @Synchronized fun add(id: String?, bytes: Int) {
        // Bytes for a null or unknown id are ignored.
        val entry = entries[id] ?: return
        val now = clock()
        entry.last = now
        while (entry.samples.isNotEmpty() && now - entry.samples.first().time >= 2_000) entry.samples.removeAt(0)
        // Times are rounded down to 100 ms, so 12345 becomes 12300.
        val bucket = now / 100 * 100
        val tail = entry.samples.lastOrNull()
        if (tail != null && tail.time == bucket) tail.bytes += bytes else entry.samples += Sample(bucket, bytes.toLong())
    }

    @Synchronized fun rate(id: String): Long? {
        val entry = entries[id] ?: return null
        val now = clock()
        entry.last = now
        while (entry.samples.isNotEmpty() && now - entry.samples.first().time >= 2_000) entry.samples.removeAt(0)
        // The window is 2 seconds, so 3,000,000 bytes in the window gives 1,500,000 bytes per
        // second; polling also refreshes last and keeps the session alive.
        return entry.samples.sumOf { it.bytes } / 2
    }
}
