/*
 * Serializable link kinds whose lower-case names appear verbatim in IncomingTeamLink.url.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

@Serializable
enum class IncomingTeamLinkKind { join, pair }
