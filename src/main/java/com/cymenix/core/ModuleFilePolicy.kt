/*
 * Turns a module file reference into either a full URL or a SHA-256 digest. It then chooses the
 * base URLs the file is fetched from, checks the downloaded bytes against the digest, and
 * validates the manifest's ID and version. The output of parse drives the other steps: a
 * digest-only ref needs repository bases and is checked, while a URL ref needs no base and skips
 * the check.
 */
package com.cymenix.core

import java.net.URI
import java.security.MessageDigest

object ModuleFilePolicy {
    data class Ref(val url: String?, val sha: String?)

    fun parse(value: String): Ref {
        val text = value.trim()
        if (text.isEmpty()) return Ref(url = null, sha = null)
        /**
         * A value of exactly 64 hex digits is taken as a digest, so the file is fetched relative
         * to the repository bases instead of by URL.
         */
        if (text.matches(Regex("[0-9a-fA-F]{64}"))) return Ref(url = null, sha = text)
        val uri = runCatching { URI(text) }.getOrNull()
        /**
         * Only absolute http or https URLs that have a host and no user info or fragment pass this
         * check; anything else, including text that fails to parse, throws.
         */
        if (uri == null || uri.scheme?.lowercase() !in listOf("http", "https") || uri.host == null || uri.userInfo != null || uri.fragment != null) {
            throw IllegalArgumentException("文件地址或 SHA-256 格式无效")
        }
        return Ref(url = text, sha = null)
    }

    fun bases(repo: String, tag: String, refs: List<Ref>): List<String> {
        // If any ref has no URL, repo and tag must be plain path-safe tokens before they are put
        // into the base URLs.
        if (refs.any { it.url == null }) {
            require(repo.matches(Regex("""^[A-Za-z0-9_.-]+/[A-Za-z0-9_.-]+$""")) && tag.matches(Regex("""^[A-Za-z0-9_.-]+$"""))) { "仓库地址无效" }
            // Mirror base URLs for the repository at the given tag, in the order they are tried.
            return listOf(
                "https://fastly.jsdelivr.net/gh/$repo@$tag/",
                "https://raw.githubusercontent.com/$repo/$tag/",
                "https://cdn.jsdelivr.net/gh/$repo@$tag/"
            )
        }
        // When every ref carries a full URL, a single empty base is returned, so prefixing it
        // changes nothing.
        return listOf("")
    }

    fun verify(bytes: ByteArray, ref: Ref) {
        // A ref with no digest, such as a URL ref from parse, returns here without being checked.
        val expected = ref.sha ?: return
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // The digest becomes lowercase hex and is then compared to the expected value without
        // regard to case.
        val actual = digest.joinToString("") { "%02x".format(it) }
        require(actual.equals(expected, ignoreCase = true)) { "sha256 校验失败" }
    }

    fun compareVersions(a: String, b: String): Int {
        val left = a.trim().removePrefix("v").split(".")
        val right = b.trim().removePrefix("v").split(".")
        // Missing parts count as "0", so "1.2" equals "1.2.0". Numeric parts compare as numbers,
        // so 10 is greater than 9, and other parts compare as text.
        for (i in 0 until maxOf(left.size, right.size)) {
            val l = left.getOrElse(i) { "0" }
            val r = right.getOrElse(i) { "0" }
            val ln = l.toLongOrNull()
            val rn = r.toLongOrNull()
            val result = if (ln != null && rn != null) ln.compareTo(rn) else l.compareTo(r)
            if (result != 0) return result
        }
        return 0
    }

    fun validateManifest(expectedId: String, indexVersion: String, actualId: String, actualVersion: String, installedVersion: String?, allowDowngrade: Boolean = false) {
        require(expectedId == actualId) { "模块 ID 不一致：索引 $expectedId，清单 $actualId；请检查文件地址" }
        val version = Regex("""v?[0-9]+(\.[0-9]+)*""")
        require(actualVersion.trim().matches(version)) { "清单版本无效：$actualVersion" }
        require(indexVersion.trim().matches(version)) { "索引版本无效：$indexVersion" }
        // Equality goes through compareVersions, so a manifest "v1.2" matches an index "1.2.0".
        require(compareVersions(actualVersion, indexVersion) == 0) { "版本不一致：索引 v$indexVersion，实际 manifest.json v$actualVersion；请修正服务器的清单和对应 main.js，未修改已安装模块" }
        // A lower manifest version fails unless nothing is installed or allowDowngrade is set.
        require(installedVersion.isNullOrBlank() || allowDowngrade || compareVersions(actualVersion, installedVersion) >= 0) { "清单版本 $actualVersion 低于已安装 $installedVersion，请在在线仓库确认按索引重装" }
    }

    /// Appends a cache-busting query parameter to https r2.dev URLs that have no query or fragment;
    /// any other URL is returned unchanged.
    fun freshUrl(url: String, nonce: String): String {
        val uri = URI(url)
        return if (uri.scheme == "https" && uri.host?.endsWith(".r2.dev", ignoreCase = true) == true && uri.rawQuery == null && uri.rawFragment == null) "$url?_youmu_refresh=$nonce" else url
    }
}
