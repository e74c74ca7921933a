/*
 * Orders candidates so that those whose name and quality both equal the preferred object's come
 * first. A null preference makes every pair equal.
 */
package com.cymenix.core

import org.json.JSONObject

internal class PreferredMatchComparator(private val preferred: JSONObject?) : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject) = compareValues(b.matches(), a.matches())
    private fun JSONObject.matches() = preferred != null && optString("name") == preferred.optString("name") && optString("quality") == preferred.optString("quality")
}
