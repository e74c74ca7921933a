/*
 * Maps local proxy media URLs to random relay paths of the form <address>/c/<session>/<id>[.ext],
 * and back again. add accepts only proxy /p URLs tied to the session token and reuses one id per
 * URL, while lookup resolves paths of this session only. playlist routes every segment line and
 * every URI attribute of an HLS playlist through add. add and lookup are synchronized because
 * relay workers call them concurrently.
 */
package com.cymenix.core

import java.net.URI
import java.util.HashMap
import java.util.UUID

// 将本地代理的媒体地址映射为投屏会话内的随机路由
internal class CastRoutes(
    private val proxyBase: String,
    private val proxyToken: String,
    private val address: String,
) {
    private val session = UUID.randomUUID().toString()
    /**
     * Maps id to URL, while reverse maps URL to id, so publishing the same URL again returns the
     * same link.
     */
    private val routes = linkedMapOf<String, String>()
    private val reverse = HashMap<String, String>()
    /**
     * The first cache task id seen; later cache URLs must share it.
     */
    private var cacheScope: String? = null

    @Synchronized fun add(url: String): String {
        val target = URI(url); val base = URI(proxyBase)
        require(target.scheme == base.scheme && target.host == base.host && target.port == base.port &&
            target.userInfo == null && target.fragment == null &&
            (target.path == "/p" || target.path.startsWith("/p/"))) { "无效的本地投屏媒体地址" }
        if (target.path.startsWith("/p/cache/")) {
            val parts = target.path.split('/')
            require(parts.size == 6 && parts[3] == proxyToken && parts[4].matches(Regex("[a-f0-9-]{36}")) && parts[5].matches(Regex("[A-Za-z0-9._-]+")) &&
                parts[5] !in listOf(".", "..") && target.rawQuery == null) { "无效的缓存投屏地址" }
            require(cacheScope == null || cacheScope == parts[4]) { "不能跨缓存任务投屏" }
            cacheScope = parts[4]
        } else {
            // Other /p URLs need an exact t=<token> query parameter.
            require((target.rawQuery ?: "").split('&').contains("t=" + proxyToken)) { "投屏媒体不属于本地播放会话" }
        }
        val id = reverse[url] ?: run {
            require(routes.size < 20_000) { "投屏播放列表过大" }
            UUID.randomUUID().toString().also { routes[it] = url; reverse[url] = it }
        }
        val last = target.path.substringAfterLast('/')
        // A known extension is kept, so ".../seg1.ts" yields "<id>.ts"; lookup strips it again.
        val ext = last.substringAfterLast('.', "").takeIf { it in listOf("mp4", "m3u8", "ts", "m4s") }
        return address + "/c/" + "$session/$id${ext?.let { ".$it" } ?: ""}"
    }

    @Synchronized fun lookup(path: String): String? {
        val parts = path.split('/')
        // Needs four slash-separated parts, with c and this session as the second and third, and
        // no query.
        if (parts.size != 4 || parts[1] != "c" || parts[2] != session || '?' in path) return null
        return routes[parts[3].substringBefore('.')]
    }

    fun playlist(text: String, baseUrl: String? = null): String {
        require(text.trimStart('\uFEFF').startsWith("#EXTM3U")) { "无效的投屏播放清单" }
        val uri = Regex("URI=\"([^\"]+)\"")
        fun route(value: String): String {
            // Relative URIs resolve against the playlist's upstream URL.
            val resolved = baseUrl?.let { URI(it).resolve(value).toString() } ?: value
            return add(resolved)
        }
        return text.lineSequence().joinToString("\n") { raw ->
            val line = raw.trim()
            if (line.startsWith("#EXT-X-KEY:", true) || line.startsWith("#EXT-X-SESSION-KEY:", true)) {
                // METHOD must be a whole attribute equal to NONE or AES-128, and KEYFORMAT must be
                // absent or "identity".
                val method = Regex("(?:^|,)METHOD=(NONE|AES-128)(?:,|$)").find(line.substringAfter(':'))?.groupValues?.get(1)
                require(method != null && (!line.contains("KEYFORMAT=", true) || line.contains("KEYFORMAT=\"identity\"", true))) { "电视不支持此播放清单的加密方式" }
            }
            when {
                line.isEmpty() -> raw
                line.startsWith('#') -> uri.replace(raw) { "URI=\"${route(it.groupValues[1])}\"" }
                else -> route(line)
            }
        }
    }
}
