package com.cymenix.core

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class Store(dataDir: File) {
    val dir: File = dataDir
    fun file(name: String): File = throw UnsupportedOperationException("not written yet")
    fun readText(name: String): String? = throw UnsupportedOperationException("not written yet")
    fun writeText(name: String, text: String): Unit = throw UnsupportedOperationException("not written yet")
    fun obj(name: String): JSONObject = throw UnsupportedOperationException("not written yet")
    fun saveObj(name: String, obj: JSONObject): Unit = throw UnsupportedOperationException("not written yet")
    fun settings(): JSONObject = throw UnsupportedOperationException("not written yet")
    fun setSetting(key: String, value: Any?): Unit = throw UnsupportedOperationException("not written yet")
    fun list(file: String, query: String): JSONArray = throw UnsupportedOperationException("not written yet")
    fun upsert(file: String, item: JSONObject, keyField: String, toFront: Boolean): Unit = throw UnsupportedOperationException("not written yet")
    fun clear(file: String): Unit = throw UnsupportedOperationException("not written yet")
    fun remove(file: String, ids: JSONArray, keyField: String): Unit = throw UnsupportedOperationException("not written yet")
    fun reorder(file: String, ids: JSONArray, keyField: String): Unit = throw UnsupportedOperationException("not written yet")
    fun contains(file: String, id: String, keyField: String): Boolean = throw UnsupportedOperationException("not written yet")
    fun progressGet(key: String): Any? = throw UnsupportedOperationException("not written yet")
    fun progressSet(key: String, value: JSONObject): Unit = throw UnsupportedOperationException("not written yet")
    fun progressAll(): JSONObject = throw UnsupportedOperationException("not written yet")
    fun searchHistory(): JSONArray = throw UnsupportedOperationException("not written yet")
    fun addSearchHistory(query: String): Unit = throw UnsupportedOperationException("not written yet")
    fun removeSearchHistory(query: String): Unit = throw UnsupportedOperationException("not written yet")
    fun clearSearchHistory(): Unit = throw UnsupportedOperationException("not written yet")
    fun exportViewingData(): JSONObject = throw UnsupportedOperationException("not written yet")
    fun backupViewingData(): JSONObject = throw UnsupportedOperationException("not written yet")
    fun listViewingBackups(): JSONArray = throw UnsupportedOperationException("not written yet")
    fun readViewingBackup(name: String): JSONObject = throw UnsupportedOperationException("not written yet")
    fun importViewingData(text: String, replace: Boolean): Boolean = throw UnsupportedOperationException("not written yet")
    fun exportLayout(): JSONObject = throw UnsupportedOperationException("not written yet")
    fun importLayout(text: String): Boolean = throw UnsupportedOperationException("not written yet")
    fun backupLayout(): JSONObject = throw UnsupportedOperationException("not written yet")
    fun listLayoutBackups(): JSONArray = throw UnsupportedOperationException("not written yet")
    fun restoreLayout(name: String): JSONObject = throw UnsupportedOperationException("not written yet")
    fun moduleStateGet(moduleId: String, key: String): String = throw UnsupportedOperationException("not written yet")
    fun moduleStateSet(moduleId: String, key: String, json: String): Unit = throw UnsupportedOperationException("not written yet")
}
