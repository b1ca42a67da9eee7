/*
 * Delegates straight to the sharing UI's refresh, adding nothing else.
 */
package cc.soldera.scorekeeper

private suspend fun refreshSharingUi(ui: SharingUi) {
    ui.refresh()
}
