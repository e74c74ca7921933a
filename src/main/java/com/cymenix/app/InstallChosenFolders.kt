/*
 * Installs each ticked folder by reading its manifest and script as UTF-8, each with an 8 MB size
 * argument, and passing both to the core. It then emits one moduleImported event with the success
 * count and the per-folder errors.
 */
package com.cymenix.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * 把用户勾选的模块文件夹逐个安装，汇总成功数与失败项后发给页面。
 */
internal fun installChosenFolders(
    activity: MainActivity,
    folders: List<MainActivity.SourceFolder>,
    chosen: BooleanArray,
) {
    var installed = 0
    val failed = JSONArray()
    folders.forEachIndexed { i, folder ->
        if (!chosen[i]) return@forEachIndexed
        try {
            activity.core.modules.installFiles(
                String(activity.moduleBytes(folder.manifest, 8 * 1024 * 1024), Charsets.UTF_8),
                String(activity.moduleBytes(folder.script, 8 * 1024 * 1024), Charsets.UTF_8),
            )
            installed++
        } catch (t: Throwable) {
            failed.put(JSONObject().put("id", folder.name).put("error", t.message ?: "导入失败"))
        }
    }
    activity.emit("moduleImported", JSONObject().put("installed", installed).put("failed", failed).toString())
}
