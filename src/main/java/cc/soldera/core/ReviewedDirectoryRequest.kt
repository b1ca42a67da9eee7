/*
 * Pairs a pending directory request with its failure; kotlinx.serialization can encode it.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

@Serializable
data class ReviewedDirectoryRequest(
    val request: PendingDirectoryRequest,
    val failure: DirectoryFailure,
)
