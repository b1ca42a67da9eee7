/*
 * Stores teams, games, operation records, correction drafts and imported iOS-sourced backups in a
 * Room database. Multi-row writes run inside db.withTransaction, so any failed require or check
 * rolls the whole batch back. Each import (Apple backup, rosters, device backup) checks every
 * incoming row before inserting any. IDs are compared case-insensitively, and a re-import must
 * match what is already stored. All game edits (pitch, command, undo, redo, correction, schedule
 * setup) go through mutate, which hands a text signature, a base revision, an operation ID and a
 * reducer to mutateGame in one transaction. Stored game rows are read back through the companion
 * decode.
 */
package cc.soldera.scorekeeper

import androidx.room.withTransaction
import cc.soldera.scorekeeper.exportDeviceBackup as exportDeviceBackupStep
import cc.soldera.scorekeeper.importTeamArchives as importTeamArchivesStep
import cc.soldera.core.AppleSourceBackup
import cc.soldera.core.Command
import cc.soldera.core.CorrectionDraft
import cc.soldera.core.Game
import cc.soldera.core.GameMode
import cc.soldera.core.MatchFactory
import cc.soldera.core.PitchAction
import cc.soldera.core.Player
import cc.soldera.core.RecordedCommand
import cc.soldera.core.Roster
import cc.soldera.core.Rules
import cc.soldera.core.Team
import cc.soldera.core.gameJson
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable
import java.util.Base64
import java.util.Locale
import java.util.UUID

/**
 * beforeCommit defaults to a no-op and is called as the last step inside many write transactions;
 * if it throws, Room's withTransaction rolls back every write made in that block.
 */
class GameRepository(internal val db: LocalDatabase, internal val beforeCommit: () -> Unit = {}) {
    val teams: Flow<List<TeamEntity>> get() = db.dao().teams()

    suspend fun importAppleBackup(input: ByteArray): AppleImportReceipt {
        // Parsing and export happen before the transaction opens, so a malformed backup throws
        // without touching the database.
        val source = AppleSourceBackup.prepare(input)
        val original = source.export()
        val importedGames = source.games()
        val importedTeams = source.teams()
        return db.withTransaction {
            // The source digest is the backup's primary key, so finding a row means this backup
            // was imported before.
            val duplicate = db.dao().appleBackup(source.digest)
            if (duplicate != null) {
                // A stored backup with the same digest but different original bytes is rejected
                // rather than overwritten.
                require(duplicate.original.contentEquals(original)) { "同编号备份内容冲突，原资料未修改" }
                val knownSource = verifyAppleSource(duplicate)
                // A re-import only succeeds if every game from the verified source is still mapped
                // to this backup and still equals the stored payload. The comparison uses JSON
                // elements, so key order in the stored text does not matter.
                knownSource.games(duplicate.id).forEach { game ->
                    val mapping = db.dao().appleGameSource(game.id)
                    require(mapping?.backupID == duplicate.id) { "来源映射缺失，未覆盖现有资料" }
                    val stored = db.dao().game(game.id) ?: error("来源比赛缺失，未覆盖现有资料")
                    val expected = gameJson.encodeToJsonElement(Game.serializer(), game)
                    require(expected == gameJson.parseToJsonElement(stored.payload)) { "来源与比赛不一致，未覆盖现有资料" }
                }
                // The third argument is true on this duplicate path and false on the fresh-import
                // path below.
                return@withTransaction AppleImportReceipt(duplicate.id, duplicate.gameCount, true, source.currentTeamID)
            }
            val existingGames = db.dao().allGames()
            // Locale.ROOT lowercasing makes "ABC" and "abc" collide no matter what the device
            // locale is.
            val existingGameIDs = existingGames.map { it.id.lowercase(Locale.ROOT) }.toSet()
            require(importedGames.none { it.id.lowercase(Locale.ROOT) in existingGameIDs }) { "本机已存在同编号比赛，整批未导入" }
            // Operation IDs are collected from three places: existing games' journals, their
            // history revisions and the operations table. All are lowercased so an imported record
            // cannot reuse any of them.
            val existingOperations = (
                existingGames.flatMap { originalRecords(decode(it)) }.map { it.id } +
                    db.dao().allOperations().map { it.id }
            ).mapTo(LinkedHashSet()) { it.lowercase(Locale.ROOT) }
            require(importedGames.flatMap(::originalRecords).none {
                it.id.lowercase(Locale.ROOT) in existingOperations
            }) { "本机已存在同编号比赛操作，整批未导入" }
            // identicalIsDuplicate = true lets a team already stored with identical content be
            // skipped; any other clash still aborts.
            insertRosters(importedTeams, identicalIsDuplicate = true)
            // Original and current start as the same bytes; verifyAppleSource later validates
            // lineage between these two columns.
            db.dao().insertAppleBackup(
                AppleBackupEntity(
                    id = source.digest,
                    name = source.name,
                    gameCount = importedGames.size,
                    original = original,
                    current = original,
                )
            )
            importedGames.forEach { game ->
                db.dao().insertGame(
                    GameEntity(
                        game.id,
                        gameJson.encodeToString(Game.serializer(), game),
                        game.revision,
                        game.updatedAt,
                        4,
                    )
                )
                db.dao().insertAppleGameSource(AppleGameSourceEntity(game.id, source.digest))
                // distinct() keeps one index row per ID when the same record appears both in the
                // journal and in a history revision.
                originalRecords(game).map { it.id.lowercase(Locale.ROOT) }.distinct().forEach { operation ->
                    db.dao().insertAppleOriginalOperation(AppleOriginalOperationEntity(operation, game.id))
                }
            }
            beforeCommit()
            AppleImportReceipt(source.digest, importedGames.size, false, source.currentTeamID)
        }
    }

    suspend fun appleBackupSummaries(): List<AppleBackupSummary> = db.dao().appleBackupSummaries()

    suspend fun exportAppleBackup(id: String, original: Boolean = false): ByteArray =
        db.withTransaction {
            val backup = db.dao().appleBackup(id) ?: error("来源备份不存在")
            // With original = true the raw bytes are re-parsed and re-checked against the stored
            // digest. Otherwise the export comes from the lineage-validated current data.
            if (original) {
                val source = AppleSourceBackup.prepare(backup.original)
                require(source.digest == backup.id) { "原始来源校验失败" }
                source.export()
            } else {
                verifyAppleSource(backup).export()
            }
        }

    // Example: a journal of 3 records plus two history revisions holding 2 previous records each
    // gives 7 entries, possibly with repeated IDs.
    private fun originalRecords(game: Game): List<RecordedCommand> =
        game.journal + game.historyRevisions.flatMap { it.previousRecords }

    internal fun verifyAppleSource(source: AppleBackupEntity): AppleSourceBackup {
        val original = AppleSourceBackup.prepare(source.original)
        // The stored digest, name and game count must all match a fresh parse of the original
        // bytes before the lineage check runs.
        require(
            original.digest == source.id &&
            original.name == source.name &&
            original.games().size == source.gameCount
        ) { "原始来源或摘要校验失败，已停止写入" }
        return AppleSourceBackup.validateLineage(source.original, source.current)
    }

    suspend fun importRosters(rosters: List<Team>): Unit = db.withTransaction {
        // identicalIsDuplicate = false means any existing team with a matching ID fails the whole
        // import, even if identical.
        insertRosters(rosters, identicalIsDuplicate = false)
        beforeCommit()
    }

    private suspend fun insertRosters(rosters: List<Team>, identicalIsDuplicate: Boolean) {
        require(rosters.isNotEmpty()) { "备份中没有球队名单" }
        // Uniqueness inside the batch compares exact IDs; comparison against stored teams below is
        // case-insensitive.
        require(rosters.map { it.id }.distinct().size == rosters.size) { "球队编号冲突" }
        val players = rosters.flatMap { it.players }
        require(players.map { it.id }.distinct().size == players.size) { "球员编号冲突" }
        val existingTeams = db.dao().allTeams()
        val existing = existingTeams.associateBy { it.id.lowercase(Locale.ROOT) }
        val imported = rosters.filter { team ->
            require(team.source == "local" && team.name.isNotBlank())
            team.players.forEach { Roster.validate(it) }
            // A team with no stored counterpart is kept for insertion. A matching one passes only
            // in duplicate mode and only if its exact ID, name, opponent flag and JSON payload are
            // identical; it is then filtered out.
            val current = existing[team.id.lowercase(Locale.ROOT)] ?: return@filter true
            require(
                identicalIsDuplicate && current.id == team.id && current.name == team.name &&
                    current.isOpponent == team.isOpponent &&
                    gameJson.parseToJsonElement(current.payload) == gameJson.encodeToJsonElement(Team.serializer(), team)
            ) { "同编号球队或名单存在差异，整批未导入且没有覆盖原资料" }
            false
        }
        // Only teams that will actually be inserted have their players checked against every
        // stored team's players.
        val existingPlayerIDs = existingTeams.flatMap {
            gameJson.decodeFromString(Team.serializer(), it.payload).players
        }.map { it.id.lowercase(Locale.ROOT) }.toSet()
        require(imported.flatMap { it.players }.none { it.id.lowercase(Locale.ROOT) in existingPlayerIDs }) {
            "本机已存在同编号球员，未导入任何名单"
        }
        // Inserts run only after every team and player check above has passed.
        imported.forEach { roster ->
            db.dao().insertTeam(
                TeamEntity(
                    roster.id,
                    roster.name,
                    gameJson.encodeToString(Team.serializer(), roster),
                    roster.isOpponent,
                )
            )
        }
    }

    internal suspend fun teamArchiveRows(): List<TeamArchiveEntity> = db.dao().allTeamArchives()

    internal suspend fun teamArchiveRow(id: String): TeamArchiveEntity? = db.dao().teamArchive(id)

    internal suspend fun importTeamArchives(rows: List<TeamArchiveEntity>) {
        // Archive import runs inside a transaction, so a failure there leaves no partial rows.
        db.withTransaction { importTeamArchivesStep(rows) }
    }

    suspend fun exportDeviceBackup(currentTeamID: String?): ByteArray =
        db.withTransaction { exportDeviceBackupStep(currentTeamID) }

    suspend fun restoreDeviceBackup(bytes: ByteArray): String? {
        val backup = AndroidDeviceBackup.decode(bytes)
        return db.withTransaction {
            // Restore is only allowed into a database where all seven tables are empty; otherwise
            // nothing is written.
            require(
                db.dao().allTeams().isEmpty() &&
                    db.dao().allGames().isEmpty() &&
                    db.dao().allOperations().isEmpty() &&
                    db.dao().allCorrectionDrafts().isEmpty() &&
                    db.dao().allAppleBackups().isEmpty() &&
                    db.dao().allAppleGameSources().isEmpty() &&
                    db.dao().allTeamArchives().isEmpty()
            ) { "本机已有资料，未覆盖任何数据" }
            backup.teamArchives.forEach {
                // Base64 decoding throws IllegalArgumentException on bad input, which rolls back
                // rows already inserted.
                db.dao().insertTeamArchive(TeamArchiveEntity(it.id, Base64.getDecoder().decode(it.original)))
            }
            backup.teams.forEach { db.dao().insertTeam(TeamEntity(it.id, it.name, it.payload, it.isOpponent)) }
            backup.games.forEach { db.dao().insertGame(GameEntity(it.id, it.payload, it.revision, it.updatedAt, it.payloadVersion)) }
            backup.operations.forEach {
                db.dao().insertOperation(OperationEntity(it.id, it.gameID, it.action, it.baseRevision, it.createdAt))
            }
            backup.drafts.forEach {
                db.dao().insertCorrectionDraft(CorrectionDraftEntity(it.gameID, it.payload, it.updatedAt))
            }
            backup.appleBackups.forEach {
                db.dao().insertAppleBackup(
                    AppleBackupEntity(
                        it.id, it.name, it.gameCount,
                        Base64.getDecoder().decode(it.original), Base64.getDecoder().decode(it.current)
                    )
                )
            }
            backup.appleSources.forEach {
                db.dao().insertAppleGameSource(AppleGameSourceEntity(it.gameID, it.backupID))
            }
            // The original-operation index is not read from the backup. It is rebuilt from each
            // Apple backup's original bytes, the same way importAppleBackup builds it.
            backup.appleBackups.forEach { source ->
                AppleSourceBackup.prepare(Base64.getDecoder().decode(source.original))
                    .games(source.id)
                    .forEach { game ->
                        originalRecords(game).map { it.id.lowercase(Locale.ROOT) }.distinct().forEach { operation ->
                            db.dao().insertAppleOriginalOperation(AppleOriginalOperationEntity(operation, game.id))
                        }
                    }
            }
            beforeCommit()
            // Returns the backup's current team ID, which may be null.
            backup.currentTeamID
        }
    }

    val games: Flow<List<GameEntity>> get() = db.dao().games()

    suspend fun deleteGame(id: String, revision: Long): Unit = db.withTransaction {
        val row = db.dao().game(id) ?: throw IllegalArgumentException("比赛已不存在")
        // check throws IllegalStateException when the caller's revision is stale; a missing row
        // throws IllegalArgumentException instead.
        check(row.revision == revision) { "比赛已更新，请重新核对后删除" }
        // Games mapped to an imported Apple backup cannot be deleted one at a time.
        require(db.dao().appleGameSource(id) == null) { "这场比赛属于完整导入档案，暂不能单独删除；原档案和备份已保留。" }
        // Dependent rows (draft, original-operation index, source mapping, operations) are removed
        // before the game row itself.
        db.dao().deleteCorrectionDraft(id)
        db.dao().deleteGameOriginalOperations(id)
        db.dao().deleteGameSource(id)
        db.dao().deleteGameOperations(id)
        db.dao().deleteGameRow(id)
        beforeCommit()
    }

    // Runs without a transaction and without calling beforeCommit.
    suspend fun createTeam(name: String, roster: String, isOpponent: Boolean = false): Team {
        require(name.trim().isNotEmpty()) { "请填写球队名称" }
        val players = parseRoster(roster)
        val team = Team(UUID.randomUUID().toString(), name.trim(), players, isOpponent)
        db.dao().insertTeam(
            TeamEntity(team.id, team.name, gameJson.encodeToString(Team.serializer(), team), isOpponent)
        )
        return team
    }

    suspend fun createGame(
        own: Team,
        opponentName: String,
        roster: String,
        mode: GameMode,
        ownIsHome: Boolean,
        rules: Rules = Rules(mode),
        scheduledAt: Long? = null,
    ): Game {
        // Only local, non-archived teams can start a game here.
        require(own.source == "local" && !own.archived) {
            "共享球队请通过授权同步入口创建比赛"
        }
        require(opponentName.trim().isNotEmpty()) { "请填写对手名称" }
        require(rules.mode == mode)
        // Example: a slow-pitch team of 12 players with 3 archived has 9 active players, so it
        // fails the 10-player minimum.
        val minimumPlayers = if (mode == GameMode.slowPitch) 10 else 9
        val opponent = Team(
            UUID.randomUUID().toString(), opponentName.trim(), parseRoster(roster), true
        )
        require(
            own.players.count { !it.archived } >= minimumPlayers &&
                opponent.players.size >= minimumPlayers
        ) { "双方至少需要 $minimumPlayers 名球员" }
        // Archived players are dropped so they never appear in the created game.
        val activeOwn = own.copy(
            players = own.players.filter { !it.archived }
        )
        require(!own.archived)
        // ownIsHome decides which team goes home and which goes away; own.id is passed separately
        // either way.
        val game = MatchFactory.create(
            UUID.randomUUID().toString(),
            if (ownIsHome) activeOwn else opponent,
            if (ownIsHome) opponent else activeOwn,
            rules,
            own.id,
            scheduledAt,
        )
        // The opponent team and the game are inserted together, so a failure leaves neither row.
        // The game is built before this, so validation errors never open a transaction.
        db.withTransaction {
            db.dao().insertTeam(TeamEntity(opponent.id, opponent.name, gameJson.encodeToString(Team.serializer(), opponent), true))
            db.dao().insertGame(GameEntity(game.id, gameJson.encodeToString(Game.serializer(), game), game.revision, System.currentTimeMillis(), 4))
            beforeCommit()
        }
        return game
    }

    suspend fun createPreparedGame(prepared: Game): Game = createPreparedGameTransaction(prepared, fromSnapshot = false, observationOnly = false)

    suspend fun createSharedRosterGame(prepared: Game): Game = createPreparedGameTransaction(prepared, fromSnapshot = true, observationOnly = false)

    suspend fun createObservationGame(prepared: Game): Game = createPreparedGameTransaction(prepared, fromSnapshot = false, observationOnly = true)

    private suspend fun createPreparedGameTransaction(prepared: Game, fromSnapshot: Boolean, observationOnly: Boolean): Game =
        db.withTransaction { preparedGameTransaction(prepared, observationOnly, fromSnapshot) }

    suspend fun configureScheduledGame(
        candidate: Game,
        baseRevision: Long,
        operationID: String = UUID.randomUUID().toString(),
    ): Game {
        val payload = gameJson.encodeToString(Game.serializer(), candidate)
        // Decode the encoded candidate so the applied game matches the signature payload.
        val game = gameJson.decodeFromString(Game.serializer(), payload)
        // The signature is the "schedule-setup:" prefix followed by the exact payload that was
        // decoded into game.
        return mutate(game.id, baseRevision, operationID, "schedule-setup:$payload", reduce = { configureScheduledGame(game, it) })
    }

    suspend fun updateRoster(team: Team): Unit = db.withTransaction {
        // Teams that appear in any Apple backup's current data cannot be edited here.
        db.dao().allAppleBackups().forEach { source ->
            require(AppleSourceBackup.prepare(source.current).teams().none { it.id == team.id }) {
                "iOS 导入球队的名单编辑尚未支持，原始备份及名单未修改"
            }
        }
        val existingRow = db.dao().team(team.id) ?: error("球队不存在")
        val existing = gameJson.decodeFromString(Team.serializer(), existingRow.payload)
        require(existing.source == "local") { "共享球队请通过授权同步入口管理" }
        // The edit cannot change a team's source or opponent flag, and the name must be non-blank.
        require(
            team.source == existing.source &&
            team.isOpponent == existing.isOpponent && team.name.isNotBlank()
        )
        require(team.players.map { it.id }.distinct().size == team.players.size)
        // Players may be archived but never removed. Every existing player ID must still be
        // present in the new list.
        require(existing.players.all { player -> team.players.any { it.id == player.id } }) {
            "请归档球员，保留稳定身份"
        }
        team.players.forEach { Roster.validate(it) }
        // Archiving is checked only on the transition from not archived to archived. Every stored
        // game is decoded, and the team must not be home or away in any game that is not final.
        if (team.archived && !existing.archived) {
            db.dao().allGames().map { decode(it) }.forEach { game ->
                require(game.isFinal || (game.home.id != team.id && game.away.id != team.id)) {
                    "球队有未结束比赛或赛程，请先处理比赛再移除球队"
                }
            }
        }
        db.dao().updateTeam(
            TeamEntity(team.id, team.name, gameJson.encodeToString(Team.serializer(), team), team.isOpponent)
        )
        beforeCommit()
    }

    suspend fun createRoster(name: String, shortName: String, city: String, isOpponent: Boolean): Team {
        require(name.isNotBlank())
        // A blank short name falls back to the trimmed full name; the roster starts empty.
        val team = Team(UUID.randomUUID().toString(), name.trim(), emptyList(), isOpponent, city.trim(), shortName.trim().ifBlank { name.trim() })
        db.dao().insertTeam(
            TeamEntity(team.id, team.name, gameJson.encodeToString(Team.serializer(), team), isOpponent)
        )
        return team
    }

    suspend fun pitch(
        gameID: String,
        action: PitchAction,
        baseRevision: Long,
        operationID: String = UUID.randomUUID().toString(),
    ): Game {
        // The signature is the action's enum name, and the same action is also passed as a "pitch"
        // Command for appleCommand.
        return mutate(gameID, baseRevision, operationID, action.name, appleCommand = Command("pitch", action), reduce = pitchReducer(action, operationID))
    }

    suspend fun command(
        gameID: String,
        command: Command,
        baseRevision: Long,
        operationID: String = UUID.randomUUID().toString(),
    ): Game {
        // The serialized command JSON serves as the signature.
        return mutate(gameID, baseRevision, operationID, gameJson.encodeToString(Command.serializer(), command), appleCommand = command, reduce = { command(it, command, operationID) })
    }

    suspend fun undo(gameID: String, baseRevision: Long, operationID: String = UUID.randomUUID().toString()): Game =
        mutate(gameID, baseRevision, operationID, "undo", reduce = ::undoGame)

    suspend fun redo(gameID: String, baseRevision: Long, operationID: String = UUID.randomUUID().toString()): Game =
        mutate(gameID, baseRevision, operationID, "redo", reduce = ::redoGame)

    @Serializable
    private data class CorrectionRequest(
        val index: Int,
        val replacement: Command?,
        val reason: String,
        val acceptContext: Boolean,
    )

    suspend fun correct(
        gameID: String,
        index: Int,
        replacement: Command?,
        reason: String,
        baseRevision: Long,
        acceptContext: Boolean = false,
        operationID: String = UUID.randomUUID().toString(),
    ): Game {
        val request = CorrectionRequest(
            index, replacement, reason, acceptContext
        )
        return mutate(
            gameID, baseRevision, operationID,
            gameJson.encodeToString(CorrectionRequest.serializer(), request),
            reduce = { correct(it, index, replacement, reason, acceptContext) },
        )
    }

    suspend fun loadCorrectionDraft(gameID: String): CorrectionDraft? =
        db.dao().correctionDraft(gameID)?.let {
            // check throws IllegalStateException if the stored draft's gameID differs from the row
            // key.
            gameJson.decodeFromString(CorrectionDraft.serializer(), it.payload).also { draft ->
                check(draft.gameID == gameID)
            }
        }

    suspend fun saveCorrectionDraft(draft: CorrectionDraft): Unit = db.withTransaction {
        // Drafts are refused for Apple-linked games, whether the link comes from the source
        // mapping table or from the game's own appleSourceID.
        require(db.dao().appleGameSource(draft.gameID) == null) {
            "iOS 导入比赛的纠错转换尚未支持，草稿未覆盖原记录"
        }
        val game = db.dao().game(draft.gameID)?.let { decode(it) }
            ?: error("比赛不存在，草稿未覆盖原资料")
        require(game.appleSourceID == null) {
            "比赛具有 iOS 来源标记，不能直接写入本机纠错草稿"
        }
        // Example: a draft with base revision 7 saves against a game at revision 9, but not
        // against one at revision 6.
        require(draft.baseRevision <= game.revision)
        db.dao().saveCorrectionDraft(
            CorrectionDraftEntity(
                draft.gameID, gameJson.encodeToString(CorrectionDraft.serializer(), draft), System.currentTimeMillis()
            )
        )
    }

    suspend fun discardCorrectionDraft(gameID: String) {
        // Runs without a transaction and without beforeCommit; deleting a missing draft is left to
        // the DAO.
        db.dao().deleteCorrectionDraft(gameID)
    }

    // clearDraft = true asks mutateGame to drop the draft together with the committed correction.
    suspend fun saveCorrection(draft: CorrectionDraft, operationID: String = UUID.randomUUID().toString()): Game =
        mutate(
            draft.gameID,
            draft.baseRevision,
            operationID,
            gameJson.encodeToString(CorrectionDraft.serializer(), draft),
            clearDraft = true,
            reduce = { commitCorrection(it, draft) },
        )

    private suspend fun mutate(
        gameID: String,
        base: Long,
        operationID: String,
        signature: String,
        reduce: suspend (Game) -> Game,
        clearDraft: Boolean = false,
        appleCommand: Command? = null,
    ): Game = db.withTransaction {
        // mutateGame takes these arguments in a different order than mutate declares them.
        mutateGame(operationID, gameID, signature, base, reduce, appleCommand, clearDraft)
    }

    internal suspend fun syncPreparedLineupProfiles(prepared: Game, committed: Game) {
        // Only records before the cursor count, so records past the cursor are ignored.
        val records = committed.journal.take(committed.cursor).map { it.command }
        // Lineup updates are grouped by side and merged by player ID; associateBy keeps the last
        // update per ID. Example: two home lineups updating p1 yield one command carrying only the
        // second update. A side with no updates is dropped.
        val changes = records.filter { it.kind == "lineup" }
            .groupBy { it.homeSide }
            .flatMap { (homeSide, commands) ->
                commands.flatMap { it.playerUpdates.orEmpty() }
                    .associateBy { it.id }
                    .values
                    .toList()
                    .let { updates ->
                        if (updates.isEmpty()) emptyList() else listOf(Command("lineup", homeSide = homeSide, playerUpdates = updates))
                    }
            }
        changes.forEach { syncLineupProfiles(prepared, it) }
    }

    internal suspend fun syncLineupProfiles(prepared: Game, command: Command) {
        val updates = command.playerUpdates.orEmpty()
        if (updates.isEmpty()) return
        require(command.kind == "lineup") { "球员资料更正必须随阵容保存" }
        // A lineup command whose homeSide is null fails here with IllegalArgumentException.
        val home = requireNotNull(command.homeSide)
        val originalTeam = if (home) prepared.home else prepared.away
        require(
            updates.map { it.id }.distinct().size == updates.size &&
                updates.all { update -> originalTeam.players.any { it.id == update.id } }
        ) {
            "更正球员身份不属于本队"
        }
        updates.forEach { update ->
            Roster.validate(update)
            val original = originalTeam.players.first { it.id == update.id }
            // Each update must equal the prepared game's player in every identity field. The
            // stored roster therefore ends up holding the prepared game's values.
            require(
                original.name == update.name &&
                    original.chineseName == update.chineseName &&
                    original.englishName == update.englishName &&
                    original.number == update.number &&
                    original.jerseyNumbers == update.jerseyNumbers
            ) { "球员资料与本场阵容不一致，未写入名单" }
        }
        // Non-local teams, missing rows and stored teams that are no longer local are skipped
        // silently rather than rejected.
        if (originalTeam.source != "local") return
        val row = db.dao().team(originalTeam.id) ?: return
        val team = gameJson.decodeFromString(Team.serializer(), row.payload)
        if (team.source != "local") return
        db.dao().allAppleBackups().forEach { source ->
            require(AppleSourceBackup.prepare(source.current).teams().none { it.id == team.id }) {
                "iOS 导入球队的名单更正尚未支持，比赛与名单未修改"
            }
        }
        // The stored roster must still contain every updated player, even though the prepared game
        // already vouched for them.
        require(updates.all { update -> team.players.any { it.id == update.id } }) {
            "球队名单已变化，请重新核对球员身份"
        }
        val players = team.players.map { player ->
            updates.firstOrNull { it.id == player.id }?.let { update ->
                player.copy(
                    name = update.name,
                    number = update.number,
                    englishName = update.englishName,
                    jerseyNumbers = update.jerseyNumbers,
                    chineseName = update.chineseName,
                )
            } ?: player
        }
        val updatedTeam = team.copy(players = players)
        // The row is updated with only a new payload; its name and opponent flag are kept.
        db.dao().updateTeam(row.copy(payload = gameJson.encodeToString(Team.serializer(), updatedTeam)))
    }

    companion object {
        fun decode(entity: GameEntity): Game {
            // Payload versions 1 through 5 are accepted; any other version throws
            // IllegalStateException before parsing.
            check(entity.payloadVersion in 1..5) {
                "比赛格式较新，原资料已保留，请使用兼容版本"
            }
            val game = gameJson.decodeFromString(Game.serializer(), entity.payload)
            // Version 5 is used exactly when scheduledSetupPending is true, and the revision
            // column must equal the payload's own revision.
            check(game.scheduledSetupPending == (entity.payloadVersion == 5))
            check(game.revision == entity.revision)
            game.validate()
            return game
        }

        fun parseRoster(text: String): List<Player> =
            Roster.parse(text)
    }
}
