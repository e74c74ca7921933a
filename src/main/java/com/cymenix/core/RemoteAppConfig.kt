package com.cymenix.core

import org.json.JSONObject

class RemoteAppConfig(private val store: Store, private val platform: String) {
    fun check(): JSONObject = throw UnsupportedOperationException("not written yet")
}
