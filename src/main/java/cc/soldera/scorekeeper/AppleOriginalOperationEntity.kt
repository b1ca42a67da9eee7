package cc.soldera.scorekeeper

/**
 * Pairs an id with a gameID; both are non-null strings.
 */
data class AppleOriginalOperationEntity(
    val id: String,
    val gameID: String,
)
