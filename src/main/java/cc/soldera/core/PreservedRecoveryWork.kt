/*
 * Holds a serializable snapshot of saved recovery work tied to epochs, and checks its identifiers
 * and timestamp when built.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

@Serializable
data class PreservedRecoveryWork(
    val id: String,
    val previousEpoch: String?,
    val recoveryEpoch: String,
    val savedAt: Long,
    val directoryRequest: PendingDirectoryRequest? = null,
    val matchRequests: List<PendingMatchControl> = emptyList(),
    val matches: List<CachedSharedMatch> = emptyList(),
    val watchRequests: List<PendingMatchWatch> = emptyList(),
    val finalRequests: List<PendingFinalArchive> = emptyList(),
    val finalReceipts: List<FinalArchiveReceipt> = emptyList(),
) {
    /**
     * These checks run on every construction, deserialization included; previousEpoch goes through
     * appleUUID only when it is not null.
     */
    init {
        appleUUID(id)
        previousEpoch?.let { appleUUID(it) }
        appleUUID(recoveryEpoch)
        // A savedAt of zero or below throws IllegalArgumentException.
        require(savedAt > 0)
    }

    /**
     * Shows only the id and two list sizes, leaving out the entries themselves.
     */
    override fun toString(): String = "PreservedRecoveryWork(id=$id, matches=${matches.size}, controls=${matchRequests.size})"
}
