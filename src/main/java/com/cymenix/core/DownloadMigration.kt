/*
 * Copies cache files into a staging directory and verifies each copy. files must run first: it
 * requires a directory that is not a link, holding at least one file, where every entry is a
 * regular file and not a link, and it returns them sorted by name. copy streams each file through
 * a 1 MiB buffer, reports bytes as it goes, syncs the output, checks sizes and compares SHA-256
 * digests. It calls control.checkpoint before each file, before each read and once at the end.
 */
package com.cymenix.core

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.security.MessageDigest

object DownloadMigration {
    fun files(dir: File): List<File> {
        require(Files.isDirectory(dir.toPath(), LinkOption.NOFOLLOW_LINKS)) { "原缓存目录不存在或为链接：$dir" }
        val files = checkNotNull(dir.listFiles()) { "无法读取原目录：$dir" }.sortedWith(FileNameComparator())
        require(files.isNotEmpty() && files.all { Files.isRegularFile(it.toPath(), LinkOption.NOFOLLOW_LINKS) }) { "缓存包含非普通文件，已停止迁移" }
        return files
    }

    fun copy(
        files: List<File>,
        stage: File,
        control: MigrationControl,
        onBytes: (Long) -> Unit
    ) {
        val buffer = ByteArray(1024 * 1024)
        files.forEach { source ->
            control.checkpoint()
            // The expected length is taken before copying, so a source that grows or shrinks
            // during the copy fails the size check.
            val expected = source.length()
            val target = File(stage, source.name)
            // This hashes the bytes exactly as they were read from the source and written to the
            // target.
            val copied = MessageDigest.getInstance("SHA-256")
            var size = 0L
            source.inputStream().use { input ->
                target.outputStream().use { output ->
                    while (true) {
                        control.checkpoint()
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        copied.update(buffer, 0, read)
                        size += read
                        // onBytes receives each read count. It may already have been called for
                        // bytes of a file that later fails a check.
                        onBytes(read.toLong())
                    }
                    // Flushes the written bytes to storage before the target is read back for
                    // verification.
                    output.fd.sync()
                }
            }
            require(size == expected && source.length() == expected && target.length() == expected) {
                "复制期间文件大小发生变化：${source.name}"
            }
            // This digest covers the re-read target. A match shows the stored file equals what was
            // read from the source.
            val stored = MessageDigest.getInstance("SHA-256")
            target.inputStream().use { input ->
                while (true) {
                    control.checkpoint()
                    val read = input.read(buffer)
                    if (read < 0) break
                    stored.update(buffer, 0, read)
                }
            }
            require(copied.digest().contentEquals(stored.digest())) { "文件校验失败：${source.name}" }
        }
        control.checkpoint()
    }
}
