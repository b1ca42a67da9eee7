package cc.soldera.core

import kotlinx.serialization.json.Json

/**
 * Replies of the team, live and launch-screen services; they may carry fields a class does not
 * hold (the create reply's recoveryVersion, the recovery redeem's role and memberID).
 */
object TeamDirectoryJson {
    val format = Json { ignoreUnknownKeys = true }
}
