package com.cymenix.core

object VersionPolicy {
    fun compare(a: String, b: String): Int = throw UnsupportedOperationException("not written yet")
}
