/*
 * Pairs a pending final archive request with its shared match document; toString shows only the
 * request's id and revision.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

@Serializable
data class FinalArchiveReceipt(
    val request: PendingFinalArchive,
    val document: SharedMatchDocument,
) {
    override fun toString(): String = "FinalArchiveReceipt(id=${request.id}, revision=${request.localRevision})"
}
