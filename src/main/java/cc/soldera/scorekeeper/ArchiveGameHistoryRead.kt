/*
 * Hands a stored JSON object to AppleArchiveHistory.read for decoding.
 */
package cc.soldera.scorekeeper

import cc.soldera.core.AppleArchiveHistory
import kotlinx.serialization.json.JsonObject

internal suspend fun archiveGameHistoryRead(stored: JsonObject): AppleArchiveHistory = AppleArchiveHistory.read(stored)
