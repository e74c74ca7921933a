/*
 * Stand-in for com.dokar.quickjs.binding.FunctionBinding (see QuickJs.kt): a host function that a
 * script calls with its arguments.
 */
package com.dokar.quickjs.binding

fun interface FunctionBinding<R> {
    fun invoke(args: Array<Any?>): R
}
