package cc.soldera.core

import kotlinx.serialization.json.Json

/**
 * The one format for stored games, commands, teams and drafts. Defaults are written, so every
 * stored record and iOS state carries its full counters; keys this version doesn't know are
 * skipped when reading.
 */
val gameJson = Json { encodeDefaults = true; ignoreUnknownKeys = true }
