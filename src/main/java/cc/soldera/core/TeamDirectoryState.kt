/*
 * Holds one snapshot of a team directory client's state as a kotlinx.serialization data class: the
 * device ID, the directory, a pending request with its completion, failure and review data, cached
 * rosters and matches, pairing and recovery material, and string-keyed maps that track match
 * control, watches and final archives. Several of these come as pending and receipt map pairs.
 * Every property is a val, so a changed state is a new instance.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so TeamDirectoryState() is an empty state with null references,
 * false flags and empty lists and maps. With kotlinx.serialization, a property missing from the
 * input decodes to its default, so input that omits watchLinks, for example, still decodes, with
 * an empty map.
 */
@Serializable
data class TeamDirectoryState(
    val deviceID: String? = null,
    val directory: TeamDirectory? = null,
    val pending: PendingDirectoryRequest? = null,
    val lastCompletion: DirectoryCompletion? = null,
    val requiresRecoveryReview: Boolean = false,
    val retainedSecrets: List<DirectoryCompletion> = emptyList(),
    val profiles: Map<String, CachedTeamRoster> = emptyMap(),
    val bindings: List<SharedTeamBinding> = emptyList(),
    val lastFailure: DirectoryFailure? = null,
    val reviewedRequests: List<ReviewedDirectoryRequest> = emptyList(),
    val matches: Map<String, CachedSharedMatch> = emptyMap(),
    val matchCursors: Map<String, Long> = emptyMap(),
    val matchPending: Map<String, PendingMatchControl> = emptyMap(),
    val matchReceipts: Map<String, CompletedMatchControl> = emptyMap(),
    val pairing: SavedDevicePairing? = null,
    val outgoingPairing: DevicePairing? = null,
    val recoveryCards: List<SavedManagementCard> = emptyList(),
    val fixedInvitations: Map<String, FixedTeamInvitation> = emptyMap(),
    val incomingLinks: List<IncomingTeamLink> = emptyList(),
    val recoveryWork: List<PreservedRecoveryWork> = emptyList(),
    val credentialExpired: Boolean = false,
    val reconnectRequestID: String? = null,
    val watchPending: Map<String, PendingMatchWatch> = emptyMap(),
    val watchReceipts: Map<String, CompletedMatchWatch> = emptyMap(),
    val watchLinks: Map<String, MatchWatchLink> = emptyMap(),
    val watchFailures: Map<String, DirectoryFailure> = emptyMap(),
    val finalArchivePending: Map<String, PendingFinalArchive> = emptyMap(),
    val finalArchiveReceipts: Map<String, FinalArchiveReceipt> = emptyMap(),
) {
    // Only the pending request kind and the review flag are shown; every other
    // field is left out of the string form.
    override fun toString(): String =
        "TeamDirectoryState(pending=${pending?.kind}, requiresRecoveryReview=$requiresRecoveryReview)"
}
