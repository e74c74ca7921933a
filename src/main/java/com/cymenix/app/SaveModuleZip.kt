/*
 * Writes the ZIP bytes to the chosen document, truncating it through mode wt, then reports success
 * or the error as moduleExported.
 */
package com.cymenix.app

import android.net.Uri
import org.json.JSONObject

internal fun saveModuleZip(activity: MainActivity, uri: Uri, bytes: ByteArray) {
    runCatching {
        activity.contentResolver.openOutputStream(uri, "wt")?.use { it.write(bytes) }
            ?: error("无法写入 ZIP")
        activity.emit("moduleExported", JSONObject().put("ok", true).toString())
    }.onFailure { activity.emit("moduleExported", JSONObject().put("error", it.message ?: "导出失败").toString()) }
}
