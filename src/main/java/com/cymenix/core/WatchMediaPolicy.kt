/*
 * Accepts a media URL only when it is http to the given peer with an explicit port, no extras, and
 * path /c/<uuid>/<uuid>.mp4 or .m3u8; any parse exception yields false.
 */
package com.cymenix.core

import java.net.URI

/** Validates Watch media URLs served over http by the given peer, allowing either HLS or direct MP4 playback. */
object WatchMediaPolicy {
    private val uuid = Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")
    fun valid(url: String, id: String, origin: String, peer: String?): Boolean = runCatching {
        // A path like /c/a/b.mp4 splits into "", "c", "a", "b.mp4", hence the size of four below.
        val u = URI(url); val p = u.rawPath.split('/')
        // An omitted port reads as -1 and fails the range check; id and origin are checked only
        // for lowercase UUID form.
        uuid.matches(id) && uuid.matches(origin) && u.scheme == "http" && u.host == peer && peer != null &&
            u.port in 1..65535 && u.userInfo == null && u.rawQuery == null && u.rawFragment == null && p.size == 4 && p[1] == "c" &&
            uuid.matches(p[2]) && p[3].substringAfterLast('.', "") in listOf("mp4", "m3u8") && uuid.matches(p[3].substringBefore('.'))
    }.getOrDefault(false)
}
