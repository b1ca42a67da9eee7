/*
 * Holds one serializable roster player; the init block passes each field except archived to
 * appleUUID, teamText or teamNumbers, so every instance, including one built by new(), runs those
 * checks.
 */
package cc.soldera.core

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class SharedRosterPlayer(
    val id: String,
    val sourceID: String,
    val chineseName: String,
    val englishName: String,
    val numbers: List<String>,
    val archived: Boolean? = null,
) {
    companion object {
        fun new(
            chineseName: String,
            englishName: String,
            numbers: List<String>,
        ): SharedRosterPlayer {
            // id and sourceID get separate random UUIDs, and archived is set to false rather than
            // left at its null default.
            return SharedRosterPlayer(
                id = UUID.randomUUID().toString(),
                sourceID = UUID.randomUUID().toString(),
                chineseName = chineseName,
                englishName = englishName,
                numbers = numbers,
                archived = false,
            )
        }
    }

    init {
        appleUUID(id)
        appleUUID(sourceID)
        teamText(chineseName)
        teamText(englishName)
        teamNumbers(numbers)
    }
}
