/*
 * Room row recording one operation on a game; the RESTRICT foreign key blocks deleting a game that
 * still has operations, and gameID is indexed.
 */
package cc.soldera.scorekeeper

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "operations",
    foreignKeys = [ForeignKey(GameEntity::class, ["id"], ["gameID"], onDelete = ForeignKey.RESTRICT)],
    indices = [Index("gameID")],
)
data class OperationEntity(
    @PrimaryKey val id: String,
    val gameID: String,
    val action: String,
    val baseRevision: Long,
    val createdAt: Long
)
