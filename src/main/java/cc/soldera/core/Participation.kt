/*
 * Checks a batting order and a position-to-player fielding map against the game rules, failing via
 * require.
 */
package cc.soldera.core

object Participation {
    fun validate(rules: Rules, order: List<String>, positions: Map<Int, String>, dh: String?) {
        // No repeated batters; positions are exactly 1..fielders, each held by a different player.
        require(order.distinct() == order && positions.keys == (1..rules.fielders).toSet() && positions.values.distinct().size == rules.fielders) { "请核对打序与守备人数" }
        if (rules.mode == GameMode.slowPitch) {
            // Slow pitch: at least 10 batters, every fielder bats, no DH.
            require(order.size >= 10 && positions.values.all { order.contains(it) } && dh == null) { "慢垒十名守备员必须全部在打序，额外打者不重复守备" }
            return
        }
        if (dh == null) {
            require(order.size == 9 && order.toSet() == positions.values.toSet()) { "未启用 DH 时，九名守备员须全部参与打序" }
            return
        }
        // With a DH, either the DH is also the position-1 player batting two-way, or the DH does
        // not field and bats in place of position 1.
        require(
            rules.dhEnabled && order.size == 9 && order.contains(dh) &&
                ((rules.twoWayEnabled && dh == positions[1] && order.toSet() == positions.values.toSet()) ||
                    (!positions.values.contains(dh) && order.toSet() == positions.filterKeys { it != 1 }.values.toSet() + dh))
        ) { "请核对 DH、投手与打序的对应关系" }
    }
}
