/*
 * Wraps the raw JSON of a shared match and exposes its fields as getters that re-read the JSON on
 * every access. ID strings pass through appleUUID. The init block touches every required field, so
 * construction throws if a key is missing, has the wrong JSON type, or fails appleUUID, and it
 * also checks the revision, epoch and digest format. SharedMatchHandoff and
 * SharedHandoffComparableConflict are plain records alongside it.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

@Serializable
data class SharedMatchDocument(val raw: JsonObject) {
    val id: String get() = appleUUID(raw.getValue("id").jsonPrimitive.content)
    val teamID: String get() = appleUUID(raw.getValue("teamID").jsonPrimitive.content)
    val revision: Long get() = raw.getValue("serverRevision").jsonPrimitive.long
    val writerEpoch: Long get() = raw.getValue("writerEpoch").jsonPrimitive.long
    val writerDeviceID: String get() = appleUUID(raw.getValue("writerDeviceID").jsonPrimitive.content)
    val digest: String get() = raw.getValue("digest").jsonPrimitive.content
    val deleted: Boolean get() = raw.getValue("deleted").jsonPrimitive.boolean
    val canWrite: Boolean get() = raw.getValue("canWrite").jsonPrimitive.boolean
    /**
     * A missing key and an explicit JSON null both give null here and for handoff.
     */
    val payload: JsonObject? get() = raw["payload"]?.takeUnless { it == JsonNull }?.jsonObject
    val handoff: JsonObject? get() = raw["handoff"]?.takeUnless { it == JsonNull }?.jsonObject

    // Reads every required field once so that a malformed document fails on construction.
    init {
        id
        teamID
        writerDeviceID
        // responsibleMemberID has no getter but is still validated.
        appleUUID(raw.getValue("responsibleMemberID").jsonPrimitive.content)
        // Revision and epoch must be at least 1, and the digest must be exactly 64 lowercase hex
        // characters; an uppercase digest fails.
        require(revision > 0 && writerEpoch > 0 && digest.matches(Regex("[a-f0-9]{64}")))
        deleted
        canWrite
        // A present handoff must carry all three ID fields in a form appleUUID accepts.
        handoff?.let { handoffObject -> listOf("id", "sourceDeviceID", "targetDeviceID").forEach { appleUUID(handoffObject.getValue(it).jsonPrimitive.content) } }
        payload?.let { appleUUID(it.getValue("id").jsonPrimitive.content) }
    }

    /**
     * Shows only identity and version fields instead of dumping the whole raw JSON.
     */
    override fun toString(): String =
        "SharedMatchDocument(id=$id, revision=$revision, writerEpoch=$writerEpoch)"
}

@Serializable
data class SharedMatchHandoff(
    val id: String,
    val sourceDeviceId: String,
    val sourceSubmittedAt: ApplePlistDate,
    val targetDeviceId: String,
    val createdByUserIdentifier: String,
    val createdAt: ApplePlistDate,
    val acceptedSharedRevision: Long,
    val acceptedSharedRevisionDigest: String,
)

data class SharedHandoffComparableConflict(
    val matchID: String,
    val winnerDeviceID: String,
    val loserDeviceID: String,
    val losingRemovalEventID: String,
    val losingDeviceSequenceBeforeWipe: Long,
    val remoteDigest: String,
)
