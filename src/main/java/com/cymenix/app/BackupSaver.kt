/*
 * The text is encoded as UTF-8 and written through the content resolver in truncating mode, then
 * exactly one JSON result is emitted to the activity.
 */
package com.cymenix.app

import android.net.Uri
import org.json.JSONObject

/* Writes the backup text to the URI selected by the user and reports the result as a "backupSaved" event. */
internal fun saveBackup(activity: MainActivity, uri: Uri?, text: String) {
    try {
        // Mode "wt" truncates existing content, so a shorter backup leaves no old tail; a null uri
        // or stream throws into the catch.
        activity.contentResolver.openOutputStream(uri!!, "wt").use { it?.write(text.toByteArray(Charsets.UTF_8)) ?: throw IllegalStateException("无法写入文件") }
        activity.emit("backupSaved", JSONObject().put("ok", true).toString())
    } catch (error: Throwable) { activity.emit("backupSaved", JSONObject().put("error", error.message ?: "保存失败").toString()) }
}
