/*
 * The files a cached episode holds: media.mp4 for an MP4, index.m3u8 with the parts named by
 * HlsCachePlan (part-N.ts/m4s/mp4/bin) for HLS, and an optional cover. Only these are served to
 * other devices, sent over the LAN and accepted from it. The download's own working files
 * (validator.txt, playlist-id.txt, partial.m3u8) are tolerated only in the app's own folders.
 */
package com.cymenix.core

import java.io.File

object LanCachePolicy {
    val coverName = Regex("cover\\.(jpg|png|webp|gif)")
    private val partName = Regex("part-\\d{1,5}\\.(ts|m4s|mp4|bin)")
    private val working = setOf("validator.txt", "playlist-id.txt", "partial.m3u8")

    fun allowed(name: String): Boolean =
        name == "media.mp4" || name == "index.m3u8" || coverName.matches(name) || partName.matches(name)

    /** The cover extension of an image sniffed from its first bytes, null when it is none of them. */
    fun imageExt(bytes: ByteArray): String? {
        fun at(offset: Int, vararg values: Int) = bytes.size >= offset + values.size &&
            values.indices.all { bytes[offset + it].toInt() and 0xFF == values[it] }
        fun text(offset: Int, value: String) = at(offset, *value.map { it.code }.toIntArray())
        return when {
            at(0, 0xFF, 0xD8, 0xFF) -> "jpg"
            at(0, 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) -> "png"
            text(0, "GIF87a") || text(0, "GIF89a") -> "gif"
            text(0, "RIFF") && text(8, "WEBP") -> "webp"
            else -> null
        }
    }

    /**
     * Checks that dir holds one complete episode of the type ("hls", else MP4) and nothing else,
     * and returns its media size: media.mp4, or the parts index.m3u8 names, which must all be
     * present and non-empty. With local, the download's working files may sit beside them.
     */
    fun validate(type: String, dir: File, local: Boolean = false): Long {
        val files = (dir.listFiles() ?: error("缓存目录不存在")).filter { !local || it.name !in working }
        require(files.all { it.isFile && allowed(it.name) && it.length() > 0 }) { "缓存包含无效文件" }
        val names = files.associateBy { it.name }
        val media = if (type == "hls") {
            val lines = names["index.m3u8"]?.readText()?.removePrefix("\uFEFF")?.lines()?.map(String::trim) ?: error("缓存文件不完整")
            require(lines.firstOrNull { it.isNotEmpty() } == "#EXTM3U" && "#EXT-X-ENDLIST" in lines) { "缓存播放列表无效" }
            lines.flatMap { line ->
                if (line.startsWith("#")) Regex("URI=\"([^\"]+)\"").findAll(line).map { it.groupValues[1] }.toList()
                else listOfNotNull(line.ifEmpty { null })
            }.distinct()
        } else listOf("media.mp4")
        require(media.isNotEmpty() && media.all { it in names && (type != "hls" || partName.matches(it)) }) { "缓存文件不完整" }
        require(names.keys.all { it in media || it == "index.m3u8" && type == "hls" || coverName.matches(it) }) { "缓存包含多余文件" }
        return media.sumOf { names.getValue(it).length() }
    }
}
