/*
 * Stores team archives under names made from the lowercase hex SHA-256 of their bytes, and limits
 * every copy and digest to byteLimit. An upload first goes through stage, which writes the stream
 * to a temp file in the staging directory, inspects it and records its digest in a Pending. save
 * then checks the digest again, copies the file into a temp directory inside the target directory
 * and moves it atomically to "<digest>.bmteam". list, read and export check digest and integrity
 * again before they return data. One companion lock, shared by every instance, serializes save,
 * list, read and export, while stage and discard run outside it.
 */
package cc.soldera.scorekeeper

import cc.soldera.core.AppleTeamArchive
import cc.soldera.core.AppleTeamArchiveIntegrity
import cc.soldera.core.AppleTeamArchiveIntegrityResult
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlin.io.deleteRecursively
import kotlin.text.Regex

class TeamArchiveStore(
    private val directory: File,
    private val stagingDirectory: File,
    private val beforePublish: () -> Unit = {},
    private val byteLimit: Long = 100_000_000L
) {
    companion object {
        /**
         * It lives in the companion object, so stores that use different directories still wait on
         * the same lock.
         */
        private val lock = Any()
        /**
         * Exactly 64 lowercase hex characters, the length of a hex SHA-256, so an id can never
         * hold a path separator or "..".
         */
        private val idPattern = Regex("[a-f0-9]{64}")
    }

    data class Item(val id: String, val summary: AppleTeamArchiveIntegrityResult)
    data class Listing(val items: List<Item>, val unreadableCount: Int)
    data class Pending(internal val file: File, val digest: String, val summary: AppleTeamArchiveIntegrityResult)
    data class Saved(val item: Item, val alreadyPresent: Boolean)

    fun stage(input: InputStream, checkCanceled: () -> Unit = {}): Pending {
        ensureDirectory(stagingDirectory)
        // createTempFile gives a unique name, so concurrent stages never write to the same file.
        val file = File.createTempFile("archive-", ".pending", stagingDirectory)
        try {
            file.outputStream().use {
                copyBounded(input, it, checkCanceled)
                // Syncing before the inspection and the digest makes both read bytes that are on
                // disk.
                it.fd.sync()
            }
            checkCanceled()
            val result = file.inputStream().use(AppleTeamArchiveIntegrity::inspect)
            return Pending(file, digest(file), result)
        } catch (throwable: Throwable) {
            file.delete()
            throw throwable
        }
    }

    fun discard(pending: Pending) {
        // Comparing canonical paths refuses any file not directly inside the staging directory.
        require(pending.file.canonicalFile.parentFile == stagingDirectory.canonicalFile)
        pending.file.delete()
    }

    fun save(pending: Pending): Saved = synchronized(lock) {
        ensureDirectory(directory)
        require(pending.file.canonicalFile.parentFile == stagingDirectory.canonicalFile) { "档案暂存位置无效" }
        // The digest is recomputed so that bytes changed after stage are refused rather than
        // stored under a wrong name.
        require(digest(pending.file) == pending.digest) { "暂存档案已改变，请重新选择" }
        val result = pending.file.inputStream().use(AppleTeamArchiveIntegrity::inspect)
        val target = storagePath(pending.digest)
        // An equal digest means equal content, so an existing archive is only verified and
        // reported as already present.
        if (target.exists()) {
            verify(storedFile(target), pending.digest)
            return@synchronized Saved(Item(pending.digest, result), alreadyPresent = true)
        }
        // The temp directory sits inside the target directory, so ATOMIC_MOVE stays on one file
        // system.
        val temporary = Files.createTempDirectory(directory.toPath(), "archive-").toFile()
        var published = false
        try {
            val stored = File(temporary, "original.bmteam")
            pending.file.inputStream().use { input ->
                stored.outputStream().use {
                    copyBounded(input, it)
                    it.fd.sync()
                }
            }
            verify(stored, pending.digest)
            beforePublish()
            try {
                // The lock covers only this process, so the target is checked again right before
                // the move.
                if (target.exists()) throw FileAlreadyExistsException(target.path)
                Files.move(
                    temporary.toPath(),
                    target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE
                )
            } catch (exception: Exception) {
                // A move that failed because the target now exists is reported as
                // FileAlreadyExistsException, with the original error as cause.
                if (target.exists()) throw FileAlreadyExistsException(target.path).also { it.initCause(exception) }
                throw exception
            }
            published = true
            verify(storedFile(target), pending.digest)
            Saved(Item(pending.digest, result), alreadyPresent = false)
        } catch (throwable: Throwable) {
            // A published archive that fails verification is removed again
            if (published) target.deleteRecursively()
            throw throwable
        } finally {
            // After a successful move the temp path no longer exists, so this cleanup only acts on
            // failure.
            temporary.deleteRecursively()
        }
    }

    fun list(): Listing = synchronized(lock) {
        ensureDirectory(directory)
        val archives = mutableListOf<Item>()
        var unreadable = 0
        // listFiles returns null when the directory cannot be read, which becomes an error instead
        // of an empty listing.
        val files = directory.listFiles()?.filter { it.extension == "bmteam" }
            ?: error("无法读取本机档案目录")
        // Sorting by file name keeps the order stable and ordered by id.
        for (file in files.sortedBy { it.name }) {
            try {
                val id = file.nameWithoutExtension
                require(idPattern.matches(id))
                val storedFile = storedFile(file)
                verify(storedFile, id)
                val result = storedFile.inputStream().use(AppleTeamArchiveIntegrity::inspect)
                archives += Item(id, result)
            } catch (exception: Exception) {
                // A bad name or a failed check is counted and skipped, so one damaged archive does
                // not hide the rest.
                unreadable++
            }
        }
        Listing(archives, unreadable)
    }

    fun read(id: String): AppleTeamArchive = synchronized(lock) {
        val file = storedFile(id)
        verify(file, id)
        file.inputStream().use(AppleTeamArchiveIntegrity::read)
    }

    fun export(id: String, output: OutputStream) {
        synchronized(lock) {
            val file = storedFile(id)
            verify(file, id)
            file.inputStream().use { copyBounded(it, output) }
            output.flush()
        }
    }

    private fun storagePath(id: String): File {
        require(idPattern.matches(id)) { "档案编号无效" }
        return File(directory, "$id.bmteam")
    }

    // A stored archive is either a plain file or a directory holding the original file
    private fun storedFile(location: File): File =
        if (location.isDirectory) File(location, "original.bmteam") else location

    private fun storedFile(id: String): File = storedFile(storagePath(id))

    private fun verify(file: File, expectedDigest: String) {
        // The size is checked first, so an oversized file fails here before it is hashed.
        require(file.isFile && file.length() <= byteLimit) { "档案不存在或超过 100 MB" }
        require(digest(file) == expectedDigest) { "本机档案校验失败，原有文件未修改" }
        file.inputStream().use(AppleTeamArchiveIntegrity::inspect)
    }

    private fun ensureDirectory(value: File) {
        if (!value.isDirectory && !value.mkdirs()) error("无法创建本机档案目录")
    }

    private fun digest(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use {
            val buffer = ByteArray(8 * 1024)
            var total = 0L
            while (true) {
                val count = it.read(buffer)
                if (count < 0) break
                total += count
                require(total <= byteLimit) { "档案超过 100 MB" }
                digest.update(buffer, 0, count)
            }
        }
        // Each byte becomes two lowercase hex digits, e.g. 0x0a gives "0a", so 32 bytes give the
        // 64 characters idPattern expects.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun copyBounded(input: InputStream, output: OutputStream, checkCanceled: () -> Unit = {}) {
        val buffer = ByteArray(8 * 1024)
        var total = 0L
        while (true) {
            checkCanceled()
            val count = input.read(buffer)
            if (count < 0) return
            total += count
            // With the default limit a 100,000,001-byte stream fails on the chunk that crosses the
            // limit, after the earlier chunks were already written to output.
            require(total <= byteLimit) { "档案超过 100 MB，请选择较小的档案" }
            output.write(buffer, 0, count)
        }
    }
}
