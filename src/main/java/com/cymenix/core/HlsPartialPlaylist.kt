/*
 * Walks the lines once, holding tags in a pending header until an available segment URI arrives,
 * then flushing header and segment together. The first missing segment, key or map ends the walk,
 * so tags after the last kept segment are dropped. Returns null when no segment is available.
 */
package com.cymenix.core

/**
 * 源站的 m3u8 滚动输出时，把已下好的连续前缀改写成 EVENT 清单；
 * EXT-X-MAP、分片或密钥文件缺失都停在缺失点。
 */
object HlsPartialPlaylist {
    fun prefix(lines: List<String>, available: (String) -> Boolean): String? {
        val out = mutableListOf<String>()
        val header = mutableListOf<String>()
        var segments = 0
        var ended = false
        loop@ for (line in lines) {
            when {
                line.isBlank() || line.startsWith("#EXT-X-PLAYLIST-TYPE:") -> Unit
                line == "#EXT-X-ENDLIST" -> { ended = true; break@loop }
                line.startsWith("#") -> {
                    val uri = if (line.startsWith("#EXT-X-KEY:") || line.startsWith("#EXT-X-MAP:"))
                        Regex("URI=\"([^\"]+)\"").find(line)?.groupValues?.get(1) else null
                    if (uri != null && !available(uri)) break@loop
                    header += line
                }
                available(line) -> { out += header; header.clear(); out += line; segments += 1 }
                else -> break@loop
            }
        }
        if (segments == 0) return null
        // Index 1 places the tag right after the first kept line, e.g. #EXTM3U, #EXTINF:4, a.ts
        // with a.ts present gives #EXTM3U, #EXT-X-PLAYLIST-TYPE:EVENT, #EXTINF:4, a.ts; ENDLIST is
        // restored only when it was reached without a break.
        out.add(1, "#EXT-X-PLAYLIST-TYPE:EVENT")
        if (ended) out += "#EXT-X-ENDLIST"
        return out.joinToString("\n", postfix = "\n")
    }
}
