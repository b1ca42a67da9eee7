/*
 * Only forwards to the UI's refresh and returns whatever that call returns.
 */
package cc.soldera.scorekeeper

private suspend fun refreshSharingScreen(ui: SharingUi) = ui.refresh()
