/*
 * Holds one serializable record for every command, told apart by the kind string; only kind is
 * required, and each other field is either nullable with a null default or has a fixed default, so
 * a command fills in just the fields it uses. As a data class it gets value equality and copy.
 */
package cc.soldera.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is needed because EncodeDefault is an experimental kotlinx.serialization API. When
 * decoding, keys missing from the input take the declared defaults, so runnerBases becomes [2] and
 * wasThrown becomes true, while a missing kind makes decoding fail.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class Command(
    val kind: String,
    val pitch: PitchAction? = null,
    val outcome: Outcome? = null,
    val decisions: List<Decision>? = null,
    val fielding: Fielding? = null,
    val observation: Observation? = null,
    val timingRunCounts: Boolean? = null,
    val runnerKind: String? = null,
    val playerID: String? = null,
    val replacementID: String? = null,
    val position: Int? = null,
    val homeSide: Boolean? = null,
    val order: List<String>? = null,
    val positions: Map<Int, String>? = null,
    val text: String = "",
    val flag: Boolean = false,
    val wasThrown: Boolean = true,
    val penaltyApplied: Boolean = true,
    val at: Long = 0,
    val situation: Situation? = null,
    val earnedRuns: Int? = null,
    val runsBattedIn: Int? = null,
    val previousDisposition: String = "notApplicable",
    val battingCredit: Outcome? = null,
    val adjudication: Ruling? = null,
    val rules: Rules? = null,
    val dateMillis: Long? = null,
    val timeZoneID: String = "Asia/Shanghai",
    val recordingMethod: String? = null,
    val timeUnknown: Boolean = false,
    val designatedHitterID: String? = null,
    val secondPlayerID: String? = null,
    val secondReplacementID: String? = null,
    val secondPosition: Int? = null,
    val runnerBases: List<Int> = listOf(2),
    val eventID: String? = null,
    val reviewNote: String? = null,
    val participantSnapshots: List<Participant>? = null,
    // Written only when set, even if the format encodes defaults.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val playerUpdates: List<Player>? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val lineupReplacements: Map<String, String>? = null,
)
