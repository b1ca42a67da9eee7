/*
 * Defines a Room table that links each stored id to a game row. The game row cannot be deleted
 * while any of these rows still point at it.
 */
package cc.soldera.scorekeeper

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "apple_original_operations",
    foreignKeys = [ForeignKey(GameEntity::class, ["id"], ["gameID"], onDelete = ForeignKey.RESTRICT)],
    indices = [Index("gameID")],
)
data class AppleOriginalOperationEntity(
    @PrimaryKey val id: String,
    val gameID: String,
)
