/*
 * Pairs a title and message text with a no-argument callback.
 */
package cc.soldera.scorekeeper

data class SharingConfirmation(val title: String, val message: String, val action: () -> Unit)
