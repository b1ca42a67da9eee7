package cc.soldera.core

import kotlinx.serialization.Serializable

/**
 * Result of a batted ball. Serialized by constant name; title is the Chinese text the iOS files
 * also carry, notation the scorebook mark, and outCount the outs the batter's result stands for.
 */
@Serializable
enum class Outcome(val title: String, val notation: String, val outCount: Int = 0) {
    single("一垒安打", "1B"), double_("二垒安打", "2B"), triple("三垒安打", "3B"), homeRun("本垒打", "HR"),
    error("对方失误", "E"), fieldersChoice("野手选择", "FC"), runnerTagOut("触杀其他跑者", "TO"),
    groundOut("地滚出局", "GO", 1), flyOut("高飞出局", "F", 1), lineOut("平飞球接杀", "L", 1),
    foulFlyOut("界外飞球接杀", "FF", 1), infieldFly("内野高飞必死", "IF", 1), doublePlay("双杀", "DP", 2),
    triplePlay("三杀", "TP", 3), sacrificeBunt("牺牲触击", "SH", 1), sacrificeFly("牺牲高飞", "SF", 1),
    pendingOut("出局待确认", "OUT?", 1), pending("待确认", "?"), other("其他", "OTHER");

    val isHit: Boolean get() = this in listOf(single, double_, triple, homeRun)
}
