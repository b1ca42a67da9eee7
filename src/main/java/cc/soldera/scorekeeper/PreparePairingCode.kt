/*
 * Returns the pairing code the sharing API prepares for a label.
 */
package cc.soldera.scorekeeper

internal suspend fun preparePairingCode(api: AndroidTeamSharing, label: String): String = api.preparePairing(label)
