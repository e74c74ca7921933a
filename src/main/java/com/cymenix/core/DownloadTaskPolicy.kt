/*
 * Only "deleted" tasks stop blocking duplicates and are not restored. "downloading" is restored as
 * "queued".
 */
package com.cymenix.core

object DownloadTaskPolicy {
    fun blocksDuplicate(status: String) = status != "deleted"
    fun restoreStatus(status: String) = when (status) {
        "deleted" -> null
        "downloading" -> "queued"
        else -> status
    }
}
