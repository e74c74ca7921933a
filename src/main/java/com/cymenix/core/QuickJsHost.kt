/*
 * Runs one exported function of a JavaScript module inside a short-lived QuickJS engine and
 * returns its result as JSON text. `call` creates an engine on the dispatcher of its blocking
 * coroutine and exposes host calls to scripts through a `__native` binding. It then evaluates the
 * shim with `__sourceId` set, and wraps the module CommonJS-style to capture its exports. Saved
 * state is restored before the call, and fresh state is passed to `save` afterward. The engine is
 * closed on every path.
 */
package com.cymenix.core

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.FunctionBinding
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

object QuickJsHost {
    /**
     * Probes the engine by evaluating `1+2`; any exception, including a failed engine creation,
     * yields false.
     */
    @OptIn(ExperimentalStdlibApi::class)
    fun available(): Boolean = runCatching {
        runBlocking {
            val dispatcher = coroutineContext[CoroutineDispatcher]
                ?: throw UnsupportedOperationException("The current coroutine context does not have a coroutine context. Please pass your dispatcher explicitly using another function.")
            val engine = QuickJs.create(dispatcher)
            try {
                engine.evaluate<Int>("1+2")
            } finally {
                engine.close()
            }
        } == 3
    }.getOrDefault(false)

    @OptIn(ExperimentalStdlibApi::class)
    fun call(
        host: HostApi,
        source: String,
        shim: String,
        raw: String,
        fn: String,
        args: JSONArray,
        saved: String?,
        save: ((String) -> Unit)?
    ): String = runBlocking {
        val dispatcher = coroutineContext[CoroutineDispatcher]
            ?: throw UnsupportedOperationException("The current coroutine context does not have a coroutine context. Please pass your dispatcher explicitly using another function.")
        val engine = QuickJs.create(dispatcher)
        try {
            // Gives scripts a host entry point whose first two arguments are the method and
            // request; each missing argument becomes an empty string.
            engine.defineBinding("__native", FunctionBinding { values ->
                val method = values.getOrNull(0)?.toString().orEmpty()
                val req = values.getOrNull(1)?.toString()
                host.call(method, req.orEmpty())
            })
            // Quoting turns the id into a valid JS string literal, and the shim runs first so its
            // globals exist before the module loads.
            engine.evaluate<Any?>("var __sourceId=" + JSONObject.quote(source) + ";\n" + shim)
            // Returns `module.exports` rather than `exports`, so a module that reassigns
            // `module.exports` is still captured.
            engine.evaluate<Any?>(
                "var __exports=(function(){var module={exports:{}};var exports=module.exports;\n" +
                    raw + "\n;return module.exports;})();"
            )
            // A failing restore is ignored, so bad saved state never blocks the call.
            if (!saved.isNullOrBlank()) {
                runCatching {
                    engine.evaluate<Any?>(
                        "if(typeof __exports.restoreCatalogState==='function')" +
                            "__exports.restoreCatalogState(JSON.parse(" + JSONObject.quote(saved) + "));"
                    )
                }
            }
            // The args JSON array doubles as the `apply` argument list, e.g. `["a",2]` calls
            // `f("a",2)`. Errors come back inside the envelope so the `loginRequired` flag
            // survives.
            val json = engine.evaluate<String>(
                "(function(){try{var f=__exports[" + JSONObject.quote(fn) + "];" +
                    "if(typeof f!=='function')throw new Error('模块未导出指定接口');" +
                    "var r=f.apply(__exports," + args.toString() + ");" +
                    "if(r&&typeof r.then==='function')throw new Error('此 API-1 适配暂不支持异步导出');" +
                    "return JSON.stringify({ok:true,value:r===undefined?null:r});}" +
                    "catch(e){return JSON.stringify({ok:false,error:String(e&&e.message||e),loginRequired:!!(e&&e.loginRequired)});}})()"
            )
            val out = JSONObject(json)
            if (!out.optBoolean("ok")) {
                val message = out.optString("error", "QuickJS 执行失败")
                // A login failure gets its own exception type; any other failure surfaces through
                // `error` as an IllegalStateException.
                if (out.optBoolean("loginRequired")) throw ModuleLoginRequired(message)
                error(message)
            }
            if (save != null) {
                // Failures while reading or saving state are swallowed after a successful call.
                runCatching {
                    val state = engine.evaluate<String>(
                        "JSON.stringify(typeof __exports.catalogState==='function'?__exports.catalogState():null)"
                    )
                    // State above 2 MiB is not persisted
                    if (state.length <= 2_097_152) {
                        save(state)
                    }
                }
            }
            val value = out.opt("value")
            // Re-serializes the value as JSON text: the string abc becomes `"abc"`, null becomes
            // `null`, and numbers, objects and arrays use `toString`.
            when (value) {
                is String -> JSONObject.quote(value)
                null, JSONObject.NULL -> "null"
                else -> value.toString()
            }
        } finally {
            engine.close()
        }
    }
}
