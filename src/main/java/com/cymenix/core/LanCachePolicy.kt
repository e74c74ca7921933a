package com.cymenix.core

import java.io.File

object LanCachePolicy {
    val coverName = Regex("cover\\.(jpg|png|webp|gif)")
    fun allowed(name: String): Boolean = throw UnsupportedOperationException("not written yet")
    fun imageExt(bytes: ByteArray): String? = throw UnsupportedOperationException("not written yet")
    fun validate(type: String, dir: File, local: Boolean = false): Long = throw UnsupportedOperationException("not written yet")
}
