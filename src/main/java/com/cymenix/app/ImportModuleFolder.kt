/*
 * Finds module folders (the picked tree root or a direct subfolder holding both manifest.json and
 * main.js), lets the user tick them in a dialog on the UI thread, then launches their import on
 * the activity scope. Failures and cancellation emit moduleImported.
 */
package com.cymenix.app

import android.app.AlertDialog
import android.net.Uri
import android.provider.DocumentsContract
import kotlinx.coroutines.launch
import org.json.JSONObject

internal fun importModuleFolder(activity: MainActivity, tree: Uri) {
    runCatching {
        val rootId = DocumentsContract.getTreeDocumentId(tree)
        // Entries come back as (document id, display name, MIME type) triples.
        fun children(parentId: String) = activity.treeChildren(tree, parentId)
        val rootChildren = children(rootId)
        // The picked folder itself plus its direct subfolders
        val candidateFolders = listOf(Triple(rootId, "当前文件夹", DocumentsContract.Document.MIME_TYPE_DIR)) +
            rootChildren.filter { it.third == DocumentsContract.Document.MIME_TYPE_DIR }
        val moduleSources = candidateFolders.mapNotNull { (id, name, _) ->
            val files = if (id == rootId) rootChildren else children(id)
            // A directory that happens to be named manifest.json or main.js does not count.
            val manifest = files.firstOrNull { it.second == "manifest.json" && it.third != DocumentsContract.Document.MIME_TYPE_DIR }
            val main = files.firstOrNull { it.second == "main.js" && it.third != DocumentsContract.Document.MIME_TYPE_DIR }
            if (manifest == null || main == null) null else MainActivity.SourceFolder(
                id,
                name,
                DocumentsContract.buildDocumentUriUsingTree(tree, manifest.first),
                DocumentsContract.buildDocumentUriUsingTree(tree, main.first),
            )
        }
        // Throwing sends the empty case to the error event instead of showing an empty dialog.
        require(moduleSources.isNotEmpty()) { "当前目录及其直接子文件夹中没有完整模块" }
        activity.runOnUiThread {
            // Every folder starts ticked. The listener mutates this same array, which the import
            // coroutine then reads.
            val checked = BooleanArray(moduleSources.size) { true }
            AlertDialog.Builder(activity)
                .setTitle("选择要导入的视频源文件夹")
                .setMultiChoiceItems(moduleSources.map { it.name }.toTypedArray(), checked) { _, index, value -> checked[index] = value }
                .setNegativeButton("取消") { _, _ -> activity.emit("moduleImported", JSONObject().put("cancelled", true).toString()) }
                .setOnCancelListener { activity.emit("moduleImported", JSONObject().put("cancelled", true).toString()) }
                .setPositiveButton("导入") { _, _ ->
                    activity.scope.launch { importSelectedModuleFolders(moduleSources, checked, activity) }
                }
                .show()
        }
    }.onFailure {
        activity.emit("moduleImported", JSONObject().put("error", it.message ?: "文件夹读取失败").toString())
    }
}
