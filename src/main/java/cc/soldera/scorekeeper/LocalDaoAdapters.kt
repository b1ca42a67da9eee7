/*
 * Binds entity fields to the SQL statements used by the DAO's inserts and updates. Each adapter
 * pairs one SQL string from createQuery with a bind method that fills its placeholders. The
 * placeholders are 1-based and must follow the column order in that SQL exactly. Inserts use
 * INSERT OR ABORT, so a duplicate key fails the statement. The one REPLACE adapter reuses the
 * plain draft adapter's binding. Updates set every column and then bind the primary key once more
 * for the WHERE clause.
 */
package cc.soldera.scorekeeper

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

// The statement adapters LocalDao_Impl creates, in the form Room generates them: plain inserts abort on a
// conflicting key, saveCorrectionDraft's second adapter replaces the earlier draft, updates match by primary key.

internal class TeamArchiveEntityInsertAdapter : EntityInsertAdapter<TeamArchiveEntity>() {
    /**
     * The column list here fixes the bind positions below: id is parameter 1 and original is
     * parameter 2.
     */
    override fun createQuery(): String = "INSERT OR ABORT INTO `team_archives` (`id`,`original`) VALUES (?,?)"
    override fun bind(statement: SQLiteStatement, entity: TeamArchiveEntity) {
        statement.bindText(1, entity.id)
        statement.bindBlob(2, entity.original)
    }
}

internal class AppleOriginalOperationEntityInsertAdapter : EntityInsertAdapter<AppleOriginalOperationEntity>() {
    override fun createQuery(): String = "INSERT OR ABORT INTO `apple_original_operations` (`id`,`gameID`) VALUES (?,?)"
    override fun bind(statement: SQLiteStatement, entity: AppleOriginalOperationEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.gameID)
    }
}

internal class AppleBackupEntityInsertAdapter : EntityInsertAdapter<AppleBackupEntity>() {
    /**
     * Five placeholders, five binds. Adding a column means extending both this string and bind in
     * step, or the values shift into the wrong columns.
     */
    override fun createQuery(): String = "INSERT OR ABORT INTO `apple_backups` (`id`,`name`,`gameCount`,`original`,`current`) VALUES (?,?,?,?,?)"
    override fun bind(statement: SQLiteStatement, entity: AppleBackupEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        // SQLite binds integers as 64-bit, so the Int count is widened. A value of 3 is stored as
        // 3L.
        statement.bindLong(3, entity.gameCount.toLong())
        statement.bindBlob(4, entity.original)
        statement.bindBlob(5, entity.current)
    }
}

internal class AppleGameSourceEntityInsertAdapter : EntityInsertAdapter<AppleGameSourceEntity>() {
    override fun createQuery(): String = "INSERT OR ABORT INTO `apple_game_sources` (`gameID`,`backupID`) VALUES (?,?)"
    override fun bind(statement: SQLiteStatement, entity: AppleGameSourceEntity) {
        statement.bindText(1, entity.gameID)
        statement.bindText(2, entity.backupID)
    }
}

internal class TeamEntityInsertAdapter : EntityInsertAdapter<TeamEntity>() {
    override fun createQuery(): String = "INSERT OR ABORT INTO `teams` (`id`,`name`,`payload`,`isOpponent`) VALUES (?,?,?,?)"
    override fun bind(statement: SQLiteStatement, entity: TeamEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.payload)
        // SQLite has no boolean type, so true is stored as 1 and false as 0. Readers must map 1
        // back to true.
        statement.bindLong(4, if (entity.isOpponent) 1L else 0L)
    }
}

internal class GameEntityInsertAdapter : EntityInsertAdapter<GameEntity>() {
    override fun createQuery(): String = "INSERT OR ABORT INTO `games` (`id`,`payload`,`revision`,`updatedAt`,`payloadVersion`) VALUES (?,?,?,?,?)"
    override fun bind(statement: SQLiteStatement, entity: GameEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.payload)
        statement.bindLong(3, entity.revision)
        statement.bindLong(4, entity.updatedAt)
        statement.bindLong(5, entity.payloadVersion.toLong())
    }
}

internal class OperationEntityInsertAdapter : EntityInsertAdapter<OperationEntity>() {
    override fun createQuery(): String = "INSERT OR ABORT INTO `operations` (`id`,`gameID`,`action`,`baseRevision`,`createdAt`) VALUES (?,?,?,?,?)"
    override fun bind(statement: SQLiteStatement, entity: OperationEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.gameID)
        statement.bindText(3, entity.action)
        statement.bindLong(4, entity.baseRevision)
        statement.bindLong(5, entity.createdAt)
    }
}

/**
 * Kept open so the REPLACE variant below can inherit this bind unchanged while swapping only the
 * SQL.
 */
internal open class CorrectionDraftEntityInsertAdapter : EntityInsertAdapter<CorrectionDraftEntity>() {
    override fun createQuery(): String = "INSERT OR ABORT INTO `correction_drafts` (`gameID`,`payload`,`updatedAt`) VALUES (?,?,?)"
    override fun bind(statement: SQLiteStatement, entity: CorrectionDraftEntity) {
        statement.bindText(1, entity.gameID)
        statement.bindText(2, entity.payload)
        statement.bindLong(3, entity.updatedAt)
    }
}

/** saveCorrectionDraft's adapter: the same row, replacing the game's earlier draft. */
internal class CorrectionDraftEntityInsertAdapter1 : CorrectionDraftEntityInsertAdapter() {
    /**
     * OR REPLACE deletes any existing row with the same gameID and then inserts the new one. A
     * second draft for game "g1" therefore leaves exactly one row for "g1".
     */
    override fun createQuery(): String = "INSERT OR REPLACE INTO `correction_drafts` (`gameID`,`payload`,`updatedAt`) VALUES (?,?,?)"
}

internal class AppleBackupEntityUpdateAdapter : EntityDeleteOrUpdateAdapter<AppleBackupEntity>() {
    /**
     * Six placeholders for five columns: the sixth is the WHERE key. Because id is both set and
     * matched with the same value, the key never changes through this update.
     */
    override fun createQuery(): String = "UPDATE OR ABORT `apple_backups` SET `id` = ?,`name` = ?,`gameCount` = ?,`original` = ?,`current` = ? WHERE `id` = ?"
    override fun bind(statement: SQLiteStatement, entity: AppleBackupEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindLong(3, entity.gameCount.toLong())
        statement.bindBlob(4, entity.original)
        statement.bindBlob(5, entity.current)
        // Parameter 6 repeats the id for the WHERE clause. For id "b1", parameters 1 and 6 are
        // both "b1".
        statement.bindText(6, entity.id)
    }
}

internal class GameEntityUpdateAdapter : EntityDeleteOrUpdateAdapter<GameEntity>() {
    /**
     * An entity with a new revision and payload overwrites the row whose id matches. The SQL has
     * no revision check.
     */
    override fun createQuery(): String = "UPDATE OR ABORT `games` SET `id` = ?,`payload` = ?,`revision` = ?,`updatedAt` = ?,`payloadVersion` = ? WHERE `id` = ?"
    override fun bind(statement: SQLiteStatement, entity: GameEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.payload)
        statement.bindLong(3, entity.revision)
        statement.bindLong(4, entity.updatedAt)
        statement.bindLong(5, entity.payloadVersion.toLong())
        // The WHERE key again, bound after the five SET values.
        statement.bindText(6, entity.id)
    }
}

internal class TeamEntityUpdateAdapter : EntityDeleteOrUpdateAdapter<TeamEntity>() {
    /**
     * The teams table has four columns, so the WHERE key is parameter 5 here, not 6.
     */
    override fun createQuery(): String = "UPDATE OR ABORT `teams` SET `id` = ?,`name` = ?,`payload` = ?,`isOpponent` = ? WHERE `id` = ?"
    override fun bind(statement: SQLiteStatement, entity: TeamEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.payload)
        statement.bindLong(4, if (entity.isOpponent) 1L else 0L)
        // Binding the key at 6 would leave parameter 5 unbound. SQLite treats an unbound parameter
        // as NULL, so the update would match no row.
        statement.bindText(5, entity.id)
    }
}
