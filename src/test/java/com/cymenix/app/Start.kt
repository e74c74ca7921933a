/*
 * The start (README): MainActivity under Robolectric, which stands for the Android host here. It
 * plays the page's part and the system's: each stdin line is one of
 *   method {json}   sent through the activity's bridge.post as the page would
 *   pick PATH...    answers the open picker (files to open, a folder, or where to save)
 *   cancel          cancels the open picker or dialog
 *   confirm         presses the dialog's positive button
 *   open URI        hands the activity an intent, as a launcher shortcut does
 *   reload          loads the page again
 *   wait SECONDS    lets the app run
 * and it prints each reply and event sent to the page ("reply ID JSON", "event NAME JSON") and,
 * after '#', what the host sees: the startup panel, dialogs, the cache service.
 */
package com.cymenix.app

import android.app.Activity
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowWebView

fun main() {
    val result = JUnitCore.runClasses(Start::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class Start {
    @Test fun run() {
        val lines = LinkedBlockingQueue<String>()
        val end = "\u0000"
        thread(isDaemon = true) { System.`in`.bufferedReader().forEachLine(lines::put); lines.put(end) }
        val session = Session { println(it); System.out.flush() }
        while (true) {
            val line = lines.poll() ?: run { session.step(); null } ?: continue
            if (line == end) break
            session.line(line)
        }
        session.finish()
    }
}

/** The page's side of the WebView: what reaches the page is handed to the session. */
@Implements(WebView::class)
class PageShadow : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        page?.invoke(script)
    }

    /** The page has been drawn as soon as the main thread comes round. */
    @Implementation
    fun postVisualStateCallback(requestId: Long, callback: WebView.VisualStateCallback) {
        Handler(Looper.getMainLooper()).post { callback.onComplete(requestId) }
    }

    companion object { var page: ((String) -> Unit)? = null }
}

/**
 * The system's documents: a document id is an absolute path on this machine. Queries come here;
 * the streams of the documents handed out are registered with the content resolver.
 */
class FileDocuments : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val file = File(DocumentsContract.getDocumentId(uri))
        val files = if (uri.lastPathSegment == "children") file.listFiles().orEmpty().sorted() else listOf(file)
        return MatrixCursor(projection).apply {
            files.forEach { f ->
                addRow(projection!!.map {
                    when (it) {
                        Document.COLUMN_DOCUMENT_ID -> f.path
                        Document.COLUMN_DISPLAY_NAME -> f.name
                        Document.COLUMN_MIME_TYPE -> if (f.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream"
                        else -> null
                    }
                })
            }
        }
    }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object { const val AUTHORITY = "com.cymenix.start.files" }
}

class Session(private val say: (String) -> Unit) {
    init {
        // A new session is a new app process: a core left by an earlier one in this JVM is closed.
        CacheService.core?.close()
        CacheService.core = null
    }
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    private var nextId = 1
    private var panel = true
    private var dialog: android.app.AlertDialog? = null
    private var picker: Intent? = null
    private var service: ServiceController<CacheService>? = null

    init {
        Robolectric.setupContentProvider(FileDocuments::class.java, FileDocuments.AUTHORITY)
        PageShadow.page = ::page
        load()
    }

    /** The page loads, and its script reports that it is ready. */
    private fun load() {
        val web = activity.webView!!
        shadowOf(web).webViewClient.run { onPageStarted(web, web.url, null); onPageFinished(web, web.url) }
        watchPanel()
        line("page.ready {}")
    }

    private fun page(script: String) {
        Regex("""window\.bridgeReply\((\d+),(.*)\)""", RegexOption.DOT_MATCHES_ALL).matchEntire(script)?.let { say("reply ${it.groupValues[1]} ${it.groupValues[2]}") }
        Regex("""window\.bridgeEvent\("(.*?)",(.*)\)""", RegexOption.DOT_MATCHES_ALL).matchEntire(script)?.let { say("event ${it.groupValues[1]} ${it.groupValues[2]}") }
    }

    fun line(text: String) {
        val word = text.trim().substringBefore(' ')
        val rest = text.trim().substringAfter(' ', "").trim()
        when (word) {
            "" -> {}
            "pick" -> answer(rest.split(' ').filter { it.isNotEmpty() })
            "cancel" -> dialog?.cancel() ?: answer(emptyList())
            "confirm" -> if (until { dialog != null }) dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            "reload" -> load()
            "open" -> controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(rest)))
            "wait" -> { val stop = System.currentTimeMillis() + (rest.toDouble() * 1000).toLong(); while (System.currentTimeMillis() < stop) step() }
            else -> {
                val id = nextId++
                say("# sent $id $word")
                (shadowOf(activity.webView).getJavascriptInterface("bridge") as MainActivity.Bridge).post(word, rest, id)
            }
        }
        step()
    }

    /** Answers the open picker with the paths, or cancels it when there are none. */
    private fun answer(paths: List<String>) {
        val shadow = shadowOf(activity)
        if (!until { shadow.peekNextStartedActivityForResult() != null }) return say("# no picker is open")
        val request = shadow.nextStartedActivityForResult.intent
        val files = shadowOf(activity.contentResolver)
        fun document(uri: Uri, file: File) = uri.also {
            files.registerInputStreamSupplier(it) { file.inputStream() }
            files.registerOutputStreamSupplier(it) { file.outputStream() }
        }
        val uris = paths.map { File(it).absoluteFile }.map { file ->
            if (request.action != Intent.ACTION_OPEN_DOCUMENT_TREE) document(DocumentsContract.buildDocumentUri(FileDocuments.AUTHORITY, file.path), file)
            else DocumentsContract.buildTreeDocumentUri(FileDocuments.AUTHORITY, file.path).also { tree ->
                file.walk().maxDepth(2).filter { it.isFile }.forEach { document(DocumentsContract.buildDocumentUriUsingTree(tree, it.path), it) }
            }
        }
        val data = Intent().apply {
            data = uris.firstOrNull()
            if (uris.size > 1) clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        shadow.receiveResult(request, if (uris.isEmpty()) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
    }

    /** Steps until the condition holds, for up to ten seconds. */
    fun until(condition: () -> Boolean): Boolean {
        val stop = System.currentTimeMillis() + 10_000
        while (!condition()) if (System.currentTimeMillis() > stop) return false else step()
        return true
    }

    /** Lets background threads work, runs the main thread's due tasks, and watches the host. */
    fun step() {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        watchPanel()
        val picker = shadowOf(activity).peekNextStartedActivityForResult()?.intent
        if (picker !== this.picker) {
            this.picker = picker
            if (picker != null) say("# picker ${picker.action!!.substringAfterLast('.')} ${picker.getStringExtra(Intent.EXTRA_TITLE).orEmpty()}".trimEnd())
        }
        val latest = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
        if (latest != dialog) {
            dialog = latest
            if (latest != null) say("# dialog ${shadowOf(latest).title}: ${shadowOf(latest).items.joinToString()}")
        }
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedService?.let { intent ->
            if (service == null) say("# cache service started")
            service = (service ?: Robolectric.buildService(CacheService::class.java, intent).create()).startCommand(0, 1)
        }
        service?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let {
            it.destroy()
            service = null
            say("# cache service stopped")
        }
    }

    private fun watchPanel() {
        val shown = activity.startupPanel?.visibility == View.VISIBLE
        if (shown != panel) say(if (shown) "# startup panel shown" else "# startup panel hidden").also { panel = shown }
    }

    /** Settles, then closes the screen as the back button does, and lets the cache service end. */
    fun finish() {
        repeat(100) { step() }
        activity.finish()
        controller.pause().stop().destroy()
        while (service != null) step()
        say("# finished")
    }
}
