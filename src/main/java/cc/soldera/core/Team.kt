/*
 * Holds one team and its players as a serializable record, with defaults for the optional fields.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

/**
 * shortName copies name only when the team is built, so later renames leave shortName unchanged.
 */
@Serializable
data class Team(
    val id: String,
    var name: String,
    var players: List<Player>,
    val isOpponent: Boolean = false,
    var city: String = "",
    var shortName: String = name,
    var archived: Boolean = false,
    var source: String = "local",
)
