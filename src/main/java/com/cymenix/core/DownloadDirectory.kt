/*
 * Checks a chosen download folder and moves finished downloads into place. validate resolves the
 * canonical path, requires an existing directory and proves it is writable by creating and
 * deleting a temp file, which throws on failure. publish tries an atomic move first and otherwise
 * falls back to copying.
 */
package com.cymenix.core

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

object DownloadDirectory {
    fun validate(selected: File): File {
        val canonical = selected.canonicalFile
        require(canonical.isDirectory) { "请选择存在的文件夹" }
        Files.delete(
            Files.createTempFile(canonical.toPath(), ".youmu-write-", ".tmp")
        )
        return canonical
    }

    fun publish(source: File, target: File) {
        // The target must not already exist, for either the move or the fallback.
        require(!target.exists()) { "下载目标已存在" }
        try {
            Files.move(
                source.toPath(),
                target.toPath(),
                StandardCopyOption.ATOMIC_MOVE
            )
            return
        } catch (_: IOException) {
            // 原子移动失败时，改为同目录复制后重命名。
        }
        // The staging directory is created beside the target so the final move stays inside one
        // parent directory. finally removes the stage if the move did not consume it. The source
        // is left in place on this path.
        val stage = Files.createTempDirectory(
            target.parentFile!!.toPath(),
            ".youmu-receive-"
        ).toFile()
        try {
            // Only plain files are copied. Any subdirectory throws.
            checkNotNull(source.listFiles()) { "无法读取接收文件" }.forEach { file ->
                require(file.isFile) { "无效接收文件" }
                Files.copy(file.toPath(), File(stage, file.name).toPath())
            }
            Files.move(stage.toPath(), target.toPath())
        } finally {
            stage.deleteRecursively()
        }
    }
}
