package cc.soldera.scorekeeper

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** Links a stored game to the iOS backup it was imported from. */
@Entity(
    tableName = "apple_game_sources",
    foreignKeys = [
        ForeignKey(GameEntity::class, ["id"], ["gameID"], onDelete = ForeignKey.RESTRICT),
        ForeignKey(AppleBackupEntity::class, ["id"], ["backupID"], onDelete = ForeignKey.RESTRICT),
    ],
    indices = [Index("backupID")],
)
data class AppleGameSourceEntity(
    @PrimaryKey val gameID: String,
    val backupID: String,
)
