/*
 * The one native entry of module scripts, `__native(a, b)` under both engines, for one call of one
 * module. An http(s) URL in a is a request with the options JSON in b; any other a names a host
 * operation whose argument is b. The answer is JSON text, {"ok":true,"value":...} or
 * {"ok":false,"error":"..."}, which host_shim.js turns into a value or a thrown Error.
 */
package com.cymenix.core

import java.nio.charset.Charset
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONArray
import org.json.JSONObject

class HostApi(
    private val moduleId: String,
    private val manifest: JSONObject,
    private val store: Store,
    private val laterPage: Boolean,
    private val knownIds: Set<String>,
) {
    /** Key pairs of the hghubx-v1 key agreement live as long as this call of the module. */
    private val crypto by lazy { HgCrypto() }

    fun call(a: String, b: String): String = try {
        JSONObject().put("ok", true).put("value", answer(a, b) ?: JSONObject.NULL).toString()
    } catch (e: Exception) {
        JSONObject().put("ok", false).put("error", e.message ?: e.javaClass.simpleName).toString()
    }

    private fun answer(a: String, b: String): Any? {
        if (a.startsWith("http://", true) || a.startsWith("https://", true)) return request(a, if (b.startsWith("{")) JSONObject(b) else JSONObject())
        if (a.startsWith("hg.")) require(manifest.optString("dialect") == "hghubx-v1") { "仅 HGhubX 包可用: $a" }
        return when (a) {
            // Values are JSON text (the shim stringifies and parses them) in the module's own state;
            // an absent key reads as null.
            "storage.get" -> store.moduleStateGet(moduleId, b).ifBlank { null }
            "storage.set" -> JSONObject(b).let { store.moduleStateSet(moduleId, it.getString("key"), it.getString("value")); true }
            "catalog.laterPage" -> laterPage
            "catalog.known" -> b in knownIds
            "hg.ecdh" -> crypto.create().let { JSONObject().put("handle", it.handle).put("publicKey", HgCrypto.b64(it.bytes)) }
            "hg.derive" -> JSONObject(b).let { p ->
                val infos = p.getJSONArray("infos")
                JSONArray(crypto.derive(p.getInt("handle"), HgCrypto.decode(p.getString("peer")), HgCrypto.decode(p.optString("salt")), List(infos.length()) { infos.getString(it) }).map(HgCrypto::b64))
            }
            "hg.hmac" -> JSONObject(b).let { HgCrypto.b64(HgCrypto.hmac(HgCrypto.decode(it.getString("key")), HgCrypto.decode(it.getString("data")))) }
            "hg.gcm" -> JSONObject(b).let { HgCrypto.b64(HgCrypto.gcm(it.getBoolean("encrypt"), HgCrypto.decode(it.getString("key")), HgCrypto.decode(it.getString("nonce")), HgCrypto.decode(it.getString("data")), HgCrypto.decode(it.optString("aad")))) }
            // Base64 of UTF-8 text, its URL-safe unpadded form, or the text back.
            "hg.base64" -> JSONObject(b).let { p ->
                when {
                    p.has("text") -> HgCrypto.b64(p.getString("text").toByteArray())
                    p.optBoolean("url") -> HgCrypto.url(HgCrypto.decode(p.getString("data")))
                    else -> String(HgCrypto.decode(p.getString("data")), Charsets.UTF_8)
                }
            }
            else -> throw IllegalArgumentException("未知宿主接口: $a")
        }
    }

    /**
     * Redirects are followed here, one hop at a time, so that each hop stays within the manifest's
     * hosts (a host listed there also admits its subdomains). 303, and 301/302 of anything but
     * GET or HEAD, go on as GET without a body, as browsers do.
     */
    private fun request(url: String, o: JSONObject): JSONObject {
        val headers = HashMap<String, String>()
        o.optJSONObject("headers")?.let { h -> for (key in h.keys()) headers[key] = h.optString(key) }
        var method = o.optString("method", "GET").uppercase()
        var body = o.optString("body").takeIf { it.isNotEmpty() }?.toByteArray()
        var target = url
        val follow = o.optBoolean("redirect", true)
        for (hop in 0..20) {
            checkHost(target)
            val r = Http.request(method, target, headers, body, o.optLong("timeoutMs", 15_000), false)
            val location = r.headers.entries.firstOrNull { it.key.equals("Location", true) }?.value?.firstOrNull()
            if (!follow || r.status !in listOf(301, 302, 303, 307, 308) || location == null) {
                val type = r.headers.entries.firstOrNull { it.key.equals("Content-Type", true) }?.value?.firstOrNull().orEmpty()
                val charset = Regex("charset=\"?([\\w.:-]+)", RegexOption.IGNORE_CASE).find(type)?.groupValues?.get(1)?.let { runCatching { Charset.forName(it) }.getOrNull() } ?: Charsets.UTF_8
                val outHeaders = JSONObject()
                r.headers.forEach { (k, v) -> outHeaders.put(k.lowercase(), v.joinToString(", ")) }
                return JSONObject().put("status", r.status).put("headers", outHeaders).put("body", String(r.body, charset)).put("url", r.finalUrl)
            }
            target = r.finalUrl.toHttpUrl().resolve(location)?.toString() ?: throw IllegalStateException("无效的重定向地址: $location")
            if (r.status == 303 || (r.status < 307 && method != "GET" && method != "HEAD")) { method = "GET"; body = null; headers.keys.removeAll { it.equals("Content-Type", true) } }
        }
        throw IllegalStateException("重定向次数过多: $url")
    }

    private fun checkHost(url: String) {
        val hosts = manifest.optJSONArray("hosts") ?: return
        if (hosts.length() == 0) return
        val host = url.toHttpUrl().host
        require((0 until hosts.length()).any { val h = hosts.optString(it).lowercase(); h.isNotEmpty() && (host == h || host.endsWith(".$h")) }) { "模块未声明此网络地址: $host" }
    }
}
