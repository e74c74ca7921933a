/*
 * Runs MainActivity under Robolectric through a Session, feeding it the same command lines the
 * start reads from stdin and checking what the session prints: replies, events, and host notes
 * after '#'. Every output line lands in the shared out list, and each wait removes the line it
 * matched, so a later wait with the same prefix sees only a newer line. Local MockWebServer
 * instances on free ports serve the media. The tests cover bridge calls, pickers, dialogs, the
 * cache service and native playback.
 */
package com.cymenix.app

import com.cymenix.tempDir
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Drives MainActivity through the start's session, as the start command does. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class AppTest {
    private val out = mutableListOf<String>()
    /**
     * Created on first use. Its constructor closes any core left in CacheService by an earlier
     * session and loads the page, which posts page.ready as request 1, so the replies in the tests
     * start at 2.
     */
    private val s by lazy { Session { out += it } }
    private val dir = tempDir()
    /**
     * Returns the path as a string, ready to pass to a pick line.
     */
    private fun file(name: String, text: String) = File(dir, name).apply { writeText(text) }.path

    /** Sends a line, then takes the first output line that starts with prefix and returns its rest. */
    private fun send(line: String, prefix: String): String { s.line(line); return next(prefix) }
    /**
     * Steps the session through until, for up to ten seconds, and fails with the whole out list if
     * no line with the prefix appears.
     */
    private fun next(prefix: String): String {
        var found: String? = null
        assertTrue("no $prefix in $out", s.until { found = out.firstOrNull { it.startsWith(prefix) }; found != null })
        out.remove(found)
        // For example, prefix "reply 4" on the line reply 4 {"ok":true,"data":5} leaves just the
        // JSON.
        return found!!.removePrefix(prefix).trim()
    }

    @Test fun startAnswersThePage() {
        next("# startup panel hidden")
        // The proxy's uiUrl is fetched over real HTTP from the test JVM, not through the WebView.
        assertTrue(URL(s.activity.core.proxy.uiUrl).readText().contains("core.js"))
        val info = JSONObject(send("app.info {}", "reply 2")).getJSONObject("data")
        assertEquals("android", info["platform"])
        assertEquals(35, info["androidSdk"])
        send("""settings.set {"key":"k","value":5}""", "reply 3")
        assertEquals("""{"ok":true,"data":5}""", send("""settings.get {"key":"k"}""", "reply 4"))
        // An unknown method still gets a reply, with ok false.
        assertTrue(send("nope {}", "reply 5").contains("\"ok\":false"))
        // An open line hands the activity an ACTION_VIEW intent, and the page learns of it through
        // a navigate event.
        assertEquals("""{"page":"downloads"}""", send("open cymenix://page/downloads", "event navigate"))
        // A new page load shows the panel until that page reports ready.
        send("reload", "# startup panel shown")
        next("# startup panel hidden")
    }

    @Test fun downloadGoesOnInTheCacheServiceAfterTheScreenCloses() {
        val server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                // Sends 400,000 bytes at 50,000 per 250 ms, so the body takes about two seconds
                // and is still downloading when the screen closes.
                override fun dispatch(request: RecordedRequest) = MockResponse().setBody(Buffer().write(ByteArray(400_000))).throttleBody(50_000, 250, TimeUnit.MILLISECONDS)
            }
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
        val main = "module.exports={resolveMedia:function(){return {url:'${server.url("/e.mp4")}'}}}"
        s.line("modules.installFiles " + JSONObject().put("manifest", """{"id":"dl","name":"dl","version":"1"}""").put("main", main))
        send("""downloads.add {"source":"dl","drama":{"id":"d"},"chapters":[{"id":"e"}]}""", "# cache service started")
        // finish steps about a hundred times, destroys the activity, then keeps stepping until the
        // service stops itself.
        s.finish()
        assertEquals(listOf("# cache service stopped", "# finished"), out.takeLast(2))
        assertEquals(null, CacheService.core)
        // A file of exactly 400,000 bytes shows the whole body was written after the activity was
        // gone.
        assertTrue(File(s.activity.filesDir, "downloads").walk().any { it.length() == 400_000L })
        server.shutdown()
    }

    @Test fun importsAndExportsModules() {
        for (id in listOf("m1", "m2")) {
            File(dir, "mods/$id").mkdirs()
            file("mods/$id/manifest.json", """{"id":"$id","name":"N$id","version":"1"}""")
            file("mods/$id/main.js", "function search(q){return []}")
        }
        // The tree answer registers every file down to depth two, which reaches
        // mods/m1/manifest.json.
        send("modules.importFolder {}", "# picker OPEN_DOCUMENT_TREE")
        // The dialog names the module folders it found, and confirm presses its positive button.
        assertEquals("选择要导入的视频源文件夹: m1, m2", send("pick $dir/mods", "# dialog"))
        assertEquals("""{"installed":2,"failed":[]}""", send("confirm", "event moduleImported"))
        send("""modules.export {"ids":["m1","m2"]}""", "# picker CREATE_DOCUMENT modules.zip")
        // For several ids the suggested name is modules.zip; for one it is the module's name plus
        // .zip, as Nm1.zip shows below.
        assertEquals("""{"ok":true}""", send("pick $dir/m.zip", "event moduleExported"))
        // A cancelled picker lets the next export open one.
        send("""modules.export {"ids":["m1"]}""", "# picker CREATE_DOCUMENT Nm1.zip")
        // With no dialog showing, cancel answers the picker with RESULT_CANCELED.
        assertEquals("""{"cancelled":true}""", send("cancel", "event moduleExported"))
        send("""modules.export {"ids":["m1"]}""", "# picker CREATE_DOCUMENT Nm1.zip")
        send("modules.importZips {}", "# picker OPEN_DOCUMENT")
        val a = file("a.txt", "x")
        // The earlier m.zip installs both modules. The text file is reported under its own name as
        // the id.
        assertEquals("""{"cancelled":false,"installed":2,"failed":[{"id":"a.txt","error":"没有有效模块或模块过多"}]}""", send("pick $dir/m.zip $a", "event moduleImported"))
        File(dir, "empty").mkdirs()
        send("modules.importFolder {}", "# picker OPEN_DOCUMENT_TREE")
        assertTrue(send("pick $dir/empty", "event moduleImported").contains("没有完整模块"))
    }

    @Test fun picksFiles() {
        val a = file("a.txt", "hello 你好")
        val b = file("b.txt", "second")
        send("file.pick {}", "# picker OPEN_DOCUMENT")
        val one = JSONObject(send("pick $a", "event filePicked"))
        assertEquals("a.txt|hello 你好|" + Base64.getEncoder().encodeToString("hello 你好".toByteArray()), "${one["name"]}|${one["text"]}|${one["base64"]}")
        send("file.pickPair {}", "# picker OPEN_DOCUMENT")
        val two = JSONObject(send("pick $a $b", "event filePicked")).getJSONArray("files")
        assertEquals("b.txt second", "${two.getJSONObject(1)["name"]} ${two.getJSONObject(1)["text"]}")
        val big = file("big.bin", "")
        // Sets the file to 8 MiB plus one byte, just over the limit, without writing data.
        RandomAccessFile(big, "rw").use { it.setLength(8L * 1024 * 1024 + 1) }
        send("file.pick {}", "# picker")
        assertEquals("文件超过 8MB", JSONObject(send("pick $big", "event filePicked"))["error"])
    }

    @Test fun savesBackupAndPoster() {
        send("""backup.save {"name":"b.json","text":"{\"a\":1}"}""", "# picker CREATE_DOCUMENT b.json")
        assertEquals("""{"ok":true}""", send("pick $dir/b.json", "event backupSaved"))
        assertEquals("""{"a":1}""", File(dir, "b.json").readText())
        // The eight-byte PNG signature followed by one extra byte.
        val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 7)
        val poster = """poster.save {"png":"${Base64.getEncoder().encodeToString(png)}","name":"a/b:c"}"""
        // The call replies true at once, and the picker is reported after it.
        assertEquals("""{"ok":true,"data":true}""", send(poster, "reply 3"))
        // The slash and the colon in "a/b:c" become underscores.
        next("# picker CREATE_DOCUMENT a_b_c.png")
        // A second save is refused while the first window is still open.
        assertTrue(send(poster, "reply 4").contains("已有图片保存窗口"))
        assertEquals("""{"ok":true}""", send("pick $dir/p.png", "event posterSaved"))
        assertArrayEquals(png, File(dir, "p.png").readBytes())
        // Bytes without the PNG signature are rejected.
        assertTrue(send("""poster.save {"png":"aGVsbG8gd29ybGQ="}""", "reply 5").contains("无效 PNG 图片"))
    }

    @Test fun playsNatively() {
        val pcm = 16000
        // A 44-byte WAV header for mono 16-bit audio at 8000 Hz, which is 16000 bytes a second, so
        // 16000 bytes of PCM make the duration of 1 expected below.
        val wav = ByteBuffer.allocate(44 + pcm).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + pcm)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(pcm).array()
        val server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(wav))
            }
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
        val web = shadowOf(s.activity.webView)
        send("""player.background {"color":"#112233"}""", "reply 2")
        // The #112233 color comes back with full alpha added.
        assertEquals(0xFF112233.toInt(), web.backgroundColor)
        send("""player.command {"action":"open","url":"${server.url("/a.wav")}","generation":7,"w":320,"h":180,"viewport":320}""", "reply 3")
        // While native playback is open, the WebView background is transparent.
        assertEquals(0, web.backgroundColor)
        // Waits for the player's event for generation 7 to report the one-second file as fully
        // buffered and playing.
        assertTrue(s.until { out.any { it.startsWith("event nativePlayback {\"generation\":7") && "\"duration\":1,\"buffered\":1,\"playing\":true" in it } })
        // The open call was request 3, so the loop's replies start at 4.
        var id = 4
        for (action in listOf("\"pause\"", "\"seek\",\"value\":0.5", "\"speed\",\"value\":1.5", "\"layout\",\"w\":100,\"h\":50,\"zoom\":2,\"clipW\":10,\"clipH\":10",
            "\"effects\",\"values\":{\"pictureContrast\":120,\"sharpen\":50,\"audioPreset\":\"bass\"}", "\"preview\",\"generation\":7,\"position\":0.5", "\"play\"", "\"close\"")) {
            val reply = send("""player.command {"action":$action}""", "reply ${id++}")
            assertTrue(reply, reply.startsWith("{\"ok\":true"))
        }
        // Closing the player brings back the color set before it opened.
        assertEquals(0xFF112233.toInt(), web.backgroundColor)
        assertTrue(send("""player.command {"action":"bogus"}""", "reply $id").contains("未知原生播放指令"))
        server.shutdown()
    }
}
