/*
 * Declares the Room data-access interface over eight tables: team archives, imported Apple backups
 * and their game sources and original operations, teams, games, operations and per-game correction
 * drafts. Writes go through Room-generated inserts and updates, and reads through SQL queries. The
 * teams and games lists are exposed as Flows, which Room re-emits whenever those tables change.
 * Every other read is a one-shot suspend call. Removing a game's data takes several per-table
 * deletes keyed by game id, and nothing here groups them into one transaction.
 */
package cc.soldera.scorekeeper

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/** Reads and writes of LocalDatabase; Room's generated LocalDao_Impl carries the SQL below. */
@Dao
interface LocalDao {
    @Insert suspend fun insertTeamArchive(row: TeamArchiveEntity)
    @Insert suspend fun insertAppleOriginalOperation(row: AppleOriginalOperationEntity)
    @Insert suspend fun insertAppleBackup(source: AppleBackupEntity)
    @Insert suspend fun insertAppleGameSource(source: AppleGameSourceEntity)
    @Insert suspend fun insertTeam(team: TeamEntity)
    @Insert suspend fun insertGame(game: GameEntity)
    @Insert suspend fun insertOperation(operation: OperationEntity)
    @Insert suspend fun insertCorrectionDraft(draft: CorrectionDraftEntity)
    /** A later draft of the same game replaces the earlier one. */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun saveCorrectionDraft(draft: CorrectionDraftEntity)
    /**
     * Each update matches the row by its primary key. An entity whose key has no row changes
     * nothing and raises no error.
     */
    @Update suspend fun updateAppleBackup(source: AppleBackupEntity)
    @Update suspend fun updateGame(game: GameEntity)
    @Update suspend fun updateTeam(team: TeamEntity)

    /**
     * Ordering by id keeps the returned list stable between calls.
     */
    @Query("SELECT * FROM team_archives ORDER BY id") suspend fun allTeamArchives(): List<TeamArchiveEntity>
    /**
     * The single-row lookups return null when no row has that key.
     */
    @Query("SELECT * FROM team_archives WHERE id = :id") suspend fun teamArchive(id: String): TeamArchiveEntity?
    @Query("SELECT * FROM apple_original_operations WHERE id = :id") suspend fun appleOriginalOperation(id: String): AppleOriginalOperationEntity?
    @Query("SELECT * FROM apple_backups") suspend fun allAppleBackups(): List<AppleBackupEntity>
    /**
     * Only three columns are selected, so listing backups skips the original and current blobs.
     * The columns map by name onto AppleBackupSummary.
     */
    @Query("SELECT id, name, gameCount FROM apple_backups ORDER BY name") suspend fun appleBackupSummaries(): List<AppleBackupSummary>
    @Query("SELECT * FROM apple_backups WHERE id = :id") suspend fun appleBackup(id: String): AppleBackupEntity?
    @Query("SELECT * FROM apple_game_sources") suspend fun allAppleGameSources(): List<AppleGameSourceEntity>
    /**
     * Game sources are keyed by gameID rather than by an id column, so each game has at most one
     * source row.
     */
    @Query("SELECT * FROM apple_game_sources WHERE gameID = :id") suspend fun appleGameSource(id: String): AppleGameSourceEntity?
    @Query("SELECT * FROM teams ORDER BY name") fun teams(): Flow<List<TeamEntity>>
    @Query("SELECT * FROM teams") suspend fun allTeams(): List<TeamEntity>
    /**
     * Newest first: the game with the largest updatedAt comes first.
     */
    @Query("SELECT * FROM games ORDER BY updatedAt DESC") fun games(): Flow<List<GameEntity>>
    @Query("SELECT * FROM games WHERE id = :id") suspend fun game(id: String): GameEntity?
    @Query("SELECT * FROM operations") suspend fun allOperations(): List<OperationEntity>
    @Query("SELECT * FROM correction_drafts") suspend fun allCorrectionDrafts(): List<CorrectionDraftEntity>
    /**
     * Like operationCount below, an unknown id gives no rows; the count query returns 0 rather
     * than null.
     */
    @Query("SELECT * FROM operations WHERE id = :id") suspend fun operation(id: String): OperationEntity?
    @Query("SELECT COUNT(*) FROM operations WHERE gameID = :id") suspend fun operationCount(id: String): Int
    @Query("SELECT * FROM teams WHERE id = :id") suspend fun team(id: String): TeamEntity?
    @Query("SELECT * FROM games") suspend fun allGames(): List<GameEntity>
    @Query("SELECT * FROM correction_drafts WHERE gameID = :gameID") suspend fun correctionDraft(gameID: String): CorrectionDraftEntity?
    @Query("DELETE FROM operations WHERE gameID = :id") suspend fun deleteGameOperations(id: String)
    /**
     * Per-game deletes remove nothing, without error, when the game has no rows in that table.
     */
    @Query("DELETE FROM apple_original_operations WHERE gameID = :id") suspend fun deleteGameOriginalOperations(id: String)
    @Query("DELETE FROM apple_game_sources WHERE gameID = :id") suspend fun deleteGameSource(id: String)
    @Query("DELETE FROM games WHERE id = :id") suspend fun deleteGameRow(id: String)
    /**
     * Removes the game's draft; saveCorrectionDraft can then store a fresh one.
     */
    @Query("DELETE FROM correction_drafts WHERE gameID = :gameID") suspend fun deleteCorrectionDraft(gameID: String)
}
