/*
 * Builds PDF reports from scorekeeping data and hands a finished file to the Android share sheet.
 * There are four kinds: a team's season report, one player's report, a single game's box score,
 * and a play-by-play log that can also be exported as plain text. Each public export makes a
 * uniquely named file in the cache and opens a Writer. It then streams headings, metric cards and
 * tables into the Writer from top to bottom and saves. The Writer owns the PdfDocument, the
 * current page and a vertical cursor y that every drawing call advances, and it starts new pages
 * itself before content would reach the footer. Figures come from the core projections; this
 * object only selects and formats them.
 */
package cc.soldera.scorekeeper

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import cc.soldera.core.AppearanceProjection
import cc.soldera.core.BattingLine
import cc.soldera.core.Command
import cc.soldera.core.FieldingLine
import cc.soldera.core.Game
import cc.soldera.core.GameMode
import cc.soldera.core.MatchDates
import cc.soldera.core.PitchEntry
import cc.soldera.core.PitchingLine
import cc.soldera.core.Player
import cc.soldera.core.ProjectedAppearance
import cc.soldera.core.ReportStatisticsProjection
import cc.soldera.core.Rules
import cc.soldera.core.SeasonPlayerStatistics
import cc.soldera.core.SeasonStatistics
import cc.soldera.core.Situation
import cc.soldera.core.Team
import cc.soldera.core.addBatting
import cc.soldera.core.addFielding
import cc.soldera.core.addPitching
import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlin.math.ceil

object ReportExport {
    /**
     * Public, so it can be read outside this object; table() prints it beneath the header of any
     * table that has no rows.
     */
    const val emptyTableMessage = "暂无符合当前范围的记录。"
    /**
     * Inset in PDF points for the header, the footer and the text column; contentWidth is the page
     * width minus twice this value.
     */
    private const val margin = 36f
    /**
     * Navy is the default text and table-header color, green is the accent for rules, bases and
     * card labels, and secondary is used for muted text.
     */
    private val navy = Color.rgb(15, 41, 64)
    private val green = Color.rgb(26, 110, 82)
    private val secondary = Color.rgb(92, 109, 122)

    // Rates are printed without the leading zero, e.g. ".333".
    private fun number(value: Double?): String =
        value?.let { String.format(Locale.US, "%.3f", it).removePrefix("0") } ?: "-"

    /**
     * Lists every jersey number and falls back to the single number when the list is empty, e.g.
     * numbers 7 and 17 give "#7 / #17".
     */
    private fun playerNumbers(player: Player): String =
        player.jerseyNumbers.ifEmpty { listOf(player.number) }
            .joinToString(" / ") { "#$it" }
    private fun playerName(player: Player): String = "${playerNumbers(player)} ${player.name}"
    /**
     * Uses the game's local played-at time. When MatchDates returns null, the fallback text
     * contains no space, so callers that take substringBefore(' ') receive the whole fallback
     * instead of a date.
     */
    private fun gameDate(game: Game): String =
        MatchDates.localPlayedAt(game)?.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
            ?: "比赛时间未记录"

    /**
     * Builds one batting row in header order, 18 cells, and must stay in step with the batting
     * headers because table() requires equal sizes. Each rate is replaced by "-" when its
     * denominator is zero. OPS is OBP plus SLG, so .350 and .450 print as ".800".
     */
    private fun battingRow(label: String, games: Int, b: BattingLine): List<String> = listOf(
        label, games.toString(), b.plateAppearances.toString(), b.atBats.toString(), b.runs.toString(),
        b.hits.toString(), b.doubles.toString(), b.triples.toString(), b.homeRuns.toString(),
        b.runsBattedIn.toString(), b.walks.toString(), b.hitByPitch.toString(), b.strikeouts.toString(),
        b.stolenBases.toString(), number(if (b.atBats > 0) b.average else null),
        number(if (b.atBats + b.walks + b.hitByPitch + b.sacrifices > 0) b.onBasePercentage else null),
        number(if (b.atBats > 0) b.slugging else null),
        number(if (b.atBats > 0) b.onBasePercentage + b.slugging else null)
    )

    /**
     * Prints whole innings, a dot, then the leftover outs: 17 outs print as "5.2", not as a
     * decimal fraction.
     */
    private fun innings(p: PitchingLine): String =
        "${p.outsRecorded / 3}.${p.outsRecorded % 3}"
    private fun pitchingRow(label: String, p: PitchingLine): List<String> {
        // ERA on a seven-inning scale is earned runs × 7 × 3 / outs. Example: 4 ER over 18 outs
        // gives 84 / 18 = 4.67. Zero outs print "-".
        val era = if (p.outsRecorded > 0) String.format(Locale.US, "%.2f", p.earnedRuns * 21.0 / p.outsRecorded) else "-"
        // WHIP is also derived from outs: 9 walks plus hits over 18 outs gives 27 / 18 = 1.50.
        val whip = if (p.outsRecorded > 0) String.format(Locale.US, "%.2f", (p.walks + p.hits) * 3.0 / p.outsRecorded) else "-"
        // 14 cells, matching the 14 pitching headers in tables().
        return listOf(label, innings(p), p.battersFaced.toString(), p.hits.toString(), p.runs.toString(),
            p.earnedRuns.toString(), p.walks.toString(), p.hitByPitch.toString(), p.strikeouts.toString(),
            p.wildPitches.toString(), p.pitches.toString(), p.strikes.toString(), era, whip)
    }

    private fun fieldingRow(label: String, f: FieldingLine): List<String> {
        // Total chances are putouts + assists + errors. Fielding percentage is (PO + A) / TC, e.g.
        // 8 PO, 2 A and 1 E give 10 / 11 = ".909". Zero chances print "-".
        val chances = f.putouts + f.assists + f.errors
        return listOf(label, f.putouts.toString(), f.assists.toString(), f.errors.toString(),
            f.doublePlays.toString(), chances.toString(),
            number(if (chances > 0) (f.putouts + f.assists).toDouble() / chances else null))
    }

    /**
     * Players no longer on the current roster get a marker after their name, so their rows stay in
     * the table but are set apart.
     */
    private fun seasonLabel(stat: SeasonPlayerStatistics): String =
        playerName(stat.player) + if (stat.currentRoster) "" else "（历史）"

    /**
     * Draws up to three tables (batting, pitching, fielding), each only when its key is in
     * categories. The total row is labeled "合计", which table() recognizes for bold shading and for
     * keeping it on the same page as the row above, so both places must use the same label. An
     * empty title falls back to each section's default name. teamGames appears only in the G
     * column of the batting total.
     */
    private fun tables(
        w: Writer, players: List<SeasonPlayerStatistics>, teamGames: Int,
        pitchHidden: Boolean = false, title: String = "", compact: Boolean = false,
        includeTotal: Boolean = true, categories: Set<String> = setOf("batting", "pitching", "fielding")
    ) {
        // Team totals start as fresh zero lines and every player's line is added into them. They
        // are built no matter which categories get printed.
        val teamBatting = BattingLine()
        val teamPitching = PitchingLine()
        val teamFielding = FieldingLine()
        players.forEach {
            addBatting(teamBatting, it.batting)
            addPitching(teamPitching, it.pitching)
            addFielding(teamFielding, it.fielding)
        }

        // Every player gets a batting row, even with zero plate appearances. The total row is
        // appended only when requested and when there is at least one player.
        val battingRows = players.map { battingRow(seasonLabel(it), it.games, it.batting) } +
            if (includeTotal && players.isNotEmpty()) listOf(battingRow("合计", teamGames, teamBatting)) else emptyList()
        if ("batting" in categories) {
        w.table("${title.ifEmpty { "打击" }} · BATTING", listOf(
            "球员", "G", "PA", "AB", "R", "H", "2B", "3B", "HR", "RBI", "BB", "HBP",
            "SO", "SB", "AVG", "OBP", "SLG", "OPS"
        ), battingRows, listOf(4f) + List(17) { 1f }, compact = compact)
        // Caught stealing and sacrifices have no batting column, so players with either are
        // summarized in one muted sentence after the table. Nothing is printed when no player has
        // any.
        val runninngRecords = players
            .filter { it.batting.caughtStealing + it.batting.sacrifices > 0 }
            .joinToString("；") { "${seasonLabel(it)}：CS ${it.batting.caughtStealing}，SAC ${it.batting.sacrifices}" }
        if (runninngRecords.isNotEmpty()) {
            w.line("其他进攻记录：$runninngRecords", 9f, muted = true)
        }
        }

        if ("pitching" in categories) {
        // In coach-pitch scope, a one-line note replaces the whole pitching table.
        if (pitchHidden) {
            w.line("教练投手模式：投手数据不适用", 10f)
        } else {
            w.line("ERA 使用 7 局口径，按实际投手出局数计算；时间赛不按时长折算。", 9f, muted = true)
            // Only players whose pitching line differs from an empty PitchingLine get a row, so
            // non-pitchers don't fill the table with zeros. The total follows only when someone
            // pitched.
            val active = players.filter { it.pitching != PitchingLine() }
            val rows = active.map { pitchingRow(seasonLabel(it), it.pitching) } +
                if (includeTotal && active.isNotEmpty()) listOf(pitchingRow("合计", teamPitching)) else emptyList()
            w.table("${title.ifEmpty { "投手" }} · PITCHING", listOf(
                "投手", "IP", "BF", "H", "R", "ER", "BB", "HBP", "SO", "WP", "P", "S", "ERA", "WHIP"
            ), rows, listOf(4f) + List(13) { 1f }, compact = compact)
        }
        }

        if ("fielding" in categories) {
        // Uses the same filter as pitching: players with an all-zero fielding line are left out.
        val active = players.filter { it.fielding != FieldingLine() }
        val rows = active.map { fieldingRow(seasonLabel(it), it.fielding) } +
            if (includeTotal && active.isNotEmpty()) listOf(fieldingRow("合计", teamFielding)) else emptyList()
        w.table("${title.ifEmpty { "守备" }} · FIELDING", listOf("球员", "PO", "A", "E", "DP", "TC", "FPCT"), rows,
            listOf(4f, 1f, 1f, 1f, 1f, 1f, 1.5f), compact = compact)
        }
    }

    /**
     * Reports go into a "reports" folder under the app cache; check() throws IllegalStateException
     * if the folder neither exists nor can be created. The random UUID makes each export a new
     * file, so repeated exports never overwrite one another.
     */
    private fun file(context: Context, kind: String): File {
        val directory = File(context.cacheDir, "reports").apply { check(isDirectory || mkdirs()) }
        return File(directory, "SoldeRa-$kind-${UUID.randomUUID()}.pdf")
    }

    /**
     * Team season report. The first pages hold warnings, six metric cards, scope notes and a game
     * log. Then come the batting, pitching and fielding tables sorted by OPS, and finally the
     * legend. summary supplies every figure; isFiltered only changes wording.
     */
    fun team(
        context: Context,
        team: Team,
        year: Int,
        mode: GameMode?,
        summary: SeasonStatistics,
        isFiltered: Boolean = false
    ): File {
        val out = file(context, "team")
        // The scope is derived from the finished games and decides whether pitching is shown as
        // not applicable.
        val statisticsScope = ReportStatisticsProjection.scope(summary.games)
        Writer("ANNUAL REPORT / 球队年度报告", team.name, subtitle =
            "$year · ${if (isFiltered) "所选比赛统计" else "完整球队年度数据"} · ${summary.games.size} 场已结束比赛").use { w ->
            if (summary.incomplete > 0) {
                w.line("统计范围包含过程或责任待确认的比赛，统计可能不完整。",
                    10f, bold = true)
            }
            w.metrics(listOf(
                "比赛" to summary.games.size.toString(),
                "胜 / 负 / 平" to "${summary.wins} / ${summary.losses} / ${summary.ties}",
                "得分" to summary.runs.toString(),
                "失分" to summary.runsAllowed.toString(),
                "打率 AVG" to number(if (summary.batting.atBats > 0) summary.batting.average else null),
                "防御率 ERA" to eraText(summary.pitching)
            ))
            w.line("范围：本球队、本年度${if (isFiltered) "所选" else "全部"}已结束比赛与全部球员；不受页面搜索和排序影响。观赛、练习、未来安排及进行中比赛不计入。历史参赛球员仍保留贡献；旧版独立个人记录不计入球队汇总。", 9f, muted = true)
            if (mode != null) w.line("比赛模式：${mode.title}", 9f, muted = true)
            if (summary.pending > 0) {
                w.line("数据待复核：当前范围内有 ${summary.pending} 条待确认记录，数据可能在复核后变化。", 10f, bold = true)
            }
            // Each game is read from this team's side: being the home team decides which runs,
            // hits and errors count as "us". Equal runs print a tie, e.g. 5 : 5.
            w.table("比赛结果 · GAME LOG", listOf("日期", "对手", "主客", "结果", "比分（本队:对手）", "H", "E"), summary.games.map { g ->
                val us = if (g.home.id == team.id) g.homeRuns else g.awayRuns
                val them = if (g.home.id == team.id) g.awayRuns else g.homeRuns
                listOf(
                    gameDate(g).substringBefore(' '), (if (g.home.id == team.id) g.away else g.home).name,
                    if (g.home.id == team.id) "主场" else "客场", if (us == them) "平" else if (us > them) "胜" else "负",
                    "$us : $them", (if (g.home.id == team.id) g.homeHits else g.awayHits).toString(),
                    (if (g.home.id == team.id) g.homeErrors else g.awayErrors).toString()
                )
            }, listOf(1.8f, 4f, 1f, 1f, 2.8f, 1f, 1f))
            w.pageBreak()
            // Sorts by highest OPS first. Ties go by jersey number read as an integer, with
            // non-numeric numbers last, then by name and id, so equal values still sort the same
            // way every time.
            val players = summary.players.sortedWith(compareByDescending<SeasonPlayerStatistics> { it.batting.onBasePercentage + it.batting.slugging }
                .thenBy { it.player.number.toIntOrNull() ?: Int.MAX_VALUE }
                .thenBy { it.player.name }.thenBy { it.player.id })
            // One call per category lets batting sit on its own page while pitching and fielding
            // share the next page. Every call passes the season's game count for the total's G
            // column.
            tables(w, players, summary.games.size, statisticsScope.coachPitchOnly, "年度打击",
                includeTotal = true, categories = setOf("batting"))
            w.pageBreak()
            tables(w, players, summary.games.size, statisticsScope.coachPitchOnly, "年度投手",
                includeTotal = true, categories = setOf("pitching"))
            tables(w, players, summary.games.size, statisticsScope.coachPitchOnly, "年度守备",
                includeTotal = true, categories = setOf("fielding"))
            legend(w)
            w.save(out)
        }
        return out
    }

    /**
     * Uses the same seven-inning formula as pitchingRow; it returns text for the metric cards and
     * per-game rows.
     */
    private fun eraText(pitching: PitchingLine): String =
        if (pitching.outsRecorded > 0) {
            String.format(Locale.US, "%.2f", pitching.earnedRuns * 21.0 / pitching.outsRecorded)
        } else "-"

    /**
     * Player report for one season row over the chosen games. eligibleGameCount is only printed in
     * the subtitle as "selected / eligible".
     */
    fun player(
        context: Context,
        team: Team,
        year: Int,
        row: SeasonPlayerStatistics,
        games: List<Game> = emptyList(),
        eligibleGameCount: Int = row.games
    ): File {
        val out = file(context, "player")
        // The scope is computed from the games passed in, not from row.
        val statisticsScope = ReportStatisticsProjection.scope(games)
        val player = row.player
        Writer("PLAYER REPORT / 球员个人报告", player.name, subtitle =
            "${player.englishName} · ${playerNumbers(player)} · ${team.name} · $year\n范围：已选 ${row.games} / $eligibleGameCount 场比赛").use { w ->
            if (statisticsScope.incompleteGames > 0) {
                w.line("统计范围包含过程或责任待确认的比赛，统计可能不完整。",
                    10f, bold = true)
            }
            w.metrics(listOf(
                "已选比赛" to row.games.toString(),
                "打率 AVG" to number(if (row.batting.atBats > 0) row.batting.average else null),
                "安打 H" to row.batting.hits.toString(),
                "打点 RBI" to row.batting.runsBattedIn.toString(),
                "投球局数 IP" to innings(row.pitching),
                "刺杀 + 助杀" to (row.fielding.putouts + row.fielding.assists).toString()
            ))
            w.line("仅汇总当前选择的比赛，包含打击、投手和守备三个分类。", 9f, muted = true)
            if (statisticsScope.pendingRecords > 0) {
                w.line("所选比赛有 ${statisticsScope.pendingRecords} 条待确认记录，统计可能在复核后变化。", 10f, bold = true)
            }
            // A player with no selected games gets empty tables showing the empty-table message
            // instead of an all-zero row.
            val active = if (row.games > 0) listOf(row) else emptyList()
            // includeTotal is off because a one-player total would only repeat the row.
            tables(w, active, row.games, statisticsScope.coachPitchOnly,
                "所选范围打击", includeTotal = false, categories = setOf("batting"))
            tables(w, active, row.games, statisticsScope.coachPitchOnly,
                "所选范围投手", includeTotal = false, categories = setOf("pitching"))
            tables(w, active, row.games, statisticsScope.coachPitchOnly,
                "所选范围守备", includeTotal = false, categories = setOf("fielding"))
            w.pageBreak()
            w.table("逐场打击 · BATTING GAME LOG", listOf(
                "日期 / 对手 / 结果", "PA", "AB", "R", "H", "HR", "RBI", "BB", "SO", "AVG"
            ), games.map { game ->
                val b = game.batting[player.id] ?: BattingLine()
                listOf(
                    gameLabel(team, game), b.plateAppearances.toString(), b.atBats.toString(),
                    b.runs.toString(), b.hits.toString(), b.homeRuns.toString(),
                    b.runsBattedIn.toString(), b.walks.toString(), b.strikeouts.toString(),
                    number(if (b.atBats > 0) b.average else null)
                )
            }, listOf(5f) + List(9) { 1f })
            w.table("逐场投手 · PITCHING GAME LOG", listOf(
                "日期 / 对手 / 结果", "IP", "H", "R", "ER", "BB", "SO", "P", "ERA"
            ), games.map { game ->
                val p = game.pitching[player.id]
                val prefix = listOf(gameLabel(team, game))
                // Coach-pitch games print a not-applicable marker and games without a pitching
                // line print dashes. Every branch yields 8 cells, so each row matches the 9
                // headers.
                val values = when {
                    game.rules.mode == GameMode.coachPitch -> List(8) { "不适用" }
                    p == null -> List(8) { "-" }
                    else -> listOf(
                        innings(p), p.hits.toString(), p.runs.toString(), p.earnedRuns.toString(),
                        p.walks.toString(), p.strikeouts.toString(), p.pitches.toString(), eraText(p)
                    )
                }
                prefix + values
            }, listOf(5f) + List(8) { 1f })
            w.table("逐场守备 · FIELDING GAME LOG", listOf(
                "日期 / 对手 / 结果", "PO", "A", "E", "DP", "FPCT"
            ), games.map { game ->
                val f = game.fielding[player.id]
                // A missing fielding line prints five dashes. Otherwise FPCT follows the same rule
                // as fieldingRow, without a TC column.
                listOf(gameLabel(team, game)) + if (f == null) List(5) { "-" } else {
                    val chances = f.putouts + f.assists + f.errors
                    listOf(f.putouts.toString(), f.assists.toString(), f.errors.toString(),
                        f.doublePlays.toString(),
                        number(if (chances > 0) (f.putouts + f.assists).toDouble() / chances else null))
                }
            }, listOf(5f) + List(5) { 1f })
            legend(w)
            w.save(out)
        }
        return out
    }

    /**
     * Builds a three-line cell: the date, the opponent, and a result marker with the score from
     * this team's side, e.g. "6 : 3" for a win.
     */
    private fun gameLabel(team: Team, g: Game): String {
        val us = if (g.home.id == team.id) g.homeRuns else g.awayRuns
        val them = if (g.home.id == team.id) g.awayRuns else g.homeRuns
        val opponent = if (g.home.id == team.id) g.away else g.home
        return "${gameDate(g).substringBefore(' ')}\n${opponent.name}\n${if (us == them) "平" else if (us > them) "胜" else "负"} $us : $them"
    }

    /**
     * Summarizes the rules in one line: mode title, game length, the innings cap for timed games,
     * the fielder count, and for slow pitch the starting count and the foul rule. Example: a timed
     * 60-minute game with cap 7 shows the minutes text followed by an innings-cap segment for 7.
     */
    private fun rulesText(rules: Rules): String {
        val scale = if (rules.timed) {
            "时间赛 ${rules.timeLimitMinutes?.let { "$it 分钟" } ?: "时长待设置"}"
        } else "${rules.innings} 局"
        // takeIf drops the cap for untimed games, leaving an empty string.
        val limit = rules.takeIf { it.timed }?.inningsLimit?.let { " · 局数上限 $it" }.orEmpty()
        val slow = if (rules.mode == GameMode.slowPitch) {
            " · 初始 ${rules.initialStrikes} 好 ${rules.initialBalls} 坏 · " +
                if (rules.oneExtraFoul) "再允许一次界外，第二次出局" else "两好后界外直接出局"
        } else ""
        return "${rules.mode.title} · $scale$limit · ${rules.fielders} 人守备$slow"
    }

    /**
     * Printed at the end of every report to explain the table abbreviations. Its text states that
     * ERA uses seven innings and that IP decimals are outs, which matches innings() and eraText().
     */
    private fun legend(w: Writer) {
        w.line("统计口径与缩写", 11f, bold = true)
        w.line("比率按累计原始数据计算；ERA 按 7 局计算。IP 小数位为出局数，0.1 表示 1 人出局。\"-\" 表示未进行、无记录或无可用分母。DP 为球员参与双杀次数，合计不等同于球队双杀次数。", 8f, muted = true)
        w.line("G 场次 · PA 打席 · AB 打数 · R 得分/失分 · H 安打 · 2B/3B/HR 二垒/三垒/本垒打 · RBI 打点 · BB 保送 · HBP 触身球 · SO 三振 · SB/CS 盗垒/盗垒失败 · SAC 牺牲打 · AVG/OBP/SLG/OPS 打率/上垒率/长打率/攻击指数 · BF 面对打者 · ER 自责分 · WP 暴投 · P/S 用球/好球 · PO/A/E 刺杀/助杀/失误 · TC 守备机会 · FPCT 守备率", 8f, muted = true)
    }

    /**
     * Assigns a journal entry to a display category for the play-by-play table. A hit-by-pitch
     * entry counts as a pitch only with the continue notation. A runner entry counts as an out
     * only when its command's runnerKind is one of the listed out kinds. An illegal entry is a
     * batting event when the command has an outcome, a pitch when it has a pitch, and otherwise a
     * ruling. With a null command, runner entries count as running and illegal entries as rulings.
     * Unknown kinds fall into the generic game category.
     */
    internal fun eventCategory(e: PitchEntry, command: Command? = null): String = when (e.kind) {
        "hitByPitch" -> if (e.notation == "HBP-CONTINUE") "投球" else "击球"
        "intentionalWalk" -> "击球"
        "play" -> "击球"
        "runner" -> if (command?.runnerKind in setOf(
                "caughtStealing", "pickoff", "tagOut", "forceOut", "appealOut",
                "leftEarly", "missedBase", "outOfBasePath", "passedRunner", "runnerInterference",
                "runnerHitByBall", "coachAssistance"
            )) "出局" else "跑垒"
        "illegal" -> if (command?.outcome != null) "击球" else if (command?.pitch != null) "投球" else "判罚"
        "pitch" -> "投球"
        "foulBunt", "droppedThirdStrike" -> "出局"
        "correction", "situation", "review", "observe" -> "修正"
        "ruling", "violation" -> "判罚"
        "clock", "clockPause", "clockStart", "clockAdjust" -> "计时"
        "pinchRunner", "fielder", "pitcher", "position", "doubleSwitch", "batter", "lineup" -> "换人"
        "skipTB", "tiebreak" -> "延长／TB"
        else -> "比赛"
    }

    /**
     * Entry point for single-game exports. playByPlay selects the appearance log (file kind
     * "plays"); otherwise the box score is written (kind "game"). textOnly and appearanceID only
     * affect the play-by-play path.
     */
    fun game(
        context: Context, game: Game, playByPlay: Boolean,
        textOnly: Boolean = false, appearanceID: String? = null
    ): File {
        val out = file(context, if (playByPlay) "plays" else "game")
        if (playByPlay) writeAppearances(out, game, textOnly, appearanceID) else writeBoxScore(out, game)
        return out
    }

    private fun writeAppearances(out: File, game: Game, textOnly: Boolean, appearanceID: String?) {
        // Appearances are rebuilt from the game on each export. Commands are looked up by journal
        // id so eventCategory can inspect runner kinds and outcomes; associate keeps the last
        // command when an id repeats.
        val appearances = AppearanceProjection.build(game)
        val commandsByEntry = game.journal.associate { it.id to it.command }
        // A null appearanceID selects every appearance. A given id selects only the matching one,
        // and require() throws IllegalArgumentException when none matches.
        val selected = appearanceID?.let { id -> appearances.filter { it.id == id } } ?: appearances
        require(appearanceID == null || selected.isNotEmpty()) { "所选打席不存在" }
        val reportTitle = if (textOnly) {
            if (appearanceID == null) "逐打席文字简版" else "单打席文字简版"
        } else {
            if (appearanceID == null) "逐打席比赛速报" else "${appearanceSequence(selected.first())}速报"
        }
        // Text-only reports use portrait pages. Slow-pitch rules go into the subtitle of the full
        // version and onto a separate line in the text version.
        Writer(
            if (textOnly) "逐打席 / 文字简版" else "PLAY BY PLAY / 逐打席速报", reportTitle, portrait = textOnly,
            subtitle = "${game.away.name} vs ${game.home.name} · ${gameDate(game)} · ${if (game.isFinal) "已结束" else "进行中"}" +
                if (!textOnly && game.rules.mode == GameMode.slowPitch) " · ${rulesText(game.rules)}" else ""
        ).use { w ->
            if (textOnly && game.rules.mode == GameMode.slowPitch) w.line(rulesText(game.rules), 10f, muted = true)
            if (game.statisticsIncomplete || game.incompletePrefix) {
                w.line("过程或责任待确认 · 统计可能不完整", 10f, bold = true)
            }
            if (selected.isEmpty()) {
                w.line(if (textOnly) "暂无可导出的打席文字记录。" else "暂无可导出的逐打席记录",
                    if (textOnly) 11f else 16f, bold = !textOnly)
            } else if (textOnly) {
                // Each appearance becomes a heading plus a body of its text lines joined together.
                // A status is appended to the heading only when the appearance is unfinished or
                // has unconfirmed events.
                selected.forEach { appearance ->
                    val stateText = if (appearance.events.none { it.incomplete } && appearance.complete) ""
                    else " · ${appearanceStatus(appearances, appearance)}"
                    val heading = "${appearanceInning(appearance)} · ${appearanceSequence(appearance)} · ${playerLabelById(game, appearance.batterID)}$stateText"
                    val fullTextLines = ReportStatisticsProjection.textAppearance(game, appearance)
                    w.textRecord(heading, fullTextLines.joinToString("；").ifEmpty { "暂无文字描述。" })
                }
            } else {
            // The index page, with metric cards and an appearance table, is printed only when the
            // whole game is exported.
            if (appearanceID == null) {
                // Counts appearances with at least one unconfirmed event, which matches the first
                // check in appearanceStatus.
                val incomplete = appearances.count { past -> past.events.any { it.incomplete } }
                w.metrics(listOf(
                    "打席记录" to appearances.size.toString(),
                    "客队得分" to game.awayRuns.toString(),
                    "主队得分" to game.homeRuns.toString(),
                    "待确认打席" to incomplete.toString()
                ))
                w.line("按比赛时间顺序展示，主客队的打席分别从 1 累计，跨局继续。每个打席包含前后局面、逐球及跑垒记录；换人、计时、TB 和修正保留在发生位置。事件序号不等同于投球数。", 10f, muted = true)
                w.table("打席索引", listOf("打席 / 局次", "打者", "结果", "状态"), appearances.map { appearance ->
                    listOf((if (appearance.isTop) "客队" else "主队") + " ${appearance.sequence} · ${appearanceInning(appearance)}",
                        playerLabelById(game, appearance.batterID),
                        appearanceResult(appearance), appearanceStatus(appearances, appearance))
                }, listOf(1.8f, 2.3f, 6f, 1.8f))
            }
            // In a whole-game export each appearance starts on a new page after the index; a
            // single selected appearance stays on the first page.
            selected.forEachIndexed { index, appearance ->
                if (appearanceID == null || index > 0) w.pageBreak()
                val label = "${appearanceSequence(appearance)} · ${appearanceInning(appearance)} · ${playerLabelById(game, appearance.batterID)}"
                w.line(label, 17f, bold = true)
                w.line("${appearanceStatus(appearances, appearance)}  |  结果：${appearanceResult(appearance)}", 10f, bold = true)
                // The newest entry shows the live situation of the game.
                val endSituation = appearance.events.lastOrNull()?.let { entry ->
                    if (entry.id == game.entries.lastOrNull()?.id && entry.after != null) game.situation() else entry.after
                }
                // The before state comes from the first event and the after state from
                // endSituation. Either may be null, and situationPair then prints a not-recorded
                // card.
                w.situationPair(appearance.events.firstOrNull()?.before, endSituation, game)
                val detailTitle = "$label · 事件过程"
                w.table(detailTitle, listOf("序号 / 类型", "逐球与比赛记录", "投手", "事件后 B/S/O · 比分（客:主）", "事件后垒况"),
                    appearance.events.mapIndexed { eventIndex, entry ->
                        val situation = if (entry.id == game.entries.lastOrNull()?.id && entry.after != null) game.situation() else entry.after
                        // Occupied bases are listed by index plus one. If no base is occupied the
                        // cell says nobody is on, and a missing situation says not recorded.
                        val bases = situation?.bases?.mapIndexedNotNull { base, player ->
                            player?.let { "${base + 1} 垒：${playerLabelById(game, it)}" }
                        }?.joinToString("\n")?.ifEmpty { "垒上无人" } ?: "未记录"
                        // The pitcher comes from the state before the event, falling back to the
                        // entry's own pitcherID. Coach-pitch games show not applicable.
                        listOf(
                            "${eventIndex + 1} · ${eventCategory(entry, commandsByEntry[entry.id])}",
                            ReportStatisticsProjection.eventDescription(entry),
                            if (game.rules.mode == GameMode.coachPitch) "不适用"
                            else playerLabelById(game, entry.before?.pitcherID ?: entry.pitcherID),
                            situation?.let { "${it.balls}/${it.strikes}/${it.outs} · ${it.awayScore}:${it.homeScore}\n${it.inning}局${if (it.isTop) "上" else "下"}" } ?: "未记录",
                            bases
                        )
                    }, listOf(1.25f, 5.5f, 1.9f, 2.65f, 2.8f))
                w.line("B/S/O = 坏球 / 好球 / 出局。半局结束后的局面显示下一半局；自动保送、三振结果独立列出，不重复计为投球。未保存的球路、球速与局面不作推测。", 8f, muted = true)
            }
            }
            w.save(out)
        }
    }

    /**
     * Gives the home or away marker plus the sequence, e.g. away appearance 3; each side counts
     * its own sequence.
     */
    private fun appearanceSequence(appearance: ProjectedAppearance): String =
        "${if (appearance.isTop) "客队" else "主队"}第 ${appearance.sequence} 打席"

    private fun appearanceInning(appearance: ProjectedAppearance): String =
        "${appearance.inning}局${if (appearance.isTop) "上" else "下"}"

    /**
     * Searches both current rosters. An id not found prints a historical-player label, and a null
     * id prints a not-recorded label.
     */
    private fun playerLabelById(game: Game, playerID: String?): String {
        if (playerID == null) return "未记录"
        val player = (game.away.players + game.home.players).firstOrNull { it.id == playerID }
        return player?.let(::playerName) ?: "历史球员"
    }

    /**
     * The order of checks matters. Unconfirmed events outrank completion. An unfinished appearance
     * that is not the last one is reported as changed or interrupted, so only the last appearance
     * can be reported as still in progress.
     */
    private fun appearanceStatus(
        appearances: List<ProjectedAppearance>,
        appearance: ProjectedAppearance
    ): String = when {
        appearance.events.any { it.incomplete } -> "待确认"
        appearance.complete -> "打席已结束"
        appearance.id != appearances.lastOrNull()?.id -> "打者更换或打席中断"
        else -> "打席未完成"
    }

    /**
     * Prefers the text of the last event that has an outcome, so trailing runner or substitution
     * events don't replace the result. Falls back to the last event's text, then to an in-progress
     * label.
     */
    private fun appearanceResult(appearance: ProjectedAppearance): String =
        appearance.events.lastOrNull { it.outcome != null }?.text
            ?: appearance.events.lastOrNull()?.text
            ?: "打席进行中"

    /**
     * Writes the box score: warnings, score cards, end reason, line score and scoring summary,
     * then the legend, then a page per team with the slow-pitch lineup and compact stat tables.
     */
    private fun writeBoxScore(out: File, game: Game) {
        val rules = game.rules
        Writer(
            "BOX SCORE / 单场比赛战报", "${game.away.name} vs ${game.home.name}",
            subtitle = "比赛时间：${gameDate(game)} · ${if (game.isFinal) "已结束" else "进行中 / 非最终数据"} · " +
                if (rules.mode == GameMode.slowPitch) rulesText(rules) else "规定 ${rules.innings} 局"
        ).use { w ->
            if (game.statisticsIncomplete || game.incompletePrefix) {
                w.line("过程或责任待确认 · 统计可能不完整", 10f, bold = true)
            }
            w.metrics(listOf(
                "客队 · ${game.away.shortName.take(14)}" to game.awayRuns.toString(),
                "主队 · ${game.home.shortName.take(14)}" to game.homeRuns.toString(),
                "安打 H（客 / 主）" to "${game.awayHits} / ${game.homeHits}",
                "失误 E（客 / 主）" to "${game.awayErrors} / ${game.homeErrors}"
            ))
            // Maps endReason codes to labels; an unknown or null code falls back to a generic
            // game-over label.
            val endLabels = mapOf(
                "regulation" to "规定局数完成", "walkOff" to "再见分结束",
                "timeLimit" to "时间限制结束", "mercyRule" to "提前结束规则",
                "forfeit" to "弃权结束", "weather" to "天气或场地原因",
                "suspended" to "比赛中断", "scorerDecision" to "记录员结束记录"
            )
            w.line(if (game.isFinal) "结束原因：${endLabels[game.endReason] ?: "比赛结束"}"
                else "比赛尚未结束，本报告为导出时的比赛快照。", 10f, bold = true)
            val pending = ReportStatisticsProjection.scope(listOf(game)).pendingRecords
            if (pending > 0) w.line("数据待复核：$pending 条记录尚待确认。", 10f, bold = true)

            // Finds the last inning in which either side scored, e.g. runs in inning 9 give 9 even
            // if later zero cells exist.
            val usedInnings = maxOf(
                game.awayRunsByInning.indexOfLast { it > 0 } + 1,
                game.homeRunsByInning.indexOfLast { it > 0 } + 1
            )
            // Timed games show only innings that were reached or scored in. Untimed games also
            // cover every recorded inning slot. At least one inning is always shown.
            val totalInnings = if (rules.timed) maxOf(1, game.inning, usedInnings)
            else maxOf(1, game.inning, game.awayRunsByInning.size, game.homeRunsByInning.size)
            // Line score is split into tables of at most 12 innings.
            for (first in 1..totalInnings step 12) {
                // Splits the line score into tables of at most 12 innings: 14 innings give the
                // ranges 1–12 and 13–14.
                val last = minOf(first + 11, totalInnings)
                val range = first..last
                w.table("逐局比分 · LINE SCORE（$first-$last 局）", listOf("球队") +
                    range.map { it.toString() } + listOf("R", "H", "E"),
                    listOf(false, true).map { home ->
                        val team = if (home) game.home else game.away
                        // Each row holds the team name, its runs per inning, then its R, H and E
                        // totals.
                        val values = if (home) game.homeRunsByInning else game.awayRunsByInning
                        listOf(team.name) + range.map { inning ->
                            val score = values.getOrNull(inning - 1) ?: 0
                            // A zero prints as "-" for innings not yet reached. The home half of
                            // the current inning is also blanked while the top is still being
                            // played, so unplayed halves don't read as scoreless.
                            val hidden = score == 0 &&
                                (inning > game.inning || (home && inning == game.inning && game.isTop))
                            if (hidden) "-" else score.toString()
                        } + listOf(
                            (if (home) game.homeRuns else game.awayRuns).toString(),
                            (if (home) game.homeHits else game.awayHits).toString(),
                            (if (home) game.homeErrors else game.awayErrors).toString()
                        )
                    }, listOf(4f) + List(range.count() + 3) { 1f })
            }

            // Scoring plays are entries where the score after is higher than the score before for
            // either side. Entries missing either state are skipped, which guarantees a non-null
            // after for the !! below.
            val scoringEntries = game.entries.filter { entry ->
                val before = entry.before
                val after = entry.after
                before != null && after != null &&
                    (after.awayScore > before.awayScore || after.homeScore > before.homeScore)
            }
            w.table("得分过程 · SCORING SUMMARY", listOf("局次", "比赛记录", "比分（客:主）"),
                scoringEntries.map { entry ->
                    listOf("${entry.inning} 局${if (entry.isTop) "上" else "下"}",
                        ReportStatisticsProjection.eventDescription(entry),
                        "${entry.after!!.awayScore} : ${entry.after!!.homeScore}")
                }, listOf(1.2f, 7f, 1.8f))

            legend(w)
            // Each team starts on a new page.
            listOf(game.away, game.home).forEach { team ->
                w.pageBreak()
                val role = if (team.id == game.away.id) "客队" else "主队"
                val title = "${team.name} · $role"
                if (rules.mode == GameMode.slowPitch) {
                    // For slow pitch, the batting order falls back to the first `fielders` roster
                    // players, and positions fall back to slots 1, 2, … in roster order.
                    val points = if (team.id == game.home.id) game.homeOrder else game.awayOrder
                    val order = points ?: team.players.take(rules.fielders).map { it.id }
                    val positions = if (team.id == game.home.id) game.homePositions else game.awayPositions
                    val assignments = positions ?: team.players.take(rules.fielders)
                        .mapIndexed { index, player -> index + 1 to player.id }.toMap()
                    // Position slot n indexes this list, from 1 = P to 10 = Free. An id with no
                    // slot is shown as not fielding.
                    val labels = listOf("", "P", "C", "1B", "2B", "3B", "SS", "LF", "CF", "RF", "Free")
                    val lineup = order.mapIndexedNotNull { index, id ->
                        val player = team.players.firstOrNull { it.id == id } ?: return@mapIndexedNotNull null
                        val slot = assignments.entries.firstOrNull { it.value == id }?.key
                        val position = slot?.let { labels.getOrNull(it) } ?: "暂不守备"
                        "${index + 1}棒 ${playerName(player)}（$position）"
                    }
                    w.line("完整打序与守备：${lineup.joinToString("；")}", 9f)
                }
                // Participant rows cover this one game, so teamGames is 1, and the tables are
                // compact.
                val participants = ReportStatisticsProjection.gameParticipants(game, team.id)
                tables(w, participants, 1, rules.mode == GameMode.coachPitch, title,
                    compact = true, includeTotal = true)
            }
            w.save(out)
        }
    }

    /**
     * Shares through a FileProvider URI whose authority is "<package>.fileprovider"; it must match
     * the provider the app declares. The receiver is granted read permission. NEW_TASK lets the
     * chooser start from a context that is not an Activity. Only ".png" files are sent as images;
     * everything else is sent as PDF.
     */
    fun share(context: Context, file: File) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val isImage = file.extension.equals("png", ignoreCase = true)
        val intent = Intent(Intent.ACTION_SEND).setType(if (isImage) "image/png" else "application/pdf")
            .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(intent, if (isImage) "分享图片" else "分享 PDF").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Paged PDF writer built around a single cursor y. Pages are A4 in points, landscape unless
     * portrait is set. The constructor opens page one and prints the title and subtitle; callers
     * then draw from top to bottom and call save() before close(), usually inside use { }. Drawing
     * methods call ensure() or check bottom themselves, so content stops above the footer.
     */
    class Writer(
        val kind: String, val title: String, portrait: Boolean = false, subtitle: String = kind,
        generatedAt: Long = System.currentTimeMillis()
    ) : AutoCloseable {
        private val width = if (portrait) 595 else 842
        private val height = if (portrait) 842 else 595
        private val document = PdfDocument()
        private var page: PdfDocument.Page? = null
        private var pageNumber = 0
        /**
         * Content stops 42 points above the bottom edge, leaving room for the footer drawn at
         * height − 24.
         */
        private val bottom: Float get() = height - 42f
        /**
         * The timestamp is fixed at construction, so every page shows the same generation time.
         */
        private val generatedText = Instant.ofEpochMilli(generatedAt)
            .atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
        /**
         * Top of the next item to draw, in points from the top of the page; every drawing method
         * advances it.
         */
        private var y = 0f
        /**
         * A single Paint is reused by all drawing, and font() and draw() set size, style, color
         * and alignment on each use.
         */
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val contentWidth: Float get() = width - margin * 2

        /**
         * The title and subtitle print in full only on page one; later pages repeat a shortened
         * title in the header band.
         */
        init {
            nextPage()
            line(title, 25f, bold = true)
            line(subtitle, 10f, muted = true)
            y += 8f
        }

        private fun font(size: Float, bold: Boolean) {
            paint.textSize = size
            paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            paint.style = Paint.Style.FILL
        }

        /**
         * Draws one line of text whose top edge is at `top`, clipped to a box maxWidth wide and
         * 1.5 × size tall, so overlong text is cut instead of spilling into the next column.
         * Alignment moves the anchor by half or all of maxWidth. The baseline is top minus the
         * font's negative ascent, which is why callers position text by its top edge.
         */
        private fun draw(
            text: String, x: Float, top: Float, size: Float, bold: Boolean = false,
            color: Int = navy, maxWidth: Float = contentWidth, align: Paint.Align = Paint.Align.LEFT
        ) {
            font(size, bold)
            paint.color = color
            paint.textAlign = align
            // save() and restore() confine the clip to this one string.
            page!!.canvas.save()
            page!!.canvas.clipRect(x, top, x + maxWidth, top + size * 1.5f)
            val align_x = when (align) { Paint.Align.CENTER -> maxWidth / 2
                Paint.Align.RIGHT -> maxWidth; else -> 0f }
            page!!.canvas.drawText(text, x + align_x, top - paint.fontMetrics.ascent, paint)
            page!!.canvas.restore()
            paint.textAlign = Paint.Align.LEFT
        }

        /**
         * Splits text into lines that fit maxWidth at the given font. Newlines always break, and
         * an empty paragraph stays a blank line. breakText decides how many characters fit, so
         * lines break at characters, not at words.
         */
        private fun wrap(
            text: String, maxWidth: Float = contentWidth, size: Float = 10f,
            bold: Boolean = false
        ): List<String> {
            font(size, bold)
            val result = ArrayList<String>()
            for (paragraph in text.split('\n')) {
                if (paragraph.isEmpty()) { result += ""; continue }
                var remaining = paragraph
                while (remaining.isNotEmpty()) {
                    var count = paint.breakText(remaining, true, maxWidth.coerceAtLeast(1f), null)
                    // At least one character goes on each line, so a glyph wider than maxWidth
                    // still makes progress and the loop ends.
                    count = count.coerceAtLeast(1)
                    // Never split a surrogate pair across lines.
                    if (count < remaining.length && remaining[count - 1].isHighSurrogate()) {
                        // When only one character fits and it is a high surrogate, the whole pair
                        // (2) is taken instead of stepping back to zero.
                        count = if (count > 1) count - 1 else 2
                    }
                    result += remaining.substring(0, count)
                    remaining = remaining.substring(count)
                }
            }
            return result
        }

        /**
         * Finishes the current page and starts the next one. Paints the header (brand on the left,
         * report kind on the right, a green rule), a shortened title on later pages, and a footer
         * with the time and page number. Resets y below the header; later pages start lower to
         * clear the repeated title drawn at 49.
         */
        private fun nextPage() {
            page?.let(document::finishPage)
            pageNumber++
            page = document.startPage(PdfDocument.PageInfo.Builder(width, height, pageNumber).create())
            page!!.canvas.drawColor(Color.WHITE)
            draw("SOLDERA", margin, 20f, 11f, true, navy, 250f)
            draw(kind, width / 2f, 20f, 10f, true, green, width / 2f - margin, Paint.Align.RIGHT)
            paint.color = green
            page!!.canvas.drawRect(margin, 42f, width - margin, 44f, paint)
            if (pageNumber > 1) {
                draw(title.take(72), margin, 49f, 8f, color = secondary)
            }
            draw("SoldeRa  |  本地记录导出  |  $generatedText", margin,
                height - 24f, 8f, color = secondary, maxWidth = contentWidth - 100f)
            draw("第 $pageNumber 页", width - margin - 90f, height - 24f, 8f,
                color = secondary, maxWidth = 90f, align = Paint.Align.RIGHT)
            y = if (pageNumber == 1) 62f else 70f
        }

        /**
         * Starts a new page when `space` more points would pass bottom. It breaks at most once, so
         * callers such as the table header cap how much they ask for.
         */
        private fun ensure(space: Float) { if (y + space > bottom) nextPage() }

        /**
         * Writes wrapped text and checks the page before every line, so a long paragraph flows
         * across pages. Line height is size × 1.5 rounded up, e.g. 15 for size 10, and 7 points of
         * space follow the paragraph.
         */
        fun line(
            text: String, size: Float = 10f, bold: Boolean = false,
            muted: Boolean = false
        ) {
            val lineHeight = ceil(size * 1.5f)
            wrap(text, contentWidth, size, bold).forEach {
                ensure(lineHeight); draw(it,margin,y,size,bold,if(muted) secondary else navy); y += lineHeight
            }
            y += 7f
        }

        /**
         * Text block for the text-only play log: a bold title and an 11-point body at 17-point
         * spacing. When body lines reach the bottom, a new page repeats the title with a
         * continuation marker.
         */
        fun textRecord(title: String, body: String) {
            val lineHeight = 17f
            val bodyLines = wrap(body, size = 11f)
            val headingHeight = wrap(title, size = 11f, bold = true).size * lineHeight + 7f
            // Example in portrait: bottom is 800, so records up to (800 − 70) / 2 = 365 points
            // tall stay whole.
            val totalHeight = bodyLines.size * lineHeight + headingHeight + 14f
            // Short records are kept together; long ones only need room for the heading and two lines.
            ensure(if (totalHeight <= (bottom - 70f) / 2f) totalHeight else
                lineHeight * 2f + headingHeight)
            line(title, 11f, bold = true)
            bodyLines.forEach { row ->
                if (y + lineHeight > bottom) {
                    nextPage()
                    line("$title (续)", 11f, bold = true)
                }
                draw(row, margin, y, 11f)
                y += lineHeight
            }
            y += 14f
        }

        /**
         * Draws metric cards, up to six per row; fewer values widen the cards, e.g. four values in
         * landscape get (770 − 30) / 4 = 185 points each.
         */
        fun metrics(values: List<Pair<String, String>>) {
            val columns = 6.coerceAtMost(values.size.coerceAtLeast(1))
            val width = (contentWidth - (columns - 1) * 10f) / columns
            values.chunked(columns).forEach { row ->
                ensure(68f)
                row.forEachIndexed { index, (label, value) ->
                    val left = margin + index * (width + 10f)
                    paint.color = Color.rgb(240, 245, 242)
                    page!!.canvas.drawRect(left, y, left + width, y + 58f, paint)
                    font(21f, true)
                    // The value's font shrinks to fit its slot: text measuring 150 at 21 points in
                    // a 100-point slot gets 21 × 100 / 150 = 14 points, and it never grows above
                    // 21. maxOf(1f, …) avoids dividing by zero for empty text.
                    val valueSize = (21f * (width - 20f) / maxOf(1f, paint.measureText(value)))
                        .coerceAtMost(21f)
                    draw(value, left + 10f, y + 8f, valueSize, true, navy, width - 20f)
                    draw(label, left + 10f, y + 37f, 9f, color = secondary, maxWidth = width - 20f)
                }
                y += 68f
            }
        }

        /**
         * Draws a titled table under a navy header band. Each column's width is its weight over
         * the sum of weights times contentWidth: weights 4 plus seventeen 1s in landscape (770)
         * give 146.7 for the first column and 36.7 for each other. Without weights, the first
         * column gets 3 and the others 1. Every row must have as many cells as headers and all
         * weights must be positive, or require throws IllegalArgumentException.
         */
        fun table(
            title: String, headers: List<String>, rows: List<List<String>>, weights: List<Float>? = null,
            compact: Boolean = false
        ) {
            require(headers.isNotEmpty() && rows.all { it.size == headers.size })
            val safeWeights = weights ?: headers.indices.map { if (it == 0) 3f else 1f }
            require(safeWeights.size == headers.size && safeWeights.all { it > 0f })
            val totalWeight = safeWeights.sum()
            val cols = safeWeights.map { contentWidth * it / totalWeight }
            val headerHeight = if (compact) 22f else 24f
            val pad = if (compact) 3f else 5f
            val lineHeight = 12f
            // Draws the chapter title and the header band, marking the title on continuation
            // pages. The first ensure asks for room for the title, header and one row together,
            // capped at bottom − 70, so a header is not left alone at the foot of a page.
            fun tableHeader(continued: Boolean) {
                val chapter = "$title${if (continued) " (续)" else ""}"
                val chapterHeight = wrap(chapter, size = 12f, bold = true).size * 18f + 7f
                ensure(minOf(bottom - 70f, chapterHeight + headerHeight + lineHeight + pad * 2))
                line(chapter, 12f, bold = true)
                ensure(headerHeight + lineHeight + pad * 2f)
                paint.color = navy
                page!!.canvas.drawRect(margin, y, width - margin, y + headerHeight, paint)
                var x = margin
                headers.forEachIndexed { i, h ->
                    draw(h, x + 5f, y + 6f, 8f, true, Color.WHITE, cols[i] - 10f,
                        if (i == 0) Paint.Align.LEFT else Paint.Align.CENTER)
                    x += cols[i]
                }
                y += headerHeight
            }
            tableHeader(false)
            if (rows.isEmpty()) {
                y += 6f
                line(emptyTableMessage, 9f, muted = true)
                return
            }
            rows.forEachIndexed { index, row ->
                val total = row.firstOrNull() == "合计"
                val wrapped = row.mapIndexed { i, value -> wrap(value, cols[i] - 10f, 8.5f, total) }
                // Row height is set by the cell that wraps to the most lines.
                var lines = wrapped.maxOf { it.size }
                // A row directly followed by the total row is kept on the same page with it.
                val following = rows.getOrNull(index + 1)
                val keepWithTotal = following?.firstOrNull() == "合计"
                // When the next row is the total, room for both is reserved together.
                val followingHeight = if (keepWithTotal) following!!.mapIndexed { i, value ->
                    wrap(value, cols[i] - 10f, 8.5f, true).size
                }.maxOf { it } * lineHeight + pad * 2 else 0f
                val firstHeight = pad * 2 + lines * lineHeight
                // The row, with its total, moves to a new page only if it would pass bottom but
                // its height is under bottom − 120; taller rows are split instead.
                if (y + firstHeight + followingHeight > bottom && firstHeight + followingHeight < bottom - 120f) {
                    nextPage(); tableHeader(true)
                }
                var offset = 0
                // Splits a tall row into segments, each holding as many lines as fit before bottom
                // (at least one). Each segment is drawn as its own shaded band, and later segments
                // continue on new pages under a repeated header.
                while (offset < lines) {
                    if (y + pad * 2 + lineHeight > bottom) { nextPage(); tableHeader(true) }
                    val segment = minOf(lines - offset, ((bottom - y - pad * 2) / lineHeight).toInt().coerceAtLeast(1))
                    val height = pad * 2 + segment * lineHeight
                    // Zebra shading follows the row index, so every segment of one row keeps the
                    // same color.
                    paint.color = if (total) Color.rgb(224, 240, 232) else if (index % 2 == 0) Color.rgb(246, 246, 246) else Color.WHITE
                    page!!.canvas.drawRect(margin, y, width - margin, y + height, paint)
                    var x = margin
                    wrapped.forEachIndexed { i, text ->
                        val end = minOf(offset + segment, text.size)
                        // end is capped at each cell's own line count, so cells with fewer lines
                        // simply stop early.
                        for (line in offset until end) {
                            draw(text[line], x + 5f, y + pad + (line - offset) * lineHeight,
                                8.5f, total, navy, cols[i] - 10f, if (i == 0) Paint.Align.LEFT else Paint.Align.CENTER)
                        }
                        x += cols[i]
                    }
                    y += height; offset += segment
                }
            }
            y += if (compact) 10 else 13
        }

        /**
         * Draws two cards side by side, before and after, each with a diamond, inning and score,
         * the count, and who is on each base; a null situation gets a not-recorded card instead.
         * Names too long for a card line are collected in notes and printed as lines below the
         * cards.
         */
        fun situationPair(before: Situation?, after: Situation?, game: Game) {
            val cardHeight = 125f
            ensure(cardHeight + 13f)
            val width = (contentWidth - 14f) / 2f
            val notes = mutableListOf<String>()
            listOf("打席前" to before, "打席后 / 后续局面" to after).forEachIndexed { index, (label, situation) ->
                val left = margin + index * (width + 14f)
                paint.color = Color.rgb(240, 245, 242)
                page!!.canvas.drawRect(left, y, left + width, y + cardHeight, paint)
                draw(label, left + 12f, y + 8f, 10f, true, green,
                    width - 24f)
                if (situation == null) {
                    draw("此局面未记录", left + 12f, y + 48f, 12f,
                        color = secondary, maxWidth = width - 24f)
                    return@forEachIndexed
                }
                val diamond = situation
                // The diamond is centered 66 points into the card, with a vertical half-height of
                // 30 and a horizontal half-width of 32.
                val cx = left + 66f; val cy = y + 77f; val r = 32f
                val path = Path().apply {
                    moveTo(cx, cy + 30f); lineTo(cx + r, cy); lineTo(cx, cy - 30f); lineTo(cx - r, cy); close()
                }
                paint.color = green
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 1.2f
                page!!.canvas.drawPath(path, paint)
                paint.style = Paint.Style.FILL
                // Base indexes 0, 1 and 2 map to the right, top and left corners: first, second
                // and third base. Occupied bases are filled green with a white number.
                listOf(Pair(cx + r, cy), Pair(cx, cy - 30f), Pair(cx - r, cy)).forEachIndexed { base, point ->
                    val occupied = diamond.bases.getOrNull(base) != null
                    paint.color = if (occupied) green else Color.WHITE
                    page!!.canvas.drawCircle(point.first, point.second, 6f, paint)
                    paint.color = green; paint.style = Paint.Style.STROKE
                    page!!.canvas.drawCircle(point.first, point.second, 6f, paint)
                    paint.style = Paint.Style.FILL
                    draw("${base + 1}", point.first - 6f, point.second - 5f, 7f, true,
                        if (occupied) Color.WHITE else green, 12f, Paint.Align.CENTER)
                }
                val textLeft = left + 120f; val textWidth = width - 132f
                draw("${diamond.inning}局${if (diamond.isTop) "上" else "下"}  ·  比分 ${diamond.awayScore} : ${diamond.homeScore}",
                    textLeft, y + 31f, 10f, true, maxWidth = textWidth)
                draw("B ${diamond.balls}   S ${diamond.strikes}   O ${diamond.outs}", textLeft, y + 49f,
                    11f, true, maxWidth = textWidth)
                // Every base slot is listed: empty ones get an empty label, and ids on neither
                // current roster show as historical players.
                diamond.bases.forEachIndexed { base, playerID ->
                    val player = (game.home.players + game.away.players).firstOrNull { it.id == playerID }
                    val fullName = player?.name ?: if (playerID == null) "空" else "历史球员"
                    var basePrefix = "${base + 1} 垒："
                    var displayName = fullName
                    val wrappedName = wrap(basePrefix + displayName, textWidth, 8f)
                    // Names too long for the card are listed below it.
                    if (wrappedName.size > 1) {
                        basePrefix = "${base + 1} 垒："; displayName = "姓名见下方"
                    }
                    draw(basePrefix + displayName, textLeft, y + 69f + base * 15, 8f, maxWidth = textWidth)
                    if (wrappedName.size > 1) notes += "$label · ${base + 1} 垒：$fullName"
                }
            }
            // y moves past both cards once, after the loop; the early return for a null situation
            // skips only that card.
            y += cardHeight + 13f
            notes.forEach { line(it, 9f) }
        }

        fun pageBreak() { nextPage() }

        /**
         * Finishes the last page, clears page and writes the whole document, so it must come after
         * all drawing because the drawing methods dereference page. use closes the stream even
         * when writing fails.
         */
        fun save(file: File) {
            page?.let(document::finishPage); page = null
            FileOutputStream(file).use(document::writeTo)
        }

        /**
         * Releases the PdfDocument. use { } calls this after save or when an exception is thrown.
         */
        override fun close() { document.close() }
    }
}
