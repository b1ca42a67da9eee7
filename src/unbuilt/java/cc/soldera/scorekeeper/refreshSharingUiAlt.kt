/*
 * Public suspending wrapper that passes straight through to the sharing UI's refresh.
 */
package cc.soldera.scorekeeper

suspend fun refreshSharingUiAlt(ui: SharingUi) {
    ui.refresh()
}
