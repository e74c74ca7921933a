package com.cymenix.app

import android.net.Uri
import android.view.View
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import com.cymenix.core.Core
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class MainActivity : ComponentActivity() {
    class SourceFolder(val id: String, val name: String, val manifest: Uri, val script: Uri)

    lateinit var core: Core
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    var pendingModuleZip: ByteArray? = null
    var pendingPoster: ByteArray? = null
    lateinit var moduleSavePicker: ActivityResultLauncher<String>
    lateinit var posterPicker: ActivityResultLauncher<String>
    var startupGeneration = 0
    var pageReady = false
    var startupPanel: View? = null
    var webView: WebView? = null

    fun emit(event: String, json: String): Unit = throw UnsupportedOperationException("not written yet")
    fun resolve(id: Int, json: String): Unit = throw UnsupportedOperationException("not written yet")
    fun ok(id: Int, value: Any?): Unit = throw UnsupportedOperationException("not written yet")
    fun startCacheServiceIfNeeded(): Unit = throw UnsupportedOperationException("not written yet")
    fun treeChildren(tree: Uri, parentId: String): List<Triple<String, String, String>> = throw UnsupportedOperationException("not written yet")
    fun moduleBytes(uri: Uri, limit: Int): ByteArray = throw UnsupportedOperationException("not written yet")
    fun queryName(uri: Uri): String = throw UnsupportedOperationException("not written yet")
}

internal suspend fun importSelectedModuleFolders(folders: List<MainActivity.SourceFolder>, checked: BooleanArray, activity: MainActivity): Unit =
    throw UnsupportedOperationException("not written yet")
