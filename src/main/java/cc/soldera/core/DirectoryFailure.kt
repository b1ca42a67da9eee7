/*
 * Serializable record of a failed operation: its identifier, numeric status and code string.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

@Serializable
data class DirectoryFailure(
    val operationID: String,
    val status: Int,
    val code: String,
)
