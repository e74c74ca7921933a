/*
 * Stand-in for the QuickJS engine binding (com.dokar.quickjs), which no registry here serves. It
 * holds only what QuickJsHost calls and hands the evaluation on to Rhino (org.mozilla:rhino): each
 * engine owns one Rhino scope, without Java access as QuickJS has none; a binding becomes a global
 * function of that scope, and a result is turned into the Kotlin type that the caller asks for.
 */
package com.dokar.quickjs

import com.dokar.quickjs.binding.FunctionBinding
import kotlinx.coroutines.CoroutineDispatcher
import org.mozilla.javascript.BaseFunction
import org.mozilla.javascript.Context
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined
import kotlin.reflect.KClass

class QuickJs private constructor(@Suppress("unused") private val dispatcher: CoroutineDispatcher) {
    private var closed = false
    private val scope: ScriptableObject = context { it.initSafeStandardObjects() }

    fun defineBinding(name: String, binding: FunctionBinding<*>) {
        check(!closed) { "QuickJs is closed" }
        val function = object : BaseFunction() {
            override fun call(cx: Context, scope: Scriptable, thisObj: Scriptable?, args: Array<Any?>): Any? =
                Context.javaToJS(binding.invoke(Array(args.size) { kotlinValue(args[it]) }), scope)
        }
        ScriptableObject.putProperty(scope, name, function)
    }

    @Suppress("RedundantSuspendModifier")
    suspend inline fun <reified T> evaluate(code: String): T = evaluate(code, T::class) as T

    fun evaluate(code: String, type: KClass<*>): Any? {
        check(!closed) { "QuickJs is closed" }
        val value = context { kotlinValue(it.evaluateString(scope, code, "main.js", 1, null)) }
        return when (type) {
            Int::class -> (value as Number).toInt()
            Long::class -> (value as Number).toLong()
            Double::class -> (value as Number).toDouble()
            String::class -> value as String
            else -> value
        }
    }

    fun close() {
        closed = true
    }

    private fun <R> context(block: (Context) -> R): R {
        val cx = Context.enter()
        try {
            cx.languageVersion = Context.VERSION_ES6
            return block(cx)
        } finally {
            Context.exit()
        }
    }

    private fun kotlinValue(value: Any?): Any? = when (value) {
        null, is Undefined -> null
        is CharSequence -> value.toString()
        is Number, is Boolean -> value
        is Scriptable -> Context.toString(value)
        else -> value
    }

    companion object {
        fun create(dispatcher: CoroutineDispatcher): QuickJs = QuickJs(dispatcher)
    }
}
