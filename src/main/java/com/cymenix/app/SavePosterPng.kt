/*
 * Validates a base64 PNG from the page and cleans its file name. On the UI thread it then claims
 * pendingPoster and opens the save picker. Every path answers the request id, either with ok(true)
 * or with an ok=false object that carries an error.
 */
package com.cymenix.app

import android.util.Base64
import org.json.JSONObject

/**
 * 海报「下载图片」：前端把 PNG 编成 base64 传上来，这里按 PNG 文件头签名（魔数）校验，
 * 不是 PNG 的一律拒绝。通过校验的数据暂存到 [MainActivity.pendingPoster]，再拉起系统保存窗口；
 * 写盘由保存窗口的结果回调完成，这里不落盘。
 */
internal fun savePosterPng(activity: MainActivity, p: JSONObject, id: Int) {
    try {
        val b64 = p.getString("png")
        // base64 字符串超过 12MB 时不解码，直接拒绝。
        require(b64.length <= 12 * 1024 * 1024) { "图片过大" }
        val data = Base64.decode(b64, Base64.DEFAULT)
        // The decoded size must be between 8 bytes and 8 MB, and the first eight bytes, read as
        // unsigned, must equal the listed signature.
        val isPng = data.size in 8..(8 * 1024 * 1024) &&
            data.take(8).map { it.toInt() and 0xFF } == listOf(0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
        require(isPng) { "无效 PNG 图片" }
        val raw = p.optString("name", "影视封面")
        // Each character that is not a letter, digit, hyphen, underscore or space becomes an
        // underscore. The result is cut to 80 characters, and a blank result falls back to the
        // default; "a/b:c" becomes "a_b_c.png".
        val safe = raw.map {
            if (it.isLetterOrDigit() || it == '-' || it == '_' || it == ' ') it else '_'
        }.joinToString("").take(80).ifBlank { "影视封面" }
        val fileName = "${safe}.png"
        activity.runOnUiThread {
            if (activity.pendingPoster != null) {
                activity.resolve(id, JSONObject().put("ok", false).put("error", "已有图片保存窗口").toString())
                return@runOnUiThread
            }
            activity.pendingPoster = data
            runCatching {
                activity.posterPicker.launch(fileName)
                activity.ok(id, true)
            }.onFailure {
                // Cleared on failure so that the busy check does not block later requests.
                activity.pendingPoster = null
                activity.resolve(id, JSONObject().put("ok", false).put("error", "无法打开保存窗口").toString())
            }
        }
    } catch (e: Throwable) {
        activity.resolve(id, JSONObject().put("ok", false).put("error", e.message ?: "保存失败").toString())
    }
}
