package cc.soldera.core

import kotlinx.serialization.Serializable

/**
 * 已解散球队的记录。
 *
 * 构造时用 [appleUUID] 校验 [id]，并要求 [deletedAt] 非负、[expiresAt] 晚于 [deletedAt]。
 */
@Serializable
data class DissolvedTeam(
    val id: String,
    val name: String,
    val deletedAt: Long,
    val expiresAt: Long,
) {
    init {
        appleUUID(id)
        // Equal timestamps are rejected; a failed check throws IllegalArgumentException.
        require(deletedAt >= 0 && expiresAt > deletedAt)
    }
}
