package cc.soldera.core

import kotlinx.serialization.Serializable

/**
 * 一次撤销所对应的修订记录：撤销前的检查点、当时的过往记录，以及被撤销的操作与摘要。
 */
@Serializable
data class HistoryRevision(
    val id: String,
    val at: Long,
    val reason: String,
    /** 撤销前的检查点。 */
    val previousCheckpoint: String,
    /** 撤销时刻记录过的命令。 */
    val previousRecords: List<RecordedCommand>,
    /** 本次撤销涉及的操作 ID。 */
    val appliedOperationIDs: Set<String>,
    /** 本次撤销的摘要。 */
    val summary: List<String>
)
