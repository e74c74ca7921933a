/*
 * Fetches on-screen comments for one episode from a source module, converts them to a uniform
 * shape and caches non-empty results. fetch first checks that the source is enabled and that its
 * manifest lists the "danmaku" capability. It then calls the module's "danmakuIds" and feeds that
 * result to "danmaku", in that order. normalizeModule turns the raw reply into items with t, text,
 * mode and color, using firstNonEmpty and colorToInt for each item. The cache is shared across
 * threads, keeps entries for 30 minutes and holds at most 8 of them.
 */
package com.cymenix.core

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class Danmaku(private val runtime: ModuleRuntime, private val modules: ModuleStore, private val store: Store) {
    /**
     * Maps a request key to a pair of the time it was stored, in milliseconds, and the normalized
     * comments.
     */
    private val cache = ConcurrentHashMap<String, Pair<Long, JSONArray>>()

    fun fetch(params: JSONObject): JSONArray {
        val source = params.optString("source")
        // A source that is disabled or unknown gets an empty array, and nothing is cached for it.
        if (source !in modules.enabledIds()) return JSONArray()
        val chapter = params.optJSONObject("chapter") ?: JSONObject()
        val chapterId = chapter.optString("id")
        val title = params.optString("title")
        val episode = params.optInt("episode", 1)
        val durationMs = params.optLong("durationMs", 0)
        // For example, source "a", chapter id "c7", title "X" and episode 2 give "a|c7|X|2".
        // dramaId and durationMs are not part of the key, so requests that differ only in those
        // share one cached result.
        val key = "$source|$chapterId|$title|$episode"
        // A hit younger than 30*60*1000 = 1,800,000 ms is returned as is. An older entry is
        // ignored here and pruned at the next store.
        cache[key]?.let { (timestamp, cached) ->
            if (System.currentTimeMillis() - timestamp < 30 * 60 * 1_000) return cached
        }
        // This is true only when a manifest exists and its capabilities array contains "danmaku".
        // A null manifest compares as not true, which makes it false.
        val supportsDanmaku = modules.manifest(source)?.optJSONArray("capabilities")?.let { capabilities ->
            (0 until capabilities.length()).any { capabilities.optString(it) == "danmaku" }
        } == true
        // Any exception from either module call becomes null, and therefore an empty result.
        val comments = if (!supportsDanmaku) null else runCatching {
            // Title is sent as both title and dramaTitle, and episode as both index and episode.
            val ids = runtime.callResult(source, "danmakuIds", JSONArray().put(JSONObject().apply {
                put("dramaId", params.optString("dramaId"))
                put("chapter", chapter)
                put("title", title)
                put("dramaTitle", title)
                put("source", source)
                put("index", episode)
                put("episode", episode)
            })) as? JSONObject
            ids?.let {
                normalizeModule(
                    runtime.callResult(
                        source,
                        "danmaku",
                        JSONArray().put(it.opt("series")).put(it.opt("video")).put(0).put(durationMs)
                    )
                )
            }
        }.getOrNull()
        val result = comments ?: JSONArray()
        // Empty results are never cached, so a lookup that fails or finds nothing is retried on
        // the next call.
        if (result.length() > 0) synchronized(cache) {
            val now = System.currentTimeMillis()
            cache.entries.removeIf { now - it.value.first >= 30 * 60 * 1_000 }
            // Expired entries are removed first. If 8 entries still remain and the key is new, the
            // one with the oldest timestamp is evicted, so the size never exceeds 8.
            if (cache.size >= 8 && !cache.containsKey(key)) cache.entries.minByOrNull { it.value.first }?.let { cache.remove(it.key) }
            cache[key] = now to result
        }
        return result
    }

    /**
     * Accepts either an array of items or an object whose "items" or "comments" array holds them.
     * Anything else yields an empty array.
     */
    private fun normalizeModule(raw: Any?): JSONArray {
        val items = when (raw) {
            is JSONArray -> raw
            is JSONObject -> raw.optJSONArray("items") ?: raw.optJSONArray("comments") ?: JSONArray()
            else -> JSONArray()
        }
        return JSONArray().apply {
            for (index in 0 until items.length()) {
                // Entries that are not objects, or that have no usable text, are skipped.
                val source = items.optJSONObject(index) ?: continue
                val text = firstNonEmpty(source, "text", "content", "message", "m")
                if (text.isEmpty()) continue
                // The time comes from timeMs divided by 1000. Failing that, it comes from time,
                // then from t, which defaults to 0. A time or t value above 100000 is read as
                // milliseconds, so t=125000 gives 125.0 and time=90 stays 90.
                val timeMs = source.optDouble("timeMs", Double.NaN)
                val seconds = if (timeMs.isNaN()) source.optDouble("time", Double.NaN).let { value ->
                    (if (value.isNaN()) source.optDouble("t", 0.0) else value).let { if (it > 100_000) it / 1_000 else it }
                } else timeMs / 1_000
                put(JSONObject().apply {
                    put("t", seconds)
                    put("text", text)
                    // A number is truncated to an int, "top" maps to 5 and "bottom" to 4, and a
                    // numeric string is parsed. Anything else, such as "scroll", becomes 1.
                    put("mode", when (val value = source.opt("mode")) {
                        is Number -> value.toInt()
                        "top" -> 5
                        "bottom" -> 4
                        is String -> value.toIntOrNull() ?: 1
                        else -> 1
                    })
                    put("color", colorToInt(source.opt("color")))
                })
            }
        }
    }

    /**
     * "#f80" expands to "ff8800", giving 0xFF8800. A string made only of digits is read as decimal
     * before the six-character hex rule is tried, so "123456" is 123456 and not 0x123456. Values
     * that cannot be parsed or fall outside 0..0xFFFFFF fall back to 0xFFFFFF.
     */
    private fun colorToInt(value: Any?): Int = when (value) {
        is Number -> value.toLong()
        is String -> {
            val text = value.trim()
            when {
                text.startsWith("#") && text.length == 4 -> text.drop(1).map { "$it$it" }.joinToString("").toLongOrNull(16)
                text.startsWith("#") -> text.drop(1).toLongOrNull(16)
                text.startsWith("0x", ignoreCase = true) -> text.drop(2).toLongOrNull(16)
                text.all(Char::isDigit) -> text.toLongOrNull()
                text.length == 6 -> text.toLongOrNull(16)
                else -> null
            }
        }
        else -> null
    }?.takeIf { it in 0..0xFFFFFF }?.toInt() ?: 0xFFFFFF

    /**
     * Returns the first non-blank value among the keys, in the order given, or an empty string if
     * none has one.
     */
    private fun firstNonEmpty(source: JSONObject, vararg keys: String) = keys.asSequence()
        .map(source::optString)
        .firstOrNull(String::isNotBlank)
        .orEmpty()
}
