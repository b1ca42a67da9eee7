/*
 * Watch actions, each carrying a resource string that can differ from its name.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

@Serializable
enum class MatchWatchAction(val resource: String) {
    access("access"),
    viewer("viewers"),
    invitation("viewer-invitations"),
    ticket("member-ticket"),
    live("live"),
}
