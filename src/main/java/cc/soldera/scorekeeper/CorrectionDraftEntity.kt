/*
 * Room row holding one serialized correction draft per game, with its last update time.
 */
package cc.soldera.scorekeeper

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

/**
 * RESTRICT makes deleting a game fail while its draft row still exists.
 */
@Entity(
    tableName = "correction_drafts",
    foreignKeys = [ForeignKey(GameEntity::class, ["id"], ["gameID"], onDelete = ForeignKey.RESTRICT)],
)
data class CorrectionDraftEntity(
    @PrimaryKey val gameID: String,
    val payload: String,
    val updatedAt: Long,
)
