/*
 * Suspending wrapper that passes straight through to the sharing UI's refresh.
 */
package cc.soldera.scorekeeper

internal suspend fun refreshSharingUi(ui: SharingUi) {
    ui.refresh()
}
