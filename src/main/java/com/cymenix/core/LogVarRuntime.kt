package com.cymenix.core

import org.json.JSONObject

class LogVarRuntime(private val store: Store, private val platform: String) : AutoCloseable {
    fun settings(): JSONObject = throw UnsupportedOperationException("not written yet")
    fun configure(p: JSONObject): JSONObject = throw UnsupportedOperationException("not written yet")
    fun search(p: JSONObject): Any = throw UnsupportedOperationException("not written yet")
    fun episodes(p: JSONObject): Any = throw UnsupportedOperationException("not written yet")
    fun match(p: JSONObject): Any = throw UnsupportedOperationException("not written yet")
    fun comments(p: JSONObject): Any = throw UnsupportedOperationException("not written yet")
    fun download(): JSONObject = throw UnsupportedOperationException("not written yet")
    fun ensureStarted(force: Boolean): JSONObject = throw UnsupportedOperationException("not written yet")
    fun status(): JSONObject = throw UnsupportedOperationException("not written yet")
    fun episodeStats(p: JSONObject): Any = throw UnsupportedOperationException("not written yet")
    fun stop(): Boolean = throw UnsupportedOperationException("not written yet")
    fun cancel(): Boolean = throw UnsupportedOperationException("not written yet")
    override fun close() {}
}
