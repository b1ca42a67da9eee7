/*
 * Serializable record pairing a pending match-control request with its shared match document
 * response.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

@Serializable
data class CompletedMatchControl(
    val request: PendingMatchControl,
    val response: SharedMatchDocument,
)
