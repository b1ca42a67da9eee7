/*
 * Serializable lineup entry holding a position plus a player's ID, name and number.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

@Serializable
data class Participant(val position: Int, val playerID: String, val name: String, val number: String)
