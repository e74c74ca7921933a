package com.cymenix.core

import org.json.JSONObject

class HostApi(
    private val moduleId: String,
    private val manifest: JSONObject,
    private val store: Store,
    private val laterPage: Boolean,
    private val knownIds: Set<String>,
) {
    fun call(a: String, b: String): String = throw UnsupportedOperationException("not written yet")
}
