/*
 * Holds a parsed team archive: its manifest, records and integrity summary.
 */
package cc.soldera.core

import kotlinx.serialization.json.JsonObject

class AppleTeamArchive(val manifest: JsonObject, val records: List<JsonObject>, val summary: AppleTeamArchiveIntegrityResult)
