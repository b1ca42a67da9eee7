package cc.soldera.core

import kotlinx.serialization.Serializable

/**
 * Information about a [command] that was recorded.
 */
@Serializable
data class RecordedCommand(
    val id: String,
    val command: Command,
    val batterID: String,
    val bases: List<String?>,
    val acceptContext: Boolean = false,
    val context: HistoryContext? = null,
    val inserted: Boolean = false,
    val edited: Boolean = false,
    val additionalErrors: List<ErrorCredit> = listOf(),
    val statisticsRuling: StatisticsRuling? = null
)
