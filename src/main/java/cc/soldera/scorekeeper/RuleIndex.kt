package cc.soldera.scorekeeper

// Pages extracted from a file, together with the file's SHA-256 hash.
data class RuleIndex(val sha256: String, val pages: List<RulePage>)
