/*
 * Serializable set of request kinds, whose constant names are also their serialized values.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

@Serializable
enum class DirectoryRequestKind {
    create, join, invite, leave, roster, member, revoke, security, fixedInvite
}
