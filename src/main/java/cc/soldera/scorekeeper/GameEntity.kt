/*
 * Room row in the games table, keyed by id, storing a payload string with revision and update-time
 * numbers.
 */
package cc.soldera.scorekeeper

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "games")
data class GameEntity(
    @PrimaryKey val id: String,
    val payload: String,
    val revision: Long,
    val updatedAt: Long,
    @ColumnInfo(defaultValue = "1") val payloadVersion: Int = 1,
)
