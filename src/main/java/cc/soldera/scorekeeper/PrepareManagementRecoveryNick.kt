/*
 * Prepares management recovery from already parsed input, its preview and a chosen nickname,
 * returning the API's string result.
 */
package cc.soldera.scorekeeper

import cc.soldera.core.ManagementRecoveryInput
import cc.soldera.core.ManagementRecoveryStatus

suspend fun prepareManagementRecoveryNick(
    api: AndroidTeamSharing,
    parsed: ManagementRecoveryInput,
    preview: ManagementRecoveryStatus,
    nick: String,
): String = api.prepareManagementRecovery(parsed, preview, nick, true)
