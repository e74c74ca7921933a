/*
 * One JSON-file store inside the data folder: settings, the viewing lists (history, favourites),
 * progress, search history, the home snapshot, the page layout, per-module state and dated
 * backups. Every read-modify-write runs under one lock, and a file is replaced through a temporary
 * copy, so a reader never sees half a file. Other components keep their own files here through
 * file, readText and writeText.
 */
package com.cymenix.core

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class Store(dataDir: File) {
    val dir: File = dataDir.absoluteFile.apply { mkdirs() }
    private val lock = Any()

    fun file(name: String): File = File(dir, name)

    fun readText(name: String): String? = synchronized(lock) { file(name).takeIf { it.isFile }?.readText() }

    fun writeText(name: String, text: String) = synchronized(lock) {
        val target = file(name)
        target.parentFile?.mkdirs()
        // A temporary name of its own, so two writers of one folder never move each other's copy,
        // and an atomic rename, so the file is never missing for a reader.
        val temporary = Files.createTempFile(target.parentFile.toPath(), target.name, ".tmp")
        temporary.toFile().writeText(text)
        Files.move(temporary, target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        Unit
    }

    /** An absent or unreadable file reads as an empty object. */
    fun obj(name: String): JSONObject = readText(name)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()

    fun saveObj(name: String, obj: JSONObject) = writeText(name, obj.toString())

    private fun array(name: String): JSONArray = readText(name)?.let { runCatching { JSONArray(it) }.getOrNull() } ?: JSONArray()

    private fun saveArray(name: String, array: JSONArray) = writeText(name, array.toString())

    fun settings(): JSONObject = obj(SETTINGS)

    /** A null value removes the key. */
    fun setSetting(key: String, value: Any?) = synchronized(lock) { saveObj(SETTINGS, settings().put(key, value)) }

    /** The items of a list file; a query keeps those with a text value that contains it, ignoring case. */
    fun list(file: String, query: String): JSONArray {
        val items = array(file)
        val q = query.trim()
        if (q.isEmpty()) return items
        return JSONArray(items.objects().filter { item -> item.keys().asSequence().any { (item.opt(it) as? String)?.contains(q, true) == true } })
    }

    /**
     * Replaces the item with the same key, keeping the old item's other fields, at the front or
     * in its place; a new item goes to the front or the end.
     */
    fun upsert(file: String, item: JSONObject, keyField: String, toFront: Boolean) = synchronized(lock) {
        val key = item.optString(keyField)
        val items = array(file).objects().toMutableList()
        val index = items.indexOfFirst { it.optString(keyField) == key }
        val merged = if (index >= 0) items.removeAt(index).also { old -> item.keys().forEach { old.put(it, item.opt(it)) } } else item
        when {
            toFront -> items.add(0, merged)
            index >= 0 -> items.add(index, merged)
            else -> items.add(merged)
        }
        saveArray(file, JSONArray(items))
    }

    fun clear(file: String) = saveArray(file, JSONArray())

    fun remove(file: String, ids: JSONArray, keyField: String) = synchronized(lock) {
        val drop = ids.strings().toSet()
        saveArray(file, JSONArray(array(file).objects().filter { it.optString(keyField) !in drop }))
    }

    /** The listed items come first in the given order, the others follow in their old order. */
    fun reorder(file: String, ids: JSONArray, keyField: String) = synchronized(lock) {
        val order = ids.strings().withIndex().associate { it.value to it.index }
        saveArray(file, JSONArray(array(file).objects().sortedBy { order[it.optString(keyField)] ?: Int.MAX_VALUE }))
    }

    fun contains(file: String, id: String, keyField: String): Boolean = array(file).objects().any { it.optString(keyField) == id }

    fun progressGet(key: String): Any? = obj(PROGRESS).opt(key)

    fun progressSet(key: String, value: JSONObject) = synchronized(lock) { saveObj(PROGRESS, obj(PROGRESS).put(key, value)) }

    fun progressAll(): JSONObject = obj(PROGRESS)

    /** Newest first, each query once. */
    fun searchHistory(): JSONArray = array(SEARCH)

    fun addSearchHistory(query: String) = synchronized(lock) {
        val q = query.trim()
        if (q.isNotEmpty()) saveArray(SEARCH, JSONArray(listOf(q) + searchHistory().strings().filter { it != q }))
    }

    fun removeSearchHistory(query: String) = synchronized(lock) { saveArray(SEARCH, JSONArray(searchHistory().strings().filter { it != query.trim() })) }

    fun clearSearchHistory() = saveArray(SEARCH, JSONArray())

    fun exportViewingData(): JSONObject = synchronized(lock) {
        JSONObject().put("version", 1).put("exportedAt", System.currentTimeMillis())
            .put("history", array(HISTORY)).put("favorites", array(FAVORITES))
            .put("progress", obj(PROGRESS)).put("searchHistory", searchHistory())
    }

    /**
     * replace puts the imported sections in place of the local ones. Otherwise the two are merged:
     * an item or progress entry of the same key is taken from the import unless the local one is
     * newer by updatedAt (or addedAt), and imported search queries follow the local ones.
     */
    fun importViewingData(text: String, replace: Boolean): JSONObject = synchronized(lock) {
        val data = runCatching { JSONObject(text.removePrefix("\uFEFF")) }.getOrNull()
        val history = data?.opt("history") as? JSONArray
        val favorites = data?.opt("favorites") as? JSONArray
        val progress = data?.opt("progress") as? JSONObject
        val search = data?.opt("searchHistory") as? JSONArray
        require(history != null || favorites != null || progress != null || search != null) { "观看数据格式无效" }
        fun mergeList(file: String, imported: JSONArray?) {
            val items = imported?.objects()?.filter { it.optString(DRAMA_ID).isNotEmpty() } ?: if (replace) emptyList() else return
            if (replace) return saveArray(file, JSONArray(items.distinctBy { it.optString(DRAMA_ID) }))
            val merged = LinkedHashMap<String, JSONObject>()
            array(file).objects().forEach { merged[it.optString(DRAMA_ID)] = it }
            items.forEach { item -> val key = item.optString(DRAMA_ID); if (!newer(merged[key], item)) merged[key] = item }
            saveArray(file, JSONArray(merged.values))
        }
        mergeList(HISTORY, history)
        mergeList(FAVORITES, favorites)
        val local = if (replace) JSONObject() else obj(PROGRESS)
        progress?.keys()?.forEach { key -> val item = progress.opt(key); if (!newer(local.optJSONObject(key), item as? JSONObject)) local.put(key, item) }
        if (replace || progress != null) saveObj(PROGRESS, local)
        val queries = search?.strings().orEmpty()
        if (replace || search != null) saveArray(SEARCH, JSONArray(((if (replace) emptyList() else searchHistory().strings()) + queries).filter { it.isNotBlank() }.distinct()))
        JSONObject().put("history", array(HISTORY).length()).put("favorites", array(FAVORITES).length())
            .put("progress", obj(PROGRESS).length()).put("searchHistory", searchHistory().length())
    }

    fun backupViewingData(): JSONObject = backup(VIEWING_BACKUPS, "viewing", exportViewingData())

    fun listViewingBackups(): JSONArray = backups(VIEWING_BACKUPS)

    /** The backup's text, ready for data.import. */
    fun readViewingBackup(name: String): String = backupFile(VIEWING_BACKUPS, name).readText()

    fun exportLayout(): JSONObject = obj(LAYOUT)

    fun importLayout(text: String): Boolean {
        val layout = runCatching { JSONObject(text.removePrefix("\uFEFF")) }.getOrNull() ?: throw IllegalArgumentException("布局数据格式无效")
        saveObj(LAYOUT, layout)
        return true
    }

    fun backupLayout(): JSONObject = backup(LAYOUT_BACKUPS, "layout", exportLayout())

    fun listLayoutBackups(): JSONArray = backups(LAYOUT_BACKUPS)

    /** Puts the named backup in place of the layout and returns it. */
    fun restoreLayout(name: String): JSONObject {
        val text = backupFile(LAYOUT_BACKUPS, name).readText()
        importLayout(text)
        return exportLayout()
    }

    /** The state a module saved under the key, or an empty string. */
    fun moduleStateGet(moduleId: String, key: String): String = obj("$MODULE_STATE/$moduleId.json").optString(key)

    fun moduleStateSet(moduleId: String, key: String, json: String) = synchronized(lock) {
        val name = "$MODULE_STATE/$moduleId.json"
        saveObj(name, obj(name).put(key, json))
    }

    /** Writes a dated copy, with a counter when a copy of the same second exists. */
    private fun backup(folder: String, prefix: String, data: JSONObject): JSONObject = synchronized(lock) {
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date())
        var name = "$prefix-$stamp.json"
        var n = 2
        while (file("$folder/$name").exists()) name = "$prefix-$stamp-${n++}.json"
        writeText("$folder/$name", data.toString(2))
        JSONObject().put("name", name).put("size", file("$folder/$name").length())
    }

    /** Newest first. */
    private fun backups(folder: String): JSONArray = JSONArray(
        (file(folder).listFiles { f -> f.isFile && f.name.endsWith(".json") } ?: emptyArray())
            .sortedWith(compareByDescending<File> { it.lastModified() }.thenByDescending { it.name })
            .map { JSONObject().put("name", it.name).put("size", it.length()).put("modifiedAt", it.lastModified()) }
    )

    /** A name that leaves the backup folder, or names no backup, is refused. */
    private fun backupFile(folder: String, name: String): File {
        val root = file(folder).canonicalFile
        val target = File(root, name).canonicalFile
        require(target.parentFile == root && target.isFile && target.name.endsWith(".json")) { "备份不存在" }
        return target
    }

    private fun newer(local: JSONObject?, imported: JSONObject?): Boolean {
        fun time(o: JSONObject?) = o?.optLong("updatedAt", o.optLong("addedAt")) ?: 0L
        return local != null && time(local) > time(imported)
    }

    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

    private fun JSONArray.strings(): List<String> = (0 until length()).mapNotNull { opt(it) as? String }

    private companion object {
        const val SETTINGS = "settings.json"
        const val HISTORY = "history.json"
        const val FAVORITES = "favorites.json"
        const val PROGRESS = "progress.json"
        const val SEARCH = "search-history.json"
        const val LAYOUT = "layout.json"
        const val MODULE_STATE = "module-state"
        const val VIEWING_BACKUPS = "backups/viewing"
        const val LAYOUT_BACKUPS = "backups/layout"
        const val DRAMA_ID = "dramaId"
    }
}
