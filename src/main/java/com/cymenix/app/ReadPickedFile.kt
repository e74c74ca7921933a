/*
 * Reads a content Uri chosen by the user into memory and emits one filePicked event with the name
 * and the bytes as both base64 and UTF-8 text. Any failure, including a size over 8 MB, emits
 * filePicked with cancelled and the error message instead.
 */
package com.cymenix.app

import android.net.Uri
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.Base64

/**
 * 读取用户选中的文件，把内容作为事件交给页面。
 */
internal fun readPickedFile(activity: MainActivity, uri: Uri) {
    try {
        val name = activity.queryName(uri)
        // A null stream gives an empty payload rather than an error.
        val bytes = activity.contentResolver.openInputStream(uri)?.use { input ->
            val out = ByteArrayOutputStream()
            val buf = ByteArray(8 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                // The check runs before each write, so the buffer never passes the cap; with 8 MB
                // already stored, any further read throws.
                if (out.size() + n > 8 * 1024 * 1024) {
                    throw IllegalArgumentException("文件超过 8MB")
                }
                out.write(buf, 0, n)
            }
            out.toByteArray()
        } ?: ByteArray(0)
        require(bytes.size <= 8 * 1024 * 1024) { "文件超过 8MB" }
        val payload = JSONObject()
            .put("name", name)
            .put("base64", Base64.getEncoder().encodeToString(bytes))
            .put("text", String(bytes, Charsets.UTF_8))
        activity.emit("filePicked", payload.toString())
    } catch (e: Throwable) {
        activity.emit("filePicked", JSONObject().put("cancelled", true).put("error", e.message ?: "读取失败").toString())
    }
}
