/*
 * Each metric pairs a display label with its StatsCategory; lowFirst is true only for ERA, WHIP
 * and ERRORS, where a smaller number is the better result in baseball.
 */
package cc.soldera.scorekeeper

enum class StatsMetric(val label: String, val category: StatsCategory, val lowFirst: Boolean = false) {
    AVG("打率 AVG", StatsCategory.BATTING), OPS("攻击指数 OPS", StatsCategory.BATTING),
    HITS("安打 H", StatsCategory.BATTING), HOMERS("本垒打 HR", StatsCategory.BATTING),
    RBI("打点 RBI", StatsCategory.BATTING), STOLEN("盗垒 SB", StatsCategory.BATTING),
    /**
     * The optional third argument sets lowFirst; entries that omit it keep false.
     */
    PA("打席 PA", StatsCategory.BATTING), ERA("防御率 ERA", StatsCategory.PITCHING, true),
    WHIP("每局被上垒率 WHIP", StatsCategory.PITCHING, true), SO("三振 SO", StatsCategory.PITCHING),
    IP("投球局数 IP", StatsCategory.PITCHING), PITCHES("用球数 P", StatsCategory.PITCHING),
    FPCT("守备率 FPCT", StatsCategory.FIELDING), PO("刺杀 PO", StatsCategory.FIELDING),
    ASSISTS("助杀 A", StatsCategory.FIELDING), ERRORS("失误 E", StatsCategory.FIELDING, true),
    DOUBLE_PLAYS("参与双杀 DP", StatsCategory.FIELDING)
}
