/*
 * The app's update check. check fetches the remote config at AppTransfer.CONFIG_URL, a JSON object
 * with one entry per platform ({"android": {"version", "notes", "url"}, "windows": {...}}), picks
 * this platform's entry and compares its version with AppTransfer.VERSION. The answer is kept in
 * the store, so a failed fetch still answers with the last one, its hasUpdate measured again
 * against the running version.
 */
package com.cymenix.core

import org.json.JSONObject

class RemoteAppConfig(private val store: Store, private val platform: String) {
    private val file = "app-update.json"

    fun check(): JSONObject {
        val answer = try {
            val entry = JSONObject(AppTransfer.fetch(AppTransfer.CONFIG_URL).removePrefix("\uFEFF")).optJSONObject(platform) ?: JSONObject()
            val url = entry.optString("url")
            JSONObject()
                .put("version", entry.optString("version"))
                .put("notes", entry.optString("notes"))
                .put("url", url)
                .put("direct", AppTransfer.isDirect(url, platform))
                .put("checkedAt", System.currentTimeMillis())
                .also { store.saveObj(file, it) }
        } catch (error: Exception) {
            store.obj(file).takeIf { it.length() > 0 } ?: throw error
        }
        // A missing or blank version never counts as an update.
        val version = answer.optString("version")
        return answer.put("current", AppTransfer.VERSION).put("hasUpdate", version.isNotBlank() && AppTransfer.compareVersions(version, AppTransfer.VERSION) > 0)
    }
}
