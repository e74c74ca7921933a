/*
 * Helpers shared by the tests: a Core over a fresh data folder, calls through Core.dispatch, and a
 * TLS stand-in on 127.0.0.1:443 for the fixed https hosts of the code (the test hosts file points
 * them here, and the test JVM trusts the certificate in tls/test.p12).
 */
package com.cymenix

import com.cymenix.core.Core
import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject

fun tempDir(prefix: String = "cymenix"): File = Files.createTempDirectory(prefix).toFile().apply { deleteOnExit() }

fun newCore(dir: File = tempDir(), platform: String = "android") = Core(dir, platform)

/** The whole envelope of a dispatch call. */
fun Core.envelope(method: String, params: JSONObject = JSONObject()): JSONObject = JSONObject(dispatch(method, params.toString()))

/** The data of a call that must succeed. */
fun Core.call(method: String, params: JSONObject = JSONObject()): Any? {
    val reply = envelope(method, params)
    check(reply.optBoolean("ok")) { "$method failed: ${reply.optString("error")}" }
    return reply.opt("data")
}

/** The error text of a call that must fail. */
fun Core.failure(method: String, params: JSONObject = JSONObject()): String {
    val reply = envelope(method, params)
    check(!reply.optBoolean("ok")) { "$method did not fail: $reply" }
    return reply.optString("error")
}

fun json(vararg pairs: Pair<String, Any?>): JSONObject = JSONObject().apply { pairs.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }

/** A MockWebServer that answers https on port 443 of 127.0.0.1 with the test certificate. */
fun tlsServer(): MockWebServer {
    val keys = KeyStore.getInstance("PKCS12")
    TestSupportMarker::class.java.getResourceAsStream("/tls/test.p12")!!.use { keys.load(it, "changeit".toCharArray()) }
    val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "changeit".toCharArray()) }
    val context = SSLContext.getInstance("TLS").apply { init(factory.keyManagers, null, null) }
    return MockWebServer().apply {
        useHttps(context.socketFactory, false)
        start(java.net.InetAddress.getByName("127.0.0.1"), 443)
    }
}

private object TestSupportMarker
