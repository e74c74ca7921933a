/*
 * Runs one exported function of an installed script module and returns its result as a JSON
 * string, choosing an engine from the module manifest. The "hghubx-v1" dialect and the "quickjs"
 * runtime go straight to QuickJsHost. Anything else runs in a sandboxed Rhino context, which falls
 * back to QuickJsHost only when the module cannot be compiled. Every engine reaches the host
 * through the same HostApi instance, and modules that declare "catalogState" get their catalog
 * state loaded before the call and saved after it. callResult parses the returned string back into
 * JSON values.
 */
package com.cymenix.core

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.mozilla.javascript.BaseFunction
import org.mozilla.javascript.ClassShutter
import org.mozilla.javascript.Context
import org.mozilla.javascript.EcmaError
import org.mozilla.javascript.EvaluatorException
import org.mozilla.javascript.JavaScriptException
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined

class ModuleRuntime(private val store: Store, private val modules: ModuleStore) {
    fun has(id: String) = modules.manifest(id) != null
    /**
     * Loaded once, on first use by a "hghubx-v1" module; the `!!` throws if the resource is absent
     * from the classpath.
     */
    private val hgShim: String by lazy { javaClass.getResourceAsStream("/cymenix/hg_host.js")!!.readBytes().toString(Charsets.UTF_8) }
    private val shim: String by lazy { javaClass.getResourceAsStream("/cymenix/host_shim.js")!!.readBytes().toString(Charsets.UTF_8) }

    fun call(moduleId: String, fn: String, args: JSONArray, knownIds: Set<String> = emptySet()): String {
        require(modules.isEnabled(moduleId)) { "模块未安装或已停用: $moduleId" }
        val files = modules.readModule(moduleId) ?: throw IllegalArgumentException("模块未安装或缺少规则: $moduleId")
        val manifest = files.manifest
        val script = files.script
        val catalogKey = files.catalogKey
        // The fourth flag is true only for catalogPage with a first argument above 1: args [3]
        // gives true, while [] falls back to optInt's default of 1 and gives false.
        val api = HostApi(moduleId, manifest, store, fn == "catalogPage" && args.optInt(0, 1) > 1, knownIds)
        // The manifest's hgManifest object is injected as the global __hgConfig ahead of both
        // shims, and module.exports is passed through __hgAdapt; this path never passes catalog
        // state.
        if (manifest.optString("dialect") == "hghubx-v1") return QuickJsHost.call(api, moduleId, "var __hgConfig=${manifest.getJSONObject("hgManifest")};\n$shim\n$hgShim", "$script\n;module.exports=__hgAdapt(module.exports);", fn, args, null, null)
        if (manifest.optString("runtime", "js") == "quickjs") {
            // Catalog state is only read and written for categories and catalogPage, and only when
            // the manifest's capabilities array contains "catalogState".
            val caps = manifest.optJSONArray("capabilities") ?: JSONArray(); val catalog = fn in listOf("categories", "catalogPage") && (0 until caps.length()).any { caps.optString(it) == "catalogState" }
            return QuickJsHost.call(
                api,
                moduleId,
                shim,
                script,
                fn,
                args,
                if (catalog) store.moduleStateGet(moduleId, catalogKey) else null,
                if (catalog) { { json: String -> store.moduleStateSet(moduleId, catalogKey, json) } } else null,
            )
        }
        // Every path after enter, including early returns and throws, reaches Context.exit in the
        // finally block, so the thread's context is always released.
        val ctx = Context.enter()
        try {
            ctx.languageVersion = Context.VERSION_ES6
            // -1 selects Rhino's interpreter instead of generating classes.
            ctx.optimizationLevel = -1
            val scope = ctx.initSafeStandardObjects()
            // Sandbox: forbid Java class access from script.
            ctx.setClassShutter(ClassShutter { false })
            // Inject a single native entry backed by HostApi.
            val nativeFn = object : BaseFunction() {
                override fun call(cx: Context, s: Scriptable, thisObj: Scriptable, a: Array<Any?>): Any? {
                    // Script arguments arrive untyped, so the URL and options are each turned into
                    // strings with Context.toString before they reach HostApi.
                    val url = Context.toString(a.getOrNull(0)); val options = Context.toString(a.getOrNull(1))
                    return api.call(url, options)
                }
            }
            nativeFn.parentScope = scope
            nativeFn.prototype = ScriptableObject.getFunctionPrototype(scope)
            scope.put("__native", scope, nativeFn)
            scope.put("__sourceId", scope, moduleId)
            // The shim runs before the module so that the globals it builds on __native and
            // __sourceId exist when the script loads.
            ctx.evaluateString(scope, shim, "host_shim.js", 1, null)

            // Try as-is, then with the JsCompat transform, then fall back to QuickJS when available.
            val wrapped = "(function(){var module={exports:{}};var exports=module.exports;\n$script\n;return module.exports;})()"
            // First the raw script is compiled, then the JsCompat-transformed script; if both
            // fail, QuickJS runs the untransformed script, and if QuickJS is unavailable the
            // second compile error is rethrown.
            val compiled = try {
                ctx.compileString(wrapped, "main.js", 1, null)
            } catch (e: EvaluatorException) {
                try {
                    ctx.compileString("(function(){var module={exports:{}};var exports=module.exports;\n${JsCompat.transform(script)}\n;return module.exports;})()", "main.js", 1, null)
                } catch (e: EvaluatorException) {
                    if (QuickJsHost.available()) {
                        val caps = manifest.optJSONArray("capabilities") ?: JSONArray()
                        val catalog = fn in listOf("categories", "catalogPage") && (0 until caps.length()).any { caps.optString(it) == "catalogState" }
                        return QuickJsHost.call(
                            api,
                            moduleId,
                            shim,
                            script,
                            fn,
                            args,
                            if (catalog) store.moduleStateGet(moduleId, catalogKey) else null,
                            if (catalog) { { json: String -> store.moduleStateSet(moduleId, catalogKey, json) } } else null,
                        )
                    }
                    throw e
                }
            }
            // Each call builds a new scope and runs the module body again, so module globals never
            // carry over between calls except through the saved catalog state.
            val exportsObj = compiled.exec(ctx, scope)
            scope.put("__exports", scope, exportsObj)

            val argsJson = args.toString()
            // Invoke the exported function and serialize its result as JSON.
            val invoke = "JSON.stringify((function(){var f=__exports[${JSONObject.quote(fn)}];if(typeof f!=='function')throw new Error('模块未导出 ${fn.replace("'", "")}');return f.apply(__exports,$argsJson);})())"
            // Saved state is restored before the call and read back after it; failures in either
            // step are swallowed by runCatching, while errors from the call itself still
            // propagate. State is stored only up to 2 * 1024 * 1024 = 2,097,152 characters.
            val caps = manifest.optJSONArray("capabilities") ?: JSONArray(); val catalog = fn in listOf("categories", "catalogPage") && (0 until caps.length()).any { caps.optString(it) == "catalogState" }; if (catalog) { val saved = store.moduleStateGet(moduleId, catalogKey); if (saved.isNotBlank()) runCatching { ctx.evaluateString(scope, "if(typeof __exports.restoreCatalogState==='function')__exports.restoreCatalogState(JSON.parse(${JSONObject.quote(saved)}));", "catalog-restore", 1, null) } }; val result = ctx.evaluateString(scope, invoke, "invoke", 1, null); if (catalog) { runCatching { val state = ctx.evaluateString(scope, "typeof __exports.catalogState==='function'?JSON.stringify(__exports.catalogState()):null", "catalog-state", 1, null); if (state != null && state !is Undefined) { val serialized = Context.toString(state); if (serialized.length <= 2 * 1024 * 1024) store.moduleStateSet(moduleId, catalogKey, serialized) } } }
            // JSON.stringify yields undefined for an undefined result, which is reported here as
            // "null".
            return if (result == null || result is Undefined) "null" else Context.toString(result)
        } catch (e: JavaScriptException) {
            val v = e.value
            if (v is Scriptable) {
                val message = ScriptableObject.getProperty(v, "message")
                val login = ScriptableObject.getProperty(v, "loginRequired")
                // A thrown object without a message property falls back to the exception's own
                // message.
                val text = if (message == null || message is Undefined || message === Scriptable.NOT_FOUND) e.message ?: "模块执行出错" else Context.toString(message)
                // A thrown object whose loginRequired is boolean true becomes ModuleLoginRequired
                // instead of a generic RuntimeException.
                if (login == true || login == java.lang.Boolean.TRUE) throw ModuleLoginRequired(text)
                throw RuntimeException(text)
            }
            // Non-object throws, such as a thrown string, are reported by their string form.
            throw RuntimeException(v?.toString() ?: "模块执行出错")
        } catch (e: EcmaError) {
            throw RuntimeException(e.errorMessage ?: "模块脚本错误")
        } finally {
            Context.exit()
        }
    }

    // Parses the call result as JSONObject, JSONArray or a JSON primitive.
    fun callResult(moduleId: String, fn: String, args: JSONArray, knownIds: Set<String> = emptySet()): Any? {
        val s = call(moduleId, fn, args, knownIds)
        // Both "null" and an empty result map to Kotlin null.
        if (s == "null" || s.isBlank()) return null
        // The first non-blank character picks the parser; anything that is neither an object nor
        // an array, such as a number, quoted string or boolean, goes through JSONTokener.
        return when {
            s.trimStart().startsWith("{") -> JSONObject(s)
            s.trimStart().startsWith("[") -> JSONArray(s)
            else -> JSONTokener(s).nextValue()
        }
    }
}
