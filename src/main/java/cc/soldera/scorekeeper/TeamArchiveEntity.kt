/*
 * Room row in team_archives, keyed by id and holding the raw archive bytes.
 */
package cc.soldera.scorekeeper

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "team_archives")
data class TeamArchiveEntity(
    @PrimaryKey val id: String,
    val original: ByteArray,
)
