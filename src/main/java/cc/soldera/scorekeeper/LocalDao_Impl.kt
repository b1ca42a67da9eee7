/*
 * Implements LocalDao on top of a RoomDatabase by turning each call into a prepared SQLite
 * statement run on a connection that Room supplies. Writes take one of two routes. Inserts and
 * updates go through adapter objects built once in init, and deletes bind a key into a DELETE
 * statement. Each write runs inside performSuspending with a write transaction. Reads run
 * read-only: they bind the key argument, look up column positions by name and map each row into an
 * entity or summary. teams() and games() return Flows that re-run their query whenever Room sees a
 * write to the named table. The only shared state is the database handle and the adapters, which
 * are assigned once and never reassigned.
 */
package cc.soldera.scorekeeper

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * These suppressions affect only warnings about the naming and style used below; they change no
 * runtime behaviour.
 */
@Suppress("ClassName", "CanBeVal", "LocalVariableName", "RemoveRedundantQualifierName", "REDUNDANT_ELSE_IN_WHEN",
    "UNCHECKED_CAST", "RedundantVisibilityModifier", "PLATFORM_CLASS_MAPPED_TO_KOTLIN",
    "RemoveRedundantBackticks", "SelfReferenceConverterMethod", "UNNECESSARY_NOT_NULL_ASSERTION")
/**
 * Holds no cache of rows, so every call reads or writes the current contents of the tables.
 */
public class LocalDao_Impl(
  __db: RoomDatabase,
) : LocalDao {
  /**
   * The single handle every method passes to performSuspending or createFlow. Connection
   * acquisition, threading and transactions are all left to it.
   */
  private val __db: RoomDatabase

  /**
   * Insert adapters bind an entity's fields into an INSERT statement. Each is created once in init
   * and reused for every call, so concurrent calls share the same instance.
   */
  private val __insertAdapterOfTeamArchiveEntity: EntityInsertAdapter<TeamArchiveEntity>

  private val __insertAdapterOfAppleOriginalOperationEntity: EntityInsertAdapter<AppleOriginalOperationEntity>

  private val __insertAdapterOfAppleBackupEntity: EntityInsertAdapter<AppleBackupEntity>

  private val __insertAdapterOfAppleGameSourceEntity: EntityInsertAdapter<AppleGameSourceEntity>

  private val __insertAdapterOfTeamEntity: EntityInsertAdapter<TeamEntity>

  private val __insertAdapterOfGameEntity: EntityInsertAdapter<GameEntity>

  private val __insertAdapterOfOperationEntity: EntityInsertAdapter<OperationEntity>

  /**
   * CorrectionDraftEntity has two insert adapters of different classes. This one serves
   * insertCorrectionDraft and the _1 variant below serves saveCorrectionDraft. The statement each
   * runs is defined by its own class, so editing one does not change the other.
   */
  private val __insertAdapterOfCorrectionDraftEntity: EntityInsertAdapter<CorrectionDraftEntity>

  private val __insertAdapterOfCorrectionDraftEntity_1: EntityInsertAdapter<CorrectionDraftEntity>

  /**
   * Update adapters run an UPDATE bound from the entity through handle(). The update methods below
   * drop the row count handle() returns, so an update that matches no row changes nothing and
   * raises no error.
   */
  private val __updateAdapterOfAppleBackupEntity: EntityDeleteOrUpdateAdapter<AppleBackupEntity>

  private val __updateAdapterOfGameEntity: EntityDeleteOrUpdateAdapter<GameEntity>

  private val __updateAdapterOfTeamEntity: EntityDeleteOrUpdateAdapter<TeamEntity>
  /**
   * Assigns every val field at construction, so no method can observe an unset adapter or database
   * handle.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfTeamArchiveEntity = TeamArchiveEntityInsertAdapter()
    this.__insertAdapterOfAppleOriginalOperationEntity = AppleOriginalOperationEntityInsertAdapter()
    this.__insertAdapterOfAppleBackupEntity = AppleBackupEntityInsertAdapter()
    this.__insertAdapterOfAppleGameSourceEntity = AppleGameSourceEntityInsertAdapter()
    this.__insertAdapterOfTeamEntity = TeamEntityInsertAdapter()
    this.__insertAdapterOfGameEntity = GameEntityInsertAdapter()
    this.__insertAdapterOfOperationEntity = OperationEntityInsertAdapter()
    this.__insertAdapterOfCorrectionDraftEntity = CorrectionDraftEntityInsertAdapter()
    this.__insertAdapterOfCorrectionDraftEntity_1 = CorrectionDraftEntityInsertAdapter1()
    this.__updateAdapterOfAppleBackupEntity = AppleBackupEntityUpdateAdapter()
    this.__updateAdapterOfGameEntity = GameEntityUpdateAdapter()
    this.__updateAdapterOfTeamEntity = TeamEntityUpdateAdapter()
  }

  /**
   * Every insert follows this pattern: performSuspending with read-only false and in-transaction
   * true suspends the caller and obtains a writable connection. It then wraps the single insert in
   * its own transaction, so an exception from the adapter rolls back the insert and propagates to
   * the caller.
   */
  public override suspend fun insertTeamArchive(row: TeamArchiveEntity) {
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfTeamArchiveEntity.insert(_connection, row)
    }
  }

  /**
   * What happens when a row with the same key already exists is decided by the adapter's INSERT
   * statement, not by this method.
   */
  public override suspend fun insertAppleOriginalOperation(row: AppleOriginalOperationEntity) {
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfAppleOriginalOperationEntity.insert(_connection, row)
    }
  }

  /**
   * The parameter is named source but holds a backup row; it is handed unchanged to the backup
   * insert adapter.
   */
  public override suspend fun insertAppleBackup(source: AppleBackupEntity) {
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfAppleBackupEntity.insert(_connection, source)
    }
  }

  public override suspend fun insertAppleGameSource(source: AppleGameSourceEntity) {
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfAppleGameSourceEntity.insert(_connection, source)
    }
  }

  /**
   * Each insert commits separately. Inserting a team and then a game from a caller is two
   * transactions, unless the caller opens an enclosing one.
   */
  public override suspend fun insertTeam(team: TeamEntity) {
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfTeamEntity.insert(_connection, team)
    }
  }

  public override suspend fun insertGame(game: GameEntity) {
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfGameEntity.insert(_connection, game)
    }
  }

  /**
   * Stores one operation row, which operation(), allOperations() and operationCount() read back
   * and deleteGameOperations removes by its game id.
   */
  public override suspend fun insertOperation(operation: OperationEntity) {
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfOperationEntity.insert(_connection, operation)
    }
  }

  /**
   * Uses the first CorrectionDraftEntity adapter; saveCorrectionDraft below takes the same entity
   * type through a different adapter class.
   */
  public override suspend fun insertCorrectionDraft(draft: CorrectionDraftEntity) {
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfCorrectionDraftEntity.insert(_connection, draft)
    }
  }

  /**
   * Same transaction setup as insertCorrectionDraft, but the row goes through the _1 adapter. The
   * two calls are not interchangeable without comparing those adapter classes.
   */
  public override suspend fun saveCorrectionDraft(draft: CorrectionDraftEntity) {
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfCorrectionDraftEntity_1.insert(_connection, draft)
    }
  }

  /**
   * Update methods use the same writable transaction as the inserts but call handle(), which binds
   * the entity into the adapter's UPDATE. Rows the statement does not match are left untouched,
   * and no row is created.
   */
  public override suspend fun updateAppleBackup(source: AppleBackupEntity) {
    return performSuspending(__db, false, true) { _connection ->
      __updateAdapterOfAppleBackupEntity.handle(_connection, source)
    }
  }

  /**
   * Replaces a stored game row through the game update adapter. This changes no operations or
   * drafts that share its id.
   */
  public override suspend fun updateGame(game: GameEntity) {
    return performSuspending(__db, false, true) { _connection ->
      __updateAdapterOfGameEntity.handle(_connection, game)
    }
  }

  /**
   * Replaces a stored team row; teams() collectors see the change because it writes to the teams
   * table.
   */
  public override suspend fun updateTeam(team: TeamEntity) {
    return performSuspending(__db, false, true) { _connection ->
      __updateAdapterOfTeamEntity.handle(_connection, team)
    }
  }

  @Suppress("ProduceUnusedResultsJvm", "ProduceUnusedResultsInternal",
      "ProduceUnusedResultsNative")
  /**
   * Read methods pass read-only true and in-transaction false, so they run on a read connection
   * without an explicit transaction. List queries build a fresh list and return it empty when the
   * table has no rows.
   */
  public override suspend fun allTeamArchives(): List<TeamArchiveEntity> {
    // ORDER BY id gives callers the same order on every call, which the unordered list queries
    // below do not promise.
    val _sql: String = "SELECT * FROM team_archives ORDER BY id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the prepared statement even when a column lookup or step()
      // throws, so no open statement is left on the connection.
      try {
        // SELECT * returns columns in table order, so positions are resolved by name. If a column
        // is missing, this throws here rather than reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOriginal: Int = getColumnIndexOrThrow(_stmt, "original")
        val _result: MutableList<TeamArchiveEntity> = mutableListOf()
        // step() returns true while a row is available and false after the last one, so each row
        // is mapped exactly once.
        while (_stmt.step()) {
          val _item: TeamArchiveEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOriginal: ByteArray
          // The original column is read as a blob; the entity keeps the raw bytes, and nothing
          // here decodes them.
          _tmpOriginal = _stmt.getBlob(_columnIndexOfOriginal)
          _item = TeamArchiveEntity(_tmpId,_tmpOriginal)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  @Suppress("ProduceUnusedResultsJvm", "ProduceUnusedResultsInternal",
      "ProduceUnusedResultsNative")
  /**
   * Single-row lookups bind the key, step once and return null when nothing matches. If several
   * rows matched, only the first row step() yields is read.
   */
  public override suspend fun teamArchive(id: String): TeamArchiveEntity? {
    val _sql: String = "SELECT * FROM team_archives WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite parameter indices start at 1, so the only ? in the query is bound at index 1.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOriginal: Int = getColumnIndexOrThrow(_stmt, "original")
        val _result: TeamArchiveEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOriginal: ByteArray
          _tmpOriginal = _stmt.getBlob(_columnIndexOfOriginal)
          _result = TeamArchiveEntity(_tmpId,_tmpOriginal)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  @Suppress("ProduceUnusedResultsJvm", "ProduceUnusedResultsInternal",
      "ProduceUnusedResultsNative")
  /**
   * Looks up by id and returns that row's gameID with it. deleteGameOriginalOperations removes
   * these rows by gameID instead.
   */
  public override suspend fun appleOriginalOperation(id: String): AppleOriginalOperationEntity? {
    val _sql: String = "SELECT * FROM apple_original_operations WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGameID: Int = getColumnIndexOrThrow(_stmt, "gameID")
        val _result: AppleOriginalOperationEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpGameID: String
          _tmpGameID = _stmt.getText(_columnIndexOfGameID)
          _result = AppleOriginalOperationEntity(_tmpId,_tmpGameID)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  @Suppress("ProduceUnusedResultsJvm", "ProduceUnusedResultsInternal",
      "ProduceUnusedResultsNative")
  /**
   * There is no ORDER BY, so SQLite returns rows in no guaranteed order. Both blob columns are
   * loaded for every backup.
   */
  public override suspend fun allAppleBackups(): List<AppleBackupEntity> {
    val _sql: String = "SELECT * FROM apple_backups"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfGameCount: Int = getColumnIndexOrThrow(_stmt, "gameCount")
        val _columnIndexOfOriginal: Int = getColumnIndexOrThrow(_stmt, "original")
        val _columnIndexOfCurrent: Int = getColumnIndexOrThrow(_stmt, "current")
        val _result: MutableList<AppleBackupEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AppleBackupEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpGameCount: Int
          // gameCount is read as a 64-bit Long and narrowed with toInt(), which keeps only the low
          // 32 bits. For example, a stored 2147483648 comes back as -2147483648.
          _tmpGameCount = _stmt.getLong(_columnIndexOfGameCount).toInt()
          val _tmpOriginal: ByteArray
          _tmpOriginal = _stmt.getBlob(_columnIndexOfOriginal)
          val _tmpCurrent: ByteArray
          _tmpCurrent = _stmt.getBlob(_columnIndexOfCurrent)
          _item = AppleBackupEntity(_tmpId,_tmpName,_tmpGameCount,_tmpOriginal,_tmpCurrent)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  @Suppress("ProduceUnusedResultsJvm", "ProduceUnusedResultsInternal",
      "ProduceUnusedResultsNative")
  /**
   * Selects only three columns and skips the original and current blobs, so listing backups does
   * not load their byte payloads. The rows are sorted by name.
   */
  public override suspend fun appleBackupSummaries(): List<AppleBackupSummary> {
    val _sql: String = "SELECT id, name, gameCount FROM apple_backups ORDER BY name"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<AppleBackupSummary> = mutableListOf()
        while (_stmt.step()) {
          val _item: AppleBackupSummary
          val _tmpId: String
          // Fixed positions 0, 1 and 2 are valid because the SELECT names id, name and gameCount
          // in that order. Reordering the column list in _sql requires changing these indices too.
          _tmpId = _stmt.getText(0)
          val _tmpName: String
          _tmpName = _stmt.getText(1)
          val _tmpGameCount: Int
          _tmpGameCount = _stmt.getLong(2).toInt()
          _item = AppleBackupSummary(_tmpId,_tmpName,_tmpGameCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  @Suppress("ProduceUnusedResultsJvm", "ProduceUnusedResultsInternal",
      "ProduceUnusedResultsNative")
  /**
   * Unlike appleBackupSummaries, this loads both blobs for the one matching backup, using the same
   * narrowing of gameCount to Int.
   */
  public override suspend fun appleBackup(id: String): AppleBackupEntity? {
    val _sql: String = "SELECT * FROM apple_backups WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfGameCount: Int = getColumnIndexOrThrow(_stmt, "gameCount")
        val _columnIndexOfOriginal: Int = getColumnIndexOrThrow(_stmt, "original")
        val _columnIndexOfCurrent: Int = getColumnIndexOrThrow(_stmt, "current")
        val _result: AppleBackupEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpGameCount: Int
          _tmpGameCount = _stmt.getLong(_columnIndexOfGameCount).toInt()
          val _tmpOriginal: ByteArray
          _tmpOriginal = _stmt.getBlob(_columnIndexOfOriginal)
          val _tmpCurrent: ByteArray
          _tmpCurrent = _stmt.getBlob(_columnIndexOfCurrent)
          _result = AppleBackupEntity(_tmpId,_tmpName,_tmpGameCount,_tmpOriginal,_tmpCurrent)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  @Suppress("ProduceUnusedResultsJvm", "ProduceUnusedResultsInternal",
      "ProduceUnusedResultsNative")
  /**
   * Returns every gameID and backupID pair in the table with no filter or sort.
   */
  public override suspend fun allAppleGameSources(): List<AppleGameSourceEntity> {
    val _sql: String = "SELECT * FROM apple_game_sources"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfGameID: Int = getColumnIndexOrThrow(_stmt, "gameID")
        val _columnIndexOfBackupID: Int = getColumnIndexOrThrow(_stmt, "backupID")
        val _result: MutableList<AppleGameSourceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AppleGameSourceEntity
          val _tmpGameID: String
          _tmpGameID = _stmt.getText(_columnIndexOfGameID)
          val _tmpBackupID: String
          _tmpBackupID = _stmt.getText(_columnIndexOfBackupID)
          _item = AppleGameSourceEntity(_tmpGameID,_tmpBackupID)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  @Suppress("ProduceUnusedResultsJvm", "ProduceUnusedResultsInternal",
      "ProduceUnusedResultsNative")
  /**
   * The parameter named id is compared against the gameID column, so the key is a game id, and the
   * row returned pairs it with a backupID.
   */
  public override suspend fun appleGameSource(id: String): AppleGameSourceEntity? {
    val _sql: String = "SELECT * FROM apple_game_sources WHERE gameID = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfGameID: Int = getColumnIndexOrThrow(_stmt, "gameID")
        val _columnIndexOfBackupID: Int = getColumnIndexOrThrow(_stmt, "backupID")
        val _result: AppleGameSourceEntity?
        if (_stmt.step()) {
          val _tmpGameID: String
          _tmpGameID = _stmt.getText(_columnIndexOfGameID)
          val _tmpBackupID: String
          _tmpBackupID = _stmt.getText(_columnIndexOfBackupID)
          _result = AppleGameSourceEntity(_tmpGameID,_tmpBackupID)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  @Suppress("ProduceUnusedResultsJvm", "ProduceUnusedResultsInternal",
      "ProduceUnusedResultsNative")
  /**
   * Not suspend: createFlow returns a Flow that runs the block when collected and again each time
   * Room records a write to teams. Each run emits a freshly sorted list, and in-transaction false
   * makes each run a plain read.
   */
  public override fun teams(): Flow<List<TeamEntity>> {
    val _sql: String = "SELECT * FROM teams ORDER BY name"
    // The block prepares and closes its own statement on every re-run, so no statement is shared
    // between emissions.
    return createFlow(__db, false, arrayOf("teams")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfIsOpponent: Int = getColumnIndexOrThrow(_stmt, "isOpponent")
        val _result: MutableList<TeamEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TeamEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpIsOpponent: Boolean
          val _tmp: Int
          // isOpponent is stored as an integer, and any non-zero value counts as true. For
          // example, 1 gives true, 0 gives false, and 2 would also give true.
          _tmp = _stmt.getLong(_columnIndexOfIsOpponent).toInt()
          _tmpIsOpponent = _tmp != 0
          _item = TeamEntity(_tmpId,_tmpName,_tmpPayload,_tmpIsOpponent)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  @Suppress("ProduceUnusedResultsJvm", "ProduceUnusedResultsInternal",
      "ProduceUnusedResultsNative")
  /**
   * Maps rows exactly as teams() does, but is a one-shot read with no ORDER BY, so the order of
   * the list is not guaranteed.
   */
  public override suspend fun allTeams(): List<TeamEntity> {
    val _sql: String = "SELECT * FROM teams"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfIsOpponent: Int = getColumnIndexOrThrow(_stmt, "isOpponent")
        val _result: MutableList<TeamEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TeamEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpIsOpponent: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsOpponent).toInt()
          _tmpIsOpponent = _tmp != 0
          _item = TeamEntity(_tmpId,_tmpName,_tmpPayload,_tmpIsOpponent)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  @Suppress("ProduceUnusedResultsJvm", "ProduceUnusedResultsInternal",
      "ProduceUnusedResultsNative")
  /**
   * Observes the games table. ORDER BY updatedAt DESC puts the largest value first, so rows with
   * updatedAt 300, 100 and 200 emit as 300, 200, 100.
   */
  public override fun games(): Flow<List<GameEntity>> {
    val _sql: String = "SELECT * FROM games ORDER BY updatedAt DESC"
    return createFlow(__db, false, arrayOf("games")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfPayloadVersion: Int = getColumnIndexOrThrow(_stmt, "payloadVersion")
        val _result: MutableList<GameEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GameEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpPayloadVersion: Int
          // payloadVersion is narrowed from Long to Int the same way gameCount is, so values
          // beyond the Int range wrap.
          _tmpPayloadVersion = _stmt.getLong(_columnIndexOfPayloadVersion).toInt()
          _item = GameEntity(_tmpId,_tmpPayload,_tmpRevision,_tmpUpdatedAt,_tmpPayloadVersion)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  @Suppress("ProduceUnusedResultsJvm", "ProduceUnusedResultsInternal",
      "ProduceUnusedResultsNative")
  /**
   * Returns the game with all five columns, or null when no row has this id.
   */
  public override suspend fun game(id: String): GameEntity? {
    val _sql: String = "SELECT * FROM games WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfPayloadVersion: Int = getColumnIndexOrThrow(_stmt, "payloadVersion")
        val _result: GameEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpPayloadVersion: Int
          _tmpPayloadVersion = _stmt.getLong(_columnIndexOfPayloadVersion).toInt()
          _result = GameEntity(_tmpId,_tmpPayload,_tmpRevision,_tmpUpdatedAt,_tmpPayloadVersion)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  @Suppress("ProduceUnusedResultsJvm", "ProduceUnusedResultsInternal",
      "ProduceUnusedResultsNative")
  /**
   * Loads every operation across all games with no filter or sort, so the size of the result grows
   * with the whole table.
   */
  public override suspend fun allOperations(): List<OperationEntity> {
    val _sql: String = "SELECT * FROM operations"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGameID: Int = getColumnIndexOrThrow(_stmt, "gameID")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfBaseRevision: Int = getColumnIndexOrThrow(_stmt, "baseRevision")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<OperationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: OperationEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpGameID: String
          _tmpGameID = _stmt.getText(_columnIndexOfGameID)
          val _tmpAction: String
          _tmpAction = _stmt.getText(_columnIndexOfAction)
          val _tmpBaseRevision: Long
          _tmpBaseRevision = _stmt.getLong(_columnIndexOfBaseRevision)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = OperationEntity(_tmpId,_tmpGameID,_tmpAction,_tmpBaseRevision,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  @Suppress("ProduceUnusedResultsJvm", "ProduceUnusedResultsInternal",
      "ProduceUnusedResultsNative")
  /**
   * Returns every stored draft with no filter or ordering.
   */
  public override suspend fun allCorrectionDrafts(): List<CorrectionDraftEntity> {
    val _sql: String = "SELECT * FROM correction_drafts"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfGameID: Int = getColumnIndexOrThrow(_stmt, "gameID")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<CorrectionDraftEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CorrectionDraftEntity
          val _tmpGameID: String
          _tmpGameID = _stmt.getText(_columnIndexOfGameID)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = CorrectionDraftEntity(_tmpGameID,_tmpPayload,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  @Suppress("ProduceUnusedResultsJvm", "ProduceUnusedResultsInternal",
      "ProduceUnusedResultsNative")
  /**
   * Maps the same five columns as allOperations for the single row whose id matches.
   */
  public override suspend fun operation(id: String): OperationEntity? {
    val _sql: String = "SELECT * FROM operations WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGameID: Int = getColumnIndexOrThrow(_stmt, "gameID")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfBaseRevision: Int = getColumnIndexOrThrow(_stmt, "baseRevision")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: OperationEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpGameID: String
          _tmpGameID = _stmt.getText(_columnIndexOfGameID)
          val _tmpAction: String
          _tmpAction = _stmt.getText(_columnIndexOfAction)
          val _tmpBaseRevision: Long
          _tmpBaseRevision = _stmt.getLong(_columnIndexOfBaseRevision)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = OperationEntity(_tmpId,_tmpGameID,_tmpAction,_tmpBaseRevision,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  @Suppress("ProduceUnusedResultsJvm", "ProduceUnusedResultsInternal",
      "ProduceUnusedResultsNative")
  /**
   * The parameter named id is compared against gameID, so this counts the operations recorded for
   * one game.
   */
  public override suspend fun operationCount(id: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM operations WHERE gameID = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _result: Int
        // COUNT(*) always yields exactly one row, so step() is true here and the 0 branch is only
        // a fallback. For a game with three operations the result is 3; for an unknown game id,
        // the count itself is 0.
        if (_stmt.step()) {
          val _tmp: Int
          // The count is narrowed from Long to Int, matching the declared return type.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  @Suppress("ProduceUnusedResultsJvm", "ProduceUnusedResultsInternal",
      "ProduceUnusedResultsNative")
  /**
   * Applies the same non-zero rule to isOpponent as the list queries.
   */
  public override suspend fun team(id: String): TeamEntity? {
    val _sql: String = "SELECT * FROM teams WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfIsOpponent: Int = getColumnIndexOrThrow(_stmt, "isOpponent")
        val _result: TeamEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpIsOpponent: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsOpponent).toInt()
          _tmpIsOpponent = _tmp != 0
          _result = TeamEntity(_tmpId,_tmpName,_tmpPayload,_tmpIsOpponent)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  @Suppress("ProduceUnusedResultsJvm", "ProduceUnusedResultsInternal",
      "ProduceUnusedResultsNative")
  /**
   * A one-shot read of every game with no ORDER BY, unlike games(), which sorts newest updatedAt
   * first.
   */
  public override suspend fun allGames(): List<GameEntity> {
    val _sql: String = "SELECT * FROM games"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfPayloadVersion: Int = getColumnIndexOrThrow(_stmt, "payloadVersion")
        val _result: MutableList<GameEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GameEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpPayloadVersion: Int
          _tmpPayloadVersion = _stmt.getLong(_columnIndexOfPayloadVersion).toInt()
          _item = GameEntity(_tmpId,_tmpPayload,_tmpRevision,_tmpUpdatedAt,_tmpPayloadVersion)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  @Suppress("ProduceUnusedResultsJvm", "ProduceUnusedResultsInternal",
      "ProduceUnusedResultsNative")
  /**
   * Drafts are keyed by gameID here. If more than one row matched, only the first row step()
   * yields would be returned.
   */
  public override suspend fun correctionDraft(gameID: String): CorrectionDraftEntity? {
    val _sql: String = "SELECT * FROM correction_drafts WHERE gameID = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, gameID)
        val _columnIndexOfGameID: Int = getColumnIndexOrThrow(_stmt, "gameID")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: CorrectionDraftEntity?
        if (_stmt.step()) {
          val _tmpGameID: String
          _tmpGameID = _stmt.getText(_columnIndexOfGameID)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = CorrectionDraftEntity(_tmpGameID,_tmpPayload,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Delete methods bind the key into a DELETE and run it once with step() inside a write
   * transaction. Matching no rows is not an error, and the number of removed rows is not reported.
   */
  public override suspend fun deleteGameOperations(id: String) {
    val _sql: String = "DELETE FROM operations WHERE gameID = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes original-operation rows by gameID, whereas appleOriginalOperation reads them by their
   * own id.
   */
  public override suspend fun deleteGameOriginalOperations(id: String) {
    val _sql: String = "DELETE FROM apple_original_operations WHERE gameID = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears the game-to-backup pairing for one game; appleGameSource returns null for it
   * afterwards.
   */
  public override suspend fun deleteGameSource(id: String) {
    val _sql: String = "DELETE FROM apple_game_sources WHERE gameID = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes only the games row. Operations, original operations, sources and drafts for the same
   * id have their own delete methods, which this class does not chain. Each call is its own
   * transaction, so a caller removing a game fully must call each method and wrap them if the
   * removal must be atomic.
   */
  public override suspend fun deleteGameRow(id: String) {
    val _sql: String = "DELETE FROM games WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the draft rows for one game; correctionDraft returns null for it afterwards.
   */
  public override suspend fun deleteCorrectionDraft(gameID: String) {
    val _sql: String = "DELETE FROM correction_drafts WHERE gameID = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, gameID)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * getRequiredConverters returns an empty list, so this DAO declares no type converters. Every
   * column is read directly as String, Long, Int, Boolean or ByteArray.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
