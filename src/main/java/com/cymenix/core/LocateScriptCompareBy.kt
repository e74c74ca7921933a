/*
 * Ranks files for script lookup: server.js directly inside a danmu_api folder comes first, then
 * any other server.* file, then everything else.
 */
package com.cymenix.core

import java.io.File

class LocateScriptCompareBy : Comparator<File> {
    override fun compare(
        a: File,
        b: File
    ): Int {
        val pa = if (a.parentFile.name == "danmu_api" && a.name == "server.js") 0
        else if (a.name.startsWith("server.")) 1
        else 2
        val pb = if (b.parentFile.name == "danmu_api" && b.name == "server.js") 0
        else if (b.name.startsWith("server.")) 1
        else 2
        return compareValues(pa, pb)
    }
}
