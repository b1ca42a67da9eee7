package cc.soldera.scorekeeper

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An imported iOS backup: the bytes as imported and the bytes after later appends.
 */
@Entity(tableName = "apple_backups")
data class AppleBackupEntity(
    @PrimaryKey val id: String,
    val name: String,
    val gameCount: Int,
    val original: ByteArray,
    val current: ByteArray,
)
