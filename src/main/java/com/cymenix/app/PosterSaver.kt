/*
 * Raw bytes go through the content resolver in truncating mode, and the activity receives exactly
 * one result emit, whether the write succeeds or fails.
 */
package com.cymenix.app

import android.net.Uri
import org.json.JSONObject

/* Save the fetched poster bytes to the URI the user picked and report the result as a "posterSaved" event. */
internal fun savePoster(activity: MainActivity, uri: Uri?, bytes: ByteArray) {
    // A null uri or a null stream throws, so both reach the catch and produce an error payload.
    try { activity.contentResolver.openOutputStream(uri!!, "wt").use { it?.write(bytes) ?: throw IllegalStateException("无法写入图片") }
        activity.emit("posterSaved", JSONObject().put("ok", true).toString())
    } catch (error: Throwable) { activity.emit("posterSaved", JSONObject().put("error", error.message ?: "保存图片失败").toString()) }
}
