/*
 * Keeps team archives as database rows and falls back to the file-based legacy store for archives
 * not yet imported. Listing first tries to copy every legacy archive into the database, recording
 * a warning instead of failing, then merges legacy items with database rows. Staging and
 * discarding stay with the legacy store; saving reads the staged file into memory before inserting
 * it. Reads and exports prefer the database row and validate its bytes against its id first.
 */
package cc.soldera.scorekeeper

import android.content.Context
import cc.soldera.core.AppleTeamArchiveIntegrity
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.OutputStream
import java.io.SyncFailedException
import java.util.concurrent.CancellationException

/** Room-backed team archive store that still reads archives kept by the legacy file store. */
class TeamArchiveRoomStore(context: Context) : AutoCloseable {
    /** Non-null when the legacy archives could not be imported into the database. */
    var migrationWarning: String? = null
        private set

    private val db = LocalDatabase.open(context.applicationContext)
    private val repository = GameRepository(db)
    private val legacy = legacyStore(context)

    @Throws(FileNotFoundException::class, SyncFailedException::class)
    fun stage(input: InputStream, canceled: () -> Unit = {}) = legacy.stage(input, canceled)
    fun discard(pending: TeamArchiveStore.Pending) = legacy.discard(pending)

    private suspend fun migrate() {
        // Cleared on each attempt so the warning reflects only the latest migration.
        migrationWarning = null
        try {
            repository.migrateLegacyTeamArchives(legacy)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            migrationWarning = "旧档案尚未纳入本机备份：${e.message}。原文件已保留，仍可查看或另存。"
        }
    }

    suspend fun list(): TeamArchiveStore.Listing {
        migrate()
        val first = legacy.list()
        var unreadable = first.unreadableCount
        // Keyed by id so a database row replaces the legacy entry with the same id; for example,
        // legacy a and b plus row b yield two items, with b taken from the database.
        val rows = first.items.associateBy { it.id }.toMutableMap()
        repository.teamArchiveRows().forEach {
            // A row failing validation or inspection only raises the unreadable count, and any
            // legacy entry with that id stays in the listing.
            try {
                TeamArchiveBytes.validate(it.id, it.original)
                rows[it.id] = TeamArchiveStore.Item(it.id, it.original.inputStream().use(AppleTeamArchiveIntegrity::inspect))
            } catch (_: Exception) { unreadable++ }
        }
        return TeamArchiveStore.Listing(rows.values.sortedBy { it.id }, unreadable)
    }

    suspend fun save(pending: TeamArchiveStore.Pending): TeamArchiveStore.Saved {
        val original = pending.file.inputStream().use(::readBounded)
        TeamArchiveBytes.validate(pending.digest, original)
        // Looked up before the import so Saved can report whether this digest was already stored.
        val existing = repository.teamArchiveRow(pending.digest)
        repository.importTeamArchives(listOf(TeamArchiveEntity(pending.digest, original)))
        return TeamArchiveStore.Saved(
            TeamArchiveStore.Item(pending.digest, original.inputStream().use(AppleTeamArchiveIntegrity::inspect)),
            existing != null,
        )
    }

    /**
     * The legacy store is consulted only when no row has this id.
     */
    suspend fun read(id: String) = repository.teamArchiveRow(id)?.let {
        TeamArchiveBytes.validate(id, it.original)
        it.original.inputStream().use(AppleTeamArchiveIntegrity::read)
    } ?: legacy.read(id)

    suspend fun export(id: String, output: OutputStream) {
        val row = repository.teamArchiveRow(id)
        // Same precedence as read: the row wins, and the legacy file is exported only when no row
        // exists.
        if (row == null) legacy.export(id, output)
        else {
            TeamArchiveBytes.validate(id, row.original)
            output.write(row.original); output.flush()
        }
    }

    override fun close() = db.close()

    companion object {
        private fun legacyStore(context: Context) = TeamArchiveStore(
            File(context.filesDir, "team-archives"), File(context.cacheDir, "team-archive-staging"),
        )

        private fun readBounded(input: InputStream): ByteArray {
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer); if (read < 0) return out.toByteArray()
                // Checked before writing, so the buffer never exceeds 100,000,000 bytes; a stream
                // of exactly that size is accepted.
                require(out.size().toLong() + read <= 100_000_000L) { "档案超过 100 MB" }
                out.write(buffer, 0, read)
            }
        }

        suspend fun migrateLegacy(repository: GameRepository, context: Context) {
            repository.migrateLegacyTeamArchives(legacyStore(context))
        }
    }
}

/**
 * Migrates from the legacy directories under filesDir and cacheDir without creating a store
 * instance.
 */
suspend fun GameRepository.migrateLegacyTeamArchives(context: Context) =
    TeamArchiveRoomStore.migrateLegacy(this, context)

/**
 * All-or-nothing: an unreadable archive, more than 100 items, or more than 50,000,000 exported
 * bytes in total aborts before importTeamArchives runs, so nothing is imported.
 */
private suspend fun GameRepository.migrateLegacyTeamArchives(store: TeamArchiveStore) {
    val listing = store.list()
    require(listing.unreadableCount == 0) { "旧档案有 ${listing.unreadableCount} 份未通过校验，请先另存原文件" }
    require(listing.items.size <= 100) { "旧档案超过 100 份，请先另存原文件" }
    // Shared by every item's stream, so the cap applies to the sum; two 30,000,000-byte archives
    // fail while the second is being exported.
    var total = 0L
    val rows = listing.items.map { item ->
        val output = ByteArrayOutputStream()
        // Caps the combined size of all exported legacy archives.
        val limited = object : OutputStream() {
            // The single-byte path increments before comparing, so it enforces the same limit as
            // the bulk write.
            override fun write(value: Int) { if (++total > 50_000_000) throw IllegalArgumentException("旧档案库超过 50 MB，请先另存原文件"); output.write(value) }
            override fun write(bytes: ByteArray, offset: Int, length: Int) {
                total += length; if (total > 50_000_000) throw IllegalArgumentException("旧档案库超过 50 MB，请先另存原文件")
                output.write(bytes, offset, length)
            }
        }
        store.export(item.id, limited); TeamArchiveEntity(item.id, output.toByteArray())
    }
    importTeamArchives(rows)
}
