/*
 * Mutable, serializable tally of putouts, assists, errors and double plays, each starting at zero.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

@Serializable
data class FieldingLine(var putouts: Int = 0, var assists: Int = 0, var errors: Int = 0, var doublePlays: Int = 0)
