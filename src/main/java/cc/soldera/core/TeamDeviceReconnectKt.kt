/*
 * Marks authorization expired. It keeps the directory's recovery epoch, or makes a new random UUID
 * if there is none, and clears directory and pending.
 */
package cc.soldera.core

import java.util.UUID

fun TeamDirectoryState.withExpiredAuthorization(): TeamDirectoryState {
    val epoch = directory?.recoveryEpoch ?: UUID.randomUUID().toString()
    return preservingRecoveryWork(epoch).copy(
        directory = null,
        pending = null,
        credentialExpired = true
    )
}
