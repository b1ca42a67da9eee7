package cc.soldera.scorekeeper

import cc.soldera.core.Outcome

/**
 * Title and detail text paired with an Outcome.
 */
internal data class ProductCause(
    val title: String,
    val detail: String,

    val outcome: Outcome,
)
