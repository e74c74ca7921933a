/*
 * Turns the page's module ids into a bundle from the core. On the UI thread it stores the bytes in
 * pendingModuleZip and opens the save picker under the bundle's file name. A failure at any step
 * emits moduleExported with an error.
 */
package com.cymenix.app

import org.json.JSONObject

/**
 * 按用户多选的模块 id 打包 ZIP，暂存到 `pendingModuleZip` 后交系统保存窗口（`moduleSavePicker`）写盘。
 */
internal fun exportModules(activity: MainActivity, p: JSONObject) {
    try {
        val arr = p.getJSONArray("ids")
        val ids = List(arr.length()) { arr.getString(it) }
        val bundle = activity.core.modules.exportBundle(ids)
        val bytes = bundle.bytes
        activity.runOnUiThread {
            try {
                // An export that is still waiting in the picker blocks a new one.
                if (activity.pendingModuleZip != null) throw IllegalArgumentException("已有导出窗口")
                activity.pendingModuleZip = bytes
                activity.moduleSavePicker.launch(bundle.fileName)
            } catch (t: Throwable) {
                // 只清掉本次暂存的数据，不动已打开窗口的数据。
                if (activity.pendingModuleZip === bytes) activity.pendingModuleZip = null
                activity.emit("moduleExported", JSONObject().put("error", t.message ?: "导出失败").toString())
            }
        }
    } catch (e: Throwable) {
        activity.emit("moduleExported", JSONObject().put("error", e.message ?: "导出失败").toString())
    }
}
