/*
 * Imports each picked ZIP in turn through the core modules, sums the installed counts, collects
 * per-entry failures and emits one moduleImported summary.
 */
package com.cymenix.app

import android.net.Uri
import com.cymenix.core.ModuleStore
import org.json.JSONArray
import org.json.JSONObject

internal fun importModuleZips(activity: MainActivity, uris: List<Uri>) {
    var installed = 0
    val failed = JSONArray()
    uris.forEach { uri ->
        runCatching {
            // An error here fails only this URI, recorded under its display name, and the loop
            // continues.
            val result = activity.core.modules.importBundle(activity.moduleBytes(uri, ModuleStore.MAX_BUNDLE))
            installed += result.getJSONArray("installed").length()
            val rows = result.getJSONArray("failed")
            for (index in 0 until rows.length()) failed.put(rows.getJSONObject(index))
        }.onFailure {
            failed.put(JSONObject().put("id", activity.queryName(uri)).put("error", it.message ?: "导入失败"))
        }
    }
    // An empty URI list is reported as cancelled.
    activity.emit("moduleImported", JSONObject()
        .put("cancelled", uris.isEmpty())
        .put("installed", installed)
        .put("failed", failed)
        .toString())
}
