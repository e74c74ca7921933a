/*
 * The app's one screen: a WebView showing the page that the core's proxy serves from the assets,
 * with the native startup panel over it until the page reports ready. The page reaches the app
 * through the `bridge` JavaScript interface: core methods go to bridgePost off the UI thread, and
 * the methods named in handle are answered here with the system pickers and the native player.
 * Replies reach window.bridgeReply(id, reply) and events window.bridgeEvent(event, data).
 */
package com.cymenix.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import com.cymenix.core.Core
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The screen holds the process's single Core together with CacheService, and every picker follows
 * one pattern: any payload to be written is parked in a pending field before launch, and the
 * picker callback reads and clears that field before handing the work to background.
 */
class MainActivity : ComponentActivity() {
    /**
     * A candidate module folder in a picked tree, with the document URIs of its manifest and
     * script; lists of these reach importSelectedModuleFolders along with the ticked flags.
     */
    class SourceFolder(val id: String, val name: String, val manifest: Uri, val script: Uri)

    /**
     * Assigned at the start of onCreate, either to the core that CacheService still holds or to a
     * new one stored there.
     */
    lateinit var core: Core
    /**
     * Runs on the main dispatcher under a SupervisorJob, so one failed bridge call does not cancel
     * the others; onDestroy cancels the whole scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Each pending payload is cleared by its picker callback before any work starts, so a later
     * pick cannot write stale data.
     */
    var pendingModuleZip: ByteArray? = null
    var pendingPoster: ByteArray? = null
    private var pendingBackup: String? = null
    /** The page a launcher shortcut asked for, told to the page once it is ready. */
    private var pendingPage: String? = null
    /**
     * Counts page loads; page.ready passes the current count both as the visual state request id
     * and to StartupPanelCallback, which ties the callback to the load that reported ready.
     */
    var startupGeneration = 0
    /**
     * False from onPageStarted until page.ready; while it is false, onNewIntent only stores the
     * requested page.
     */
    var pageReady = false
    var startupPanel: View? = null
    var webView: WebView? = null
    private lateinit var playback: NativePlayback

    /**
     * Either a cancelled pick (null uri) or a missing payload is reported to the page as
     * moduleExported with cancelled true.
     */
    val moduleSavePicker = registerForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        val bytes = pendingModuleZip
        pendingModuleZip = null
        if (uri == null || bytes == null) emit("moduleExported", JSONObject().put("cancelled", true).toString())
        else background { saveModuleZip(this, uri, bytes) }
    }
    /**
     * A missing payload is passed on as an empty array, and the uri goes to savePoster unchanged,
     * even when it is null.
     */
    val posterPicker = registerForActivityResult(ActivityResultContracts.CreateDocument("image/png")) { uri ->
        val bytes = pendingPoster ?: ByteArray(0)
        pendingPoster = null
        background { savePoster(this, uri, bytes) }
    }
    private val backupPicker = registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        val text = pendingBackup.orEmpty()
        pendingBackup = null
        background { saveBackup(this, uri, text) }
    }
    private val filePicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) emit("filePicked", JSONObject().put("cancelled", true).toString())
        else background { readPickedFile(this, uri) }
    }
    /**
     * Receives the full list of chosen documents, which is empty when the user cancels.
     */
    private val pairPicker = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        background { pickPair(this, uris) }
    }
    private val zipPicker = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        background { importModuleZips(this, uris) }
    }
    private val folderPicker = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree ->
        if (tree == null) emit("moduleImported", JSONObject().put("cancelled", true).toString())
        else background { importModuleFolder(this, tree) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A core left running by the cache service after the last screen closed is taken back.
        core = CacheService.core ?: Core(filesDir, "android").also { CacheService.core = it }
        // Clearing the flag keeps a still running CacheService from closing the core that this
        // screen has just taken back.
        CacheService.closeWhenDone = false
        // A name with no matching file under the web assets yields null instead of an exception.
        core.proxy.uiReader = { name -> runCatching { assets.open("web/$name").use { it.readBytes() } }.getOrNull() }
        val frame = FrameLayout(this)
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.setBackgroundColor(getColor(R.color.bg))
        web.addJavascriptInterface(Bridge(), "bridge")
        web.webViewClient = object : WebViewClient() {
            // Every load, reloads included, bumps the generation, clears pageReady and brings the
            // startup panel back fully opaque, cancelling any fade still running.
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                startupGeneration++
                pageReady = false
                startupPanel?.run { animate().cancel(); alpha = 1f; visibility = View.VISIBLE }
            }
        }
        val panel = FrameLayout(this)
        panel.setBackgroundColor(getColor(R.color.bg))
        panel.addView(ImageView(this).apply { setImageResource(R.mipmap.ic_launcher) }, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        frame.addView(web, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // The panel is added after the WebView, so it is drawn over the page until it is hidden.
        frame.addView(panel, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        webView = web
        startupPanel = panel
        playback = NativePlayback(this, frame, web) { emit("nativePlayback", it.toString()) }
        setContentView(frame)
        // Read before the load starts, so the page named by a shortcut launch waits for
        // page.ready.
        pendingPage = pageOf(intent)
        web.loadUrl(core.proxy.uiUrl)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        pendingPage = pageOf(intent) ?: return
        if (pageReady) tellPage()
    }

    /** The launcher shortcuts open cymenix://page/downloads and cymenix://page/search. */
    private fun pageOf(intent: Intent?): String? =
        intent?.data?.takeIf { it.scheme == "cymenix" && it.host == "page" }?.lastPathSegment

    private fun tellPage() {
        val page = pendingPage ?: return
        // Cleared before emitting, so each requested page is sent exactly once.
        pendingPage = null
        emit("navigate", JSONObject().put("page", page).toString())
    }

    override fun onDestroy() {
        playback.close()
        scope.cancel()
        // On a configuration change isFinishing is false, so the core stays open in
        // CacheService.core for the recreated activity.
        if (isFinishing) {
            // A confirmed cache transfer or a download goes on in the cache service, which closes
            // the core when it ends.
            if (core.hasBackgroundWork()) {
                core.stopLanUi()
                // Set before the service starts, so the service's onDestroy closes the core once
                // the work ends.
                CacheService.closeWhenDone = true
                startCacheServiceIfNeeded()
            } else {
                core.stopLan()
                core.close()
                // Cleared so that the next onCreate builds a fresh Core.
                CacheService.core = null
            }
        }
        webView?.destroy()
        super.onDestroy()
    }

    /**
     * Methods of a JavaScript interface run on a WebView thread; post returns at once, and the
     * answer later reaches window.bridgeReply under the same id.
     */
    inner class Bridge {
        @JavascriptInterface
        fun post(method: String, params: String, id: Int) {
            scope.launch(Dispatchers.IO) {
                // Any exception from handle, including a params text that is not valid JSON, is
                // answered as {"ok":false,"error":...}.
                runCatching { handle(method, params, id) }
                    .onFailure { resolve(id, JSONObject().put("ok", false).put("error", it.message ?: "调用失败").toString()) }
            }
        }
    }

    /** Runs off the UI thread; the methods not named here are the core's. */
    private fun handle(method: String, params: String, id: Int) {
        // Blank params become an empty object. Any other text must parse as a JSON object.
        val p = params.takeIf { it.isNotBlank() }?.let(::JSONObject) ?: JSONObject()
        when (method) {
            "page.ready" -> runOnUiThread {
                pageReady = true
                // The request id is the generation that was current when the page reported ready.
                webView?.postVisualStateCallback(startupGeneration.toLong(), StartupPanelCallback(this, startupGeneration))
                ok(id, true)
                tellPage()
            }
            "file.pick" -> open(id) { filePicker.launch(arrayOf(p.optString("type", "*/*"))) }
            "file.pickPair" -> open(id) { pairPicker.launch(arrayOf(p.optString("type", "*/*"))) }
            "backup.save" -> {
                // Reading the text here means a missing text fails through post's error path
                // before any picker opens.
                val text = p.getString("text")
                open(id) { pendingBackup = text; backupPicker.launch(p.optString("name", "backup.json")) }
            }
            "poster.save" -> savePosterPng(this, p, id)
            "modules.export" -> { exportModules(this, p); ok(id, true) }
            "modules.importZips" -> open(id) { zipPicker.launch(arrayOf("application/zip", "application/octet-stream")) }
            "modules.importFolder" -> open(id) { folderPicker.launch(null) }
            "player.command" -> open(id) { playback.command(p) }
            "player.background" -> open(id) { playback.setOpaqueBackground(Color.parseColor(p.getString("color"))); true }
            else -> bridgePost(this, method, params, id)
        }
    }

    /** Runs a picker launch or a player command on the UI thread and answers the request with its value. */
    private fun open(id: Int, action: () -> Any?) = runOnUiThread {
        // Picker launches return Unit, which is answered as true; other results, such as a player
        // command's value, are sent back as data.
        runCatching { action() }
            .onSuccess { ok(id, if (it is Unit) true else it) }
            .onFailure { resolve(id, JSONObject().put("ok", false).put("error", it.message ?: "调用失败").toString()) }
    }

    private fun background(work: () -> Unit) {
        scope.launch(Dispatchers.IO) { work() }
    }

    /**
     * The json argument is spliced into the script as is, so it must be a complete JSON literal.
     */
    fun resolve(id: Int, json: String) = page("window.bridgeReply($id,$json)")

    /**
     * quote turns the event name into a quoted JavaScript string literal.
     */
    fun emit(event: String, json: String) = page("window.bridgeEvent(${JSONObject.quote(event)},$json)")

    /**
     * A null value is sent as an explicit JSON null, because putting a Kotlin null would drop the
     * data key altogether.
     */
    fun ok(id: Int, value: Any?) = resolve(id, JSONObject().put("ok", true).put("data", value ?: JSONObject.NULL).toString())

    /**
     * evaluateJavascript has to run on the UI thread, so calls made from IO threads are posted
     * there.
     */
    private fun page(script: String) = runOnUiThread { webView?.evaluateJavascript(script, null) }

    fun startCacheServiceIfNeeded() {
        if (core.hasBackgroundWork()) startForegroundService(Intent(this, CacheService::class.java))
    }

    /** The (document id, display name, MIME type) of each child of a document in a picked tree. */
    fun treeChildren(tree: Uri, parentId: String): List<Triple<String, String, String>> {
        val columns = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
        )
        // A query that returns no cursor yields an empty list.
        return contentResolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId), columns, null, null, null)?.use { c ->
            buildList { while (c.moveToNext()) add(Triple(c.getString(0), c.getString(1), c.getString(2))) }
        } ?: emptyList()
    }

    /** Reads a picked document whole, refusing one larger than limit bytes. */
    fun moduleBytes(uri: Uri, limit: Int): ByteArray = contentResolver.openInputStream(uri)?.use { input ->
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // The limit is checked before each write. With a limit of 10, 8 bytes already held and
            // 4 more read, 12 > 10 and the read fails.
            require(out.size() + read <= limit) { "文件过大" }
            out.write(buffer, 0, read)
        }
        out.toByteArray()
    } ?: error("无法读取文件")

    fun queryName(uri: Uri): String = runCatching {
        // A failed query, an empty cursor or a null name falls back to the text after the last
        // slash of the last path segment; for example, a segment of dir/a.zip gives a.zip. With no
        // segment at all, the name is "file".
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }
    }.getOrNull() ?: uri.lastPathSegment?.substringAfterLast('/') ?: "file"
}

/** The folder dialog's import: installs the ticked folders off the UI thread. */
internal suspend fun importSelectedModuleFolders(folders: List<MainActivity.SourceFolder>, checked: BooleanArray, activity: MainActivity) =
    withContext(Dispatchers.IO) { installChosenFolders(activity, folders, checked) }
