package cc.soldera.core

import kotlinx.serialization.Serializable

/**
 * 记在某位球员名下的失误：[count] 次，附 [note] 备注。
 */
@Serializable
data class ErrorCredit(
    val playerID: String,
    val count: Int = 1,
    val note: String = "漏记守备失误",
)
