/*
 * Reads HLS playlist text and turns it into a download plan for caching. variants picks media
 * playlists from a master playlist and orders them by bandwidth. parse accepts only a finished,
 * single-rendition VOD media playlist. It rewrites each key, init map and segment reference to a
 * local name such as part-3.ts, and returns the rewritten lines together with the parts to fetch,
 * including byte ranges and durations. Every URL is resolved against base and must end up http or
 * https.
 */
package com.cymenix.core

import java.net.URI

object HlsCachePlan {
    data class Variant(val url: String, val bandwidth: Long)
    data class Part(val url: String, val name: String, val start: Long? = null, val length: Long? = null, val seconds: Double = 0.0, val key: Boolean = false)
    data class Plan(val lines: List<String>, val parts: List<Part>)
    /**
     * The key must sit at the line start or right after ':' or ',', so looking up BANDWIDTH never
     * matches inside AVERAGE-BANDWIDTH. A quoted value is taken whole, and an unquoted one runs up
     * to the next comma and is trimmed.
     */
    private fun attr(line: String, key: String) = Regex("(?:^|[:,])\\s*${Regex.escape(key)}=(?:\"([^\"]*)\"|([^,]*))").find(line)?.let { it.groupValues[1].ifEmpty { it.groupValues[2].trim() } }
    /**
     * Any result whose scheme is not http or https throws IllegalArgumentException, including one
     * with no scheme at all.
     */
    private fun absolute(base: String, value: String) = URI(base).resolve(value).toString().also {
        val scheme = URI(it).scheme
        require(scheme == "http" || scheme == "https") { "无效 HLS 分片地址" }
    }

    fun variants(base: String, text: String): List<Variant> {
        val lines = text.removePrefix("\uFEFF").lines().map { it.trim() }
        // These are audio groups with their own playlist URI. Any stream entry whose AUDIO
        // attribute names one of them is skipped.
        val groups = lines.filter { it.startsWith("#EXT-X-MEDIA:") && attr(it, "TYPE") == "AUDIO" && attr(it, "URI") != null }.mapNotNull { attr(it, "GROUP-ID") }.toSet()
        val options = mutableListOf<Variant>()
        lines.forEachIndexed { index, line ->
            if (!line.startsWith("#EXT-X-STREAM-INF:") || attr(line, "AUDIO") in groups) return@forEachIndexed
            // The variant URI is the first non-blank line after the tag. If that line is another
            // tag, the entry is dropped.
            val next = lines.drop(index + 1).firstOrNull { it.isNotBlank() } ?: return@forEachIndexed
            if (next.startsWith("#")) return@forEachIndexed
            // The average bandwidth wins when present. For example, AVERAGE-BANDWIDTH=800000 with
            // BANDWIDTH=1200000 ranks as 800000, and a variant with neither ranks as 0, which puts
            // it last.
            val average = attr(line, "AVERAGE-BANDWIDTH")?.toLongOrNull()
            val peak = attr(line, "BANDWIDTH")?.toLongOrNull() ?: 0L
            options.add(Variant(absolute(base, next), average ?: peak))
        }
        return options.sortedByDescending { it.bandwidth }
    }

    fun parse(base: String, text: String): Plan {
        val source = text.removePrefix("\uFEFF").lines().map(String::trim)
        // The list must start with #EXTM3U and contain ENDLIST, so playlists that are still
        // growing are rejected.
        require(source.dropWhile { it.isBlank() }.firstOrNull() == "#EXTM3U" && source.contains("#EXT-X-ENDLIST")) { "只支持有限时长 HLS 点播" }
        require(source.none { it.startsWith("#EXT-X-STREAM-INF") || it.startsWith("#EXT-X-PART:") || it.startsWith("#EXT-X-SKIP:") || it.startsWith("#EXT-X-GAP") }) { "暂不支持此 HLS 类型" }
        // State carried from line to line: a pending BYTERANGE, the last EXTINF duration, the
        // previous segment's URL and end offset for implicit starts, and whether a MAP switches
        // segment names to m4s.
        val lines = mutableListOf<String>(); val parts = mutableListOf<Part>(); var mediaUrl = ""; var mediaEnd: Long? = null; var byteRange: String? = null; var seconds = 0.0; var map = false
        // Names count up with the parts list, so they are unique and ordered; the third part gets
        // part-2.
        fun nextName(ext: String) = "part-${parts.size}.$ext"
        // Turns "length[@start]" into (start, length); only a media segment may continue where the previous one of the same URL ended.
        fun range(text: String?, url: String, media: Boolean): Pair<Long, Long>? {
            text ?: return null
            val parts = text.split('@')
            require(parts.size in 1..2) { "无效 HLS 字节范围" }
            val length = parts[0].toLongOrNull() ?: error("无效 HLS 字节长度")
            val start = if (parts.size == 2) parts[1].toLongOrNull() ?: error("无效 HLS 字节起点") else {
                // For example, after a segment 1000@0 from the same URL, a bare "500" starts at
                // 1000.
                check(media && url == mediaUrl) { "缺少字节范围起点" }; mediaEnd ?: error("缺少前置字节范围")
            }
            // The last condition keeps start + length from overflowing a Long.
            require(length > 0 && start >= 0 && start <= Long.MAX_VALUE - length) { "无效 HLS 字节范围" }
            return start to length
        }
        source.forEach { line -> when {
            line.startsWith("#EXT-X-KEY:") -> {
                val method = attr(line, "METHOD")
                if (method == "NONE") lines += line else {
                    val format = attr(line, "KEYFORMAT") ?: "identity"; val versions = attr(line, "KEYFORMATVERSIONS") ?: "1"
                    require(method == "AES-128" && format == "identity" && versions == "1") { "不支持 DRM、SAMPLE-AES 或专用密钥；需要官方离线授权" }
                    val uri = attr(line, "URI") ?: error("AES-128 播放列表缺少密钥 URI")
                    // A key is fetched as a 16-byte part and referenced by its local name.
                    val part = Part(absolute(base, uri), nextName("bin"), null, 16, key = true); parts.add(part)
                    // The IV is kept only if it is 0x followed by 32 hex digits. All other key
                    // attributes are dropped from the rewritten line.
                    val iv = attr(line, "IV")?.also { require(it.matches(Regex("0[xX][0-9a-fA-F]{32}"))) { "AES-128 IV 无效" } }?.let { ",IV=$it" } ?: ""
                    lines += "#EXT-X-KEY:METHOD=AES-128,URI=\"${part.name}\"$iv"
                }
            }
            line.startsWith("#EXT-X-SESSION-KEY:") -> error("此播放列表含会话密钥，请选择包含完整标准密钥标记的媒体线路")
            line.startsWith("#EXT-X-MAP:") -> {
                val uri = attr(line, "URI") ?: error("初始化段缺少 URI"); val url = absolute(base, uri)
                val span = range(attr(line, "BYTERANGE"), url, false)
                val part = Part(url, nextName("mp4"), span?.first, span?.second); parts.add(part); lines += "#EXT-X-MAP:URI=\"${part.name}\""; map = true
            }
            // A byte range waits for the next URI line, so two in a row are rejected.
            line.startsWith("#EXT-X-BYTERANGE:") -> { require(byteRange == null) { "重复字节范围" }; byteRange = line.substringAfter(':') }
            // A missing, negative or non-finite duration becomes 0.
            line.startsWith("#EXTINF:") -> { seconds = line.substringAfter(':').substringBefore(',').toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0.0 } ?: 0.0; lines += line }
            line.isNotBlank() && !line.startsWith("#") -> {
                val url = absolute(base, line); val span = range(byteRange, url, true)
                val part = Part(url, nextName(if (map) "m4s" else "ts"), span?.first, span?.second, seconds); parts.add(part); lines += part.name; mediaUrl = url
                // Per-segment state resets here so it cannot leak into the next URI.
                mediaEnd = span?.let { (start, length) -> start + length }; seconds = 0.0; byteRange = null
            }
            else -> lines += line
        } }
        // The list must end with no dangling BYTERANGE, contain at least one media segment (keys
        // and maps do not count), and hold at most 30000 parts.
        require(byteRange == null && parts.any { it.name.endsWith(".ts") || it.name.endsWith(".m4s") } && parts.size <= 30000) { "无有效分片或分片过多" }
        return Plan(lines, parts)
    }
}
