package cc.soldera.scorekeeper

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One roster row; payload holds the whole Team as JSON, name and isOpponent repeat it for queries.
 */
@Entity(tableName = "teams")
data class TeamEntity(
    @PrimaryKey val id: String,
    val name: String,
    val payload: String,
    val isOpponent: Boolean,
)
