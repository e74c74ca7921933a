/*
 * Breaks ties left by the first comparator using depth below root, so shallower files sort first.
 */
package com.cymenix.core

import java.io.File

class LocateScriptThenBy(
    private val first: Comparator<File>, private val root: File
) : Comparator<File> {
    override fun compare(
        a: File,
        b: File
    ): Int {
        val p = first.compare(a, b)
        if (p != 0) return p
        // Counts separators in the relative path: server.js gives 0, while lib/server.js gives 1.
        val da = a.relativeTo(root).invariantSeparatorsPath
            .count { it == '/' }
        val db = b.relativeTo(root).invariantSeparatorsPath
            .count { it == '/' }
        return compareValues(da, db)
    }
}
