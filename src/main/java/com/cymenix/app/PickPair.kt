/*
 * Reads exactly two picked files as UTF-8 text and emits them with their display names in one
 * filePicked event. Any failure emits a cancelled event carrying the error message instead.
 */
package com.cymenix.app

import android.net.Uri
import java.io.ByteArrayOutputStream
import org.json.JSONArray
import org.json.JSONObject

internal fun pickPair(activity: MainActivity, uris: List<Uri>) {
    runCatching {
        require(uris.size == 2) { "请选择恰好两个文件" }
        val files = JSONArray()
        uris.forEach { uri ->
            val bytes = activity.contentResolver.openInputStream(uri)?.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The check runs before each write, so exactly 8 MiB passes, but 8 MiB already
                    // buffered plus a 1-byte read aborts the whole pick.
                    require(output.size() + read <= 8 * 1024 * 1024) { "文件超过 8MB" }
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            } ?: error("无法读取文件")
            files.put(JSONObject().put("name", activity.queryName(uri)).put("text", String(bytes, Charsets.UTF_8)))
        }
        activity.emit("filePicked", JSONObject().put("files", files).toString())
    }.onFailure {
        activity.emit("filePicked", JSONObject().put("cancelled", true).put("error", it.message ?: "读取失败").toString())
    }
}
