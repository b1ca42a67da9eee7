/*
 * Bundles a shared match document with member ID, nullable access epoch and recovery epoch for
 * kotlinx serialization.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

@Serializable
data class CachedSharedMatch(
    val document: SharedMatchDocument,
    val memberID: String,
    val accessEpoch: Long?,
    val recoveryEpoch: String
)
