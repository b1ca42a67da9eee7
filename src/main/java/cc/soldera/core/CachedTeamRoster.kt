/*
 * Bundles a shared team profile with member ID, nullable access epoch and recovery epoch for
 * kotlinx serialization.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

@Serializable
data class CachedTeamRoster(
    val profile: SharedTeamProfile,
    val memberID: String,
    val accessEpoch: Long?,
    val recoveryEpoch: String
)
