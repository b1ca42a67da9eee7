package cc.soldera.scorekeeper

/** An iOS backup without its bytes, for listing. */
data class AppleBackupSummary(val id: String, val name: String, val gameCount: Int)
