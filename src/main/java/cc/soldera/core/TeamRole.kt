/*
 * Roles a team member can hold, serialized under their constant names.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

@Serializable
enum class TeamRole { admin, scorer, member }
