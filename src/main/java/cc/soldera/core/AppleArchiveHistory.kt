/*
 * Holds a stored game's history arrays: play log, scoring events, plate appearances, correction
 * revisions and history-journal operations. read builds them from the validated "state" object.
 */
package cc.soldera.core

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

@Suppress("LongParameterList")
data class AppleArchiveHistory(
    val logs: List<JsonObject>,
    val events: List<JsonObject>,
    val appearances: List<JsonObject>,
    val operations: List<JsonObject>,
    val corrections: List<JsonObject>,
    val hasJournal: Boolean,
) {
    companion object {
        /**
         * Validation runs first. getValue throws if "state" is absent, and jsonObject throws on
         * any non-object element.
         */
        fun read(stored: JsonObject): AppleArchiveHistory {
            AppleStoredGameValidation.validate(stored)
            val state = stored.getValue("state").jsonObject
            // A missing or JSON-null historyJournal yields empty operations and hasJournal false.
            // A present journal must contain "operations".
            val journal = state["historyJournal"]?.takeUnless { it == JsonNull }?.jsonObject
            return AppleArchiveHistory(
                logs = state["playLog"].rows(),
                events = state["scoringEvents"].rows(),
                appearances = state["plateAppearances"].rows(),
                operations = journal?.getValue("operations")?.jsonArray.orEmpty().map { it.jsonObject },
                corrections = state["correctionRevisions"].rows(),
                hasJournal = journal != null,
            )
        }
        /**
         * Missing or null arrays become empty lists.
         */
        private fun JsonElement?.rows(): List<JsonObject> =
            this.takeUnless { it == null || it == JsonNull }?.jsonArray.orEmpty().map { it.jsonObject }
    }
}
