/*
 * Orders files by their bare name, compared as case-sensitive strings.
 */
package com.cymenix.core

import java.io.File

internal class FileNameComparator : Comparator<File> {
    override fun compare(a: File, b: File) = compareValues(a.name, b.name)
}
