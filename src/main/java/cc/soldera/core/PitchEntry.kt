/*
 * Defines an immutable record that kotlinx.serialization can encode and decode, in which only id
 * and text are required.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

/**
 * When decoding, any absent field takes its default, so input holding only id and text yields kind
 * "pitch", inning 1, isTop true, at 0, incomplete false, null optionals and empty collections.
 */
@Serializable
data class PitchEntry(
    val id: String,
    val action: PitchAction? = null,
    val text: String,
    val kind: String = "pitch",
    val notation: String = "",
    val batterID: String? = null,
    val pitcherID: String? = null,
    val outcome: Outcome? = null,
    val decisions: List<Decision> = emptyList(),
    val observation: Observation? = null,
    val participants: List<Participant> = emptyList(),
    val inning: Int = 1,
    val isTop: Boolean = true,
    val at: Long = 0,
    val before: Situation? = null,
    val after: Situation? = null,
    val incomplete: Boolean = false,
    val reviewNote: String? = null,
    val reviewedAt: Long? = null,
    val runnerOwnersBefore: Map<String, String> = emptyMap(),
    val unearnedBefore: Set<String> = emptySet(),
    val automaticBefore: Set<String> = emptySet(),
)
