/*
 * Serializable kinds of match-control request.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

@Serializable
enum class MatchControl {
    propose,
    accept,
    cancel,
    force
}
