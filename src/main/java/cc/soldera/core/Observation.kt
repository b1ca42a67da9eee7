/*
 * Serializable batted-ball record whose validate throws IllegalArgumentException on the first
 * broken rule, then passes the rules on to its fielding check.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

@Serializable
data class Observation(
    val type: String = "unknown",
    val precision: String = "unknown",
    val region: String? = null,
    val x: Double? = null,
    val y: Double? = null,
    val fielding: Fielding? = null
) {
    fun validate(rules: Rules) {
        require(type in listOf("ground", "hardGround", "line", "fly", "popup", "bunt", "unknown")) { "击球类型无效" }
        require(!(rules.mode == GameMode.slowPitch && type == "bunt")) { "成人慢垒不能记录触击" }
        // Each precision allows one location form: a named region with no point, a point with both
        // coordinates finite in 0..1, or neither; e.g. point (0.5, 1.2) fails.
        val valid = when (precision) {
            "region" -> region in listOf("infieldLeft", "infieldMiddle", "infieldRight", "left", "center", "right", "foulLeft", "foulRight") && x == null && y == null
            "point" -> region == null && x != null && y != null && x.isFinite() && y.isFinite() && x in 0.0..1.0 && y in 0.0..1.0
            "unknown" -> region == null && x == null && y == null
            else -> false
        }
        require(valid) { "请核对击球位置" }
        fielding?.validate(rules)
    }
}
