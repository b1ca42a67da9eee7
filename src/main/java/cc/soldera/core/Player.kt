/*
 * Serializable player record whose jerseyNumbers default to a one-item list of the constructor's
 * number.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

@Serializable
data class Player(
    val id: String,
    var name: String,
    var number: String,
    var englishName: String = "",
    var position: Int = 0,
    var jerseyNumbers: List<String> = listOf(number),
    var chineseName: String? = null,
    var archived: Boolean = false,
)
