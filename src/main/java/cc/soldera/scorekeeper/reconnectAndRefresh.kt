/*
 * Reconnects team sharing, then refreshes the UI after the reconnect call returns.
 */
package cc.soldera.scorekeeper

internal suspend fun reconnectAndRefresh(
    sharing: AndroidTeamSharing,
    ui: SharingUi,
) {
    sharing.reconnect(true)
    ui.refresh()
}
