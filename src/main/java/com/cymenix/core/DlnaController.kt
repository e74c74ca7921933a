package com.cymenix.core

import org.json.JSONArray
import org.json.JSONObject

class DlnaController(private val proxy: ProxyServer) : AutoCloseable {
    fun discover(): JSONArray = throw UnsupportedOperationException("not written yet")
    fun status(): JSONObject = throw UnsupportedOperationException("not written yet")
    fun command(p: JSONObject): Any = throw UnsupportedOperationException("not written yet")
    fun load(p: JSONObject): Any = throw UnsupportedOperationException("not written yet")
    override fun close() {}
}
