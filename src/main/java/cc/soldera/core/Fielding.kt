/*
 * Serializable fielding record for one play, listing positions on the route, assists and putouts
 * plus an optional error position and a status; validate checks it against the rules' fielder
 * count.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

@Serializable
data class Fielding(
    val route: List<Int> = emptyList(),
    val assists: List<Int> = emptyList(),
    val putouts: List<Int> = emptyList(),
    val errorPosition: Int? = null,
    val status: String = "recorded"
) {
    fun validate(rules: Rules) {
        require(status in listOf("recorded", "pending", "noFielding") && route.size <= 50) { "请核对守备路线" }
        val all = route + assists + putouts
        require(all.all { it in 1..rules.fielders }) { "请核对守备路线" }
        // A "recorded" play needs a non-empty route, while "noFielding" allows neither route nor
        // error; each failed check throws the same message.
        require((errorPosition == null || errorPosition in 1..rules.fielders) && (status != "recorded" || route.isNotEmpty()) && (status != "noFielding" || (route.isEmpty() && errorPosition == null))) { "请核对守备路线" }
    }
}
