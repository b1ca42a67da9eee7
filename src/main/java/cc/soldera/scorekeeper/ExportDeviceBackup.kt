/*
 * Builds a device backup by reading the DAO's lists of teams, games, operations, correction
 * drafts, Apple backups, Apple game sources and team archives, copying each row into its matching
 * Device type, and passing one DeviceSnapshot to AndroidDeviceBackup.encode, whose bytes are
 * returned.
 */
package cc.soldera.scorekeeper

import java.util.Base64

suspend fun GameRepository.exportDeviceBackup(currentTeamID: String?): ByteArray {
    val teams = db.dao().allTeams().map {
        DeviceTeam(it.id, it.name, it.payload, it.isOpponent)
    }
    val games = db.dao().allGames().map {
        DeviceGame(
            it.id, it.payload, it.revision,
            it.updatedAt, it.payloadVersion
        )
    }
    val operations = db.dao().allOperations().map {
        DeviceOperation(it.id, it.gameID, it.action, it.baseRevision, createdAt = it.createdAt)
    }
    val drafts = db.dao().allCorrectionDrafts().map {
        DeviceDraft(it.gameID, it.payload, it.updatedAt)
    }
    val appleBackups = db.dao().allAppleBackups().map {
        DeviceAppleBackup(
            it.id, it.name, it.gameCount,
            Base64.getEncoder().encodeToString(it.original),
            Base64.getEncoder().encodeToString(it.current)
        )
    }
    val appleSources = db.dao().allAppleGameSources().map {
        DeviceAppleSource(it.gameID, it.backupID)
    }
    val teamArchives = db.dao().allTeamArchives().map {
        DeviceTeamArchive(it.id, Base64.getEncoder().encodeToString(it.original))
    }
    // A null currentTeamID goes into the snapshot unchanged.
    return AndroidDeviceBackup.encode(
        DeviceSnapshot(
            currentTeamID = currentTeamID,
            teams = teams,
            games = games,
            operations = operations,
            drafts = drafts,
            appleBackups = appleBackups,
            appleSources = appleSources,
            teamArchives = teamArchives
        )
    )
}
