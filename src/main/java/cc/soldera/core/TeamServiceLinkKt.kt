/*
 * Previews an invitation while holding the storage monitor: parse, refresh, refuse during recovery
 * review, then ask the client.
 */
@file:JvmName("TeamServiceLinkKt")

package cc.soldera.core

public fun TeamDirectorySession.invitationPreview(input: String): TeamInvitationPreview = synchronized(storage.monitor) {
    val code = TeamServiceLink.invitation(input)
    refresh()
    check(!storage.load().requiresRecoveryReview) { "请先核对恢复后的资料" }
    client.preview(code)
}
