/*
 * Holds win, loss and tie counts with a display label.
 */
package cc.soldera.core

/** 焦点球队的胜、负、平场数。 */
data class HomeRecord(val wins: Int, val losses: Int, val ties: Int) {
    /** 展示用的战绩串；没有平局时不写平局数。 */
    val label: String
        get() = when {
            // All zero shows the no-record text.
            wins + losses + ties == 0 -> "暂无战绩"
            ties == 0 -> "${wins}胜 ${losses}负"
            else -> "${wins}胜 ${losses}负 ${ties}平"
        }
}
