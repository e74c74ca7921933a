/*
 * Uses another comparator first and, when it ties, puts higher integer "quality" values first.
 */
package com.cymenix.core

import org.json.JSONObject

internal class QualityTieBreakComparator(private val base: Comparator<JSONObject>) : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject) = base.compare(a, b).takeIf { it != 0 } ?: compareValues(b.optInt("quality"), a.optInt("quality"))
}
