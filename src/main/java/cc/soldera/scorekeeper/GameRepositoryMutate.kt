/*
 * Commits one change to a stored game, keyed by an operation ID so that a retried call does not
 * apply the change twice. Games linked to an iOS backup are changed by verifying that backup,
 * appending the command to it and reading the game back out of it. Other games are changed by
 * running the reduce callback on the upgraded decoded game. Both paths must raise the revision by
 * exactly one before the operation record and snapshot are written, lineup profiles are synced and
 * the draft is cleared.
 */
package cc.soldera.scorekeeper

import cc.soldera.core.Command
import cc.soldera.core.Game
import cc.soldera.core.MatchEngine
import cc.soldera.core.gameJson

/** 统一提交比赛修改：iOS 导入的比赛先经来源备份验证并追加命令，再写入比赛快照。 */
internal suspend fun GameRepository.mutateGame(
    operationID: String,
    gameID: String,
    signature: String,
    baseRevision: Long,
    reduce: suspend (Game) -> Game,
    appleCommand: Command?,
    clearDraft: Boolean,
): Game {
    require(operationID.isNotBlank())
    val entity = db.dao().game(gameID) ?: error("比赛不存在，原资料未修改")
    // A reused operation ID must match the game, signature and base revision exactly; it then
    // returns the current stored game and writes nothing.
    db.dao().operation(operationID)?.let { previous ->
        require(previous.gameID == gameID && previous.action == signature && previous.baseRevision == baseRevision) { "同一操作编号不能修改内容" }
        return GameRepository.decode(entity)
    }
    // The lowercased ID is checked against original operation IDs imported from iOS history.
    require(db.dao().appleOriginalOperation(operationID.lowercase()) == null) { "操作编号与已导入的原始历史重复，未写入" }
    // This is an optimistic revision check: a base of 7 against a stored revision of 8 fails.
    check(entity.revision == baseRevision) { "比赛已更新，请核对后重试" }
    val link = db.dao().appleGameSource(gameID)
    // The backup link and the game's appleSourceID must both be absent, or must both name the same
    // backup.
    require((link == null && GameRepository.decode(entity).appleSourceID == null) || (
        link != null && GameRepository.decode(entity).appleSourceID == link.backupID
    )) { "比赛来源映射缺失或不一致，已停止写入" }
    val game = if (link != null) {
        val command = requireNotNull(appleCommand) { "这场 iOS 导入比赛的此项历史操作尚不能无损转换，原记录未修改" }
        require(command.playerUpdates.isNullOrEmpty() && command.lineupReplacements.isNullOrEmpty()) {
            "这场 iOS 导入比赛的球员资料更正／阵容替补尚未支持无损转换，原记录与名单未修改"
        }
        val storedBackup = db.dao().appleBackup(link.backupID) ?: error("比赛来源缺失，原资料未修改")
        val backup = verifyAppleSource(storedBackup)
        val backupGame = backup.games(storedBackup.id).single { it.id == gameID }
        // 备份中的比赛须与本地快照完全一致；任何差异都中止操作。
        require(gameJson.encodeToJsonElement(Game.serializer(), backupGame) == gameJson.parseToJsonElement(entity.payload)) { "比赛与来源备份不一致，已停止写入" }
        // A command time of zero or less is replaced with the current time.
        val updated = backup.appendCommand(gameID, command.copy(at = command.at.takeIf { it > 0 } ?: System.currentTimeMillis()), operationID)
        db.dao().updateAppleBackup(storedBackup.copy(current = updated.export()))
        updated.games(storedBackup.id).single { it.id == gameID }
    } else reduce(MatchEngine.upgradeLegacy(GameRepository.decode(entity)))
    // For example, a stored revision of 7 accepts only 8 from either path.
    check(game.revision == entity.revision + 1) { "记录版本无效，原资料未修改" }
    db.dao().insertOperation(OperationEntity(operationID, gameID, signature, baseRevision, System.currentTimeMillis()))
    val payload = gameJson.encodeToString(Game.serializer(), game)
    // The payload version is 5 while scheduled setup is pending, and 4 otherwise.
    val payloadVersion = if (game.scheduledSetupPending) 5 else 4
    db.dao().updateGame(GameEntity(gameID, payload, game.revision, System.currentTimeMillis(), payloadVersion))
    // Profiles are synced whenever appleCommand is given, even if the game is not linked.
    if (appleCommand != null) syncLineupProfiles(game, appleCommand)
    if (clearDraft) db.dao().deleteCorrectionDraft(gameID)
    beforeCommit()
    return game
}
