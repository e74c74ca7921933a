package com.cymenix.core

import java.io.File
import java.util.Comparator

import kotlin.io.invariantSeparatorsPath
import kotlin.io.relativeTo

class LocateScriptThenBy<T> (
    private val thisThenBy: Comparator<File>, private val dirInlined: File
) : Comparator<File> {
            override fun compare(
                a: File,
                b: File
            ): Int {
                val p = thisThenBy.compare(a, b)
                if (p != 0) return p
                val da = a.relativeTo(dirInlined).invariantSeparatorsPath
                    .count { it == '/' }
                val db = b.relativeTo(dirInlined).invariantSeparatorsPath
                    .count { it == '/' }
                return compareValues(da, db)
            }
        }
