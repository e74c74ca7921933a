/*
 * Forwards a page bridge call to the core dispatcher and adds Android details to the app.info
 * reply. It may start the cache service, then resolves the page request by id with the final
 * string.
 */
package com.cymenix.app

import android.os.Build
import org.json.JSONObject

/** bridge.post：把调用交给核心库的 `dispatch`，结果回传给页面。 */
internal fun bridgePost(activity: MainActivity, method: String, params: String, id: Int) {
    var result = activity.core.dispatch(method, params)
    // `app.info` 的结果里由平台补入 `androidSdk`。
    if (method == "app.info") {
        // 解析失败时退回原串。
        result = runCatching {
            val obj = JSONObject(result)
            obj.optJSONObject("data")?.put("androidSdk", Build.VERSION.SDK_INT)
            obj.toString()
        }.getOrElse { result }
    }
    // 下载和局域网传输相关的调用之后，在 UI 线程确保缓存服务已启动。
    if (method == "downloads.add" ||
        method == "downloads.action" ||
        method == "lan.send" ||
        method == "lan.confirm"
    ) {
        activity.runOnUiThread { activity.startCacheServiceIfNeeded() }
    }
    activity.resolve(id, result)
}
