/*
 * Delegates directly to the sharing UI's refresh and does nothing else.
 */
package cc.soldera.scorekeeper

private suspend fun refreshSharingUi(ui: SharingUi) = ui.refresh()
