/*
 * Builds the statistics tab from the view model's rosters and games. It picks a team, a year and a
 * game mode, asks SeasonStatisticsCalculator for a season summary, then filters the player rows
 * and ranks them by the chosen metric. Tapping a row opens a per-player page, and that page keeps
 * its own game selection (chosen), apart from the team-level selection (selectedIDs). Both
 * selections use GameFilter, where null means every eligible game. statsValue turns a row into one
 * number for a metric, and statsText formats that number, or shows "—" when there is none.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.soldera.core.Game
import cc.soldera.core.GameMode
import cc.soldera.core.LocalMatchSource
import cc.soldera.core.MatchDates
import cc.soldera.core.PlayerStatisticsProjection
import cc.soldera.core.SeasonPlayerStatistics
import cc.soldera.core.SeasonStatisticsCalculator
import java.util.Locale

/** The 统计 tab: a team's season over its finished games, ranked by one metric, with team and player PDFs. */
@Composable
internal fun StatisticsScreen(model: ScorekeeperViewModel) {
    val teams = LocalMatchSource.statisticsTeams(model.rosters, model.games)
    // With no teams, only the empty message is shown, and nothing below is composed.
    if (teams.isEmpty()) {
        Column(Modifier.padding(20.dp), content = StatisticsLabels.noTeamsMessage)
        return
    }
    // Saved across recreation, and starts at the view model's current team.
    var teamID by rememberSaveable { mutableStateOf(model.currentTeamID) }
    // If the saved id is no longer among the teams, the first team is shown instead.
    val team = teams.firstOrNull { it.id == teamID } ?: teams.first()
    val years = SeasonStatisticsCalculator.years(model.games)
    var year by rememberSaveable { mutableStateOf(years.first()) }
    // An empty mode means all game modes, because no GameMode name matches it.
    var mode by rememberSaveable { mutableStateOf("") }
    var metric by rememberSaveable { mutableStateOf(StatsMetric.AVG) }
    var query by rememberSaveable { mutableStateOf("") }
    var recordedOnly by rememberSaveable { mutableStateOf(true) }
    // Null means every game. Plain remember, so this selection is not restored after recreation,
    // unlike the other filters.
    var selectedIDs by remember { mutableStateOf<Set<String>?>(null) }
    var filtering by remember { mutableStateOf(false) }
    var explaining by remember { mutableStateOf(false) }
    var playerID by rememberSaveable { mutableStateOf<String?>(null) }
    val gameMode = GameMode.entries.firstOrNull { it.name == mode }
    // The unfiltered eligible games are what the filter dialog lists; summary applies the current
    // selection.
    val eligible = SeasonStatisticsCalculator.calculate(team, model.games, year, gameMode).games
    val summary = SeasonStatisticsCalculator.calculate(team, model.games, year, gameMode, selectedIDs)
    // Ranked by the chosen metric (a missing value last), then more plate appearances, number, name and id.
    val order = Comparator<SeasonPlayerStatistics> { a, b ->
        val x = statsValue(metric, a)
        val y = statsValue(metric, b)
        // Equal values, including two nulls, give 0, so the tie-breakers decide. A null sorts
        // after any number. With lowFirst, 2.10 ranks above 3.50; otherwise the higher value comes
        // first.
        when {
            x == y -> 0
            x == null -> 1
            y == null -> -1
            metric.lowFirst -> x.compareTo(y)
            else -> y.compareTo(x)
        }
    }.then(ReportThenById(ReportThenByName(ReportThenByNumericNumber(ReportPlateAppearancesDescending()))))
    // recordedOnly hides rows with zero games. The trimmed query is matched without case against
    // the name, English name, number and each jersey number, so " 7 " also matches jersey "17".
    val players = summary.players.filter { row ->
        (!recordedOnly || row.games > 0) && (query.isBlank() || listOf(row.player.name, row.player.englishName, row.player.number).plus(row.player.jerseyNumbers).any { it.contains(query.trim(), ignoreCase = true) })
    }.sortedWith(order)
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp, 0.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The team picker appears only with two or more teams. Changing team, year or mode clears
        // the game selection, since its ids belong to the earlier scope.
        if (teams.size > 1) Choices("球队", teams.associate { it.id to it.name }, team.id) { teamID = it; selectedIDs = null }
        // Year keys are strings and are parsed back with toInt.
        Choices("年度", years.associate { "$it" to "$it" }, "$year") { year = it.toInt(); selectedIDs = null }
        Choices("比赛模式", mapOf("" to "全部") + GameMode.entries.associate { it.name to it.title }, mode) { mode = it; selectedIDs = null }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { filtering = true }, modifier = Modifier.testTag("stats-filter"), content = StatisticsLabels.teamFilterGamesLabel)
            if (selectedIDs != null) TextButton(onClick = { selectedIDs = null }, content = StatisticsLabels.restoreAllGamesLabel)
            IconButton(onClick = { explaining = true }, content = StatisticsLabels.statsInfoIcon)
        }
        Text("${summary.games.size} 场 · ${summary.record} · 得分 ${summary.runs} · 失分 ${summary.runsAllowed}", fontWeight = FontWeight.SemiBold)
        // The last argument tells the export whether only some of the games are included.
        ReportShareButton("导出球队年度报告 PDF", "stats-export-team-pdf") { ReportExport.team(it, team, year, gameMode, summary, selectedIDs != null) }
        Column(Modifier.horizontalScroll(rememberScrollState())) {
            // Choosing a category jumps to that category's first metric in enum order.
            Choices("分类", StatsCategory.entries.associate { it.name to it.label }, metric.category.name) { category -> metric = StatsMetric.entries.first { it.category.name == category } }
            // Only metrics of the current category are offered.
            Choices("排序", StatsMetric.entries.filter { it.category == metric.category }.associate { it.name to it.label }, metric.name) { metric = StatsMetric.valueOf(it) }
        }
        OutlinedTextField(query, { query = it }, placeholder = StatisticsLabels.playerSearchPlaceholder, singleLine = true, modifier = Modifier.fillMaxWidth())
        ProductToggleRow("仅显示有记录球员", "", recordedOnly, "stats-recorded-only") { recordedOnly = it }
        if (players.isEmpty()) Column(content = StatisticsLabels.noMatchingPlayersMessage)
        players.forEach { row ->
            TextButton(onClick = { playerID = row.player.id }, modifier = Modifier.fillMaxWidth().testTag("stats-player-${row.player.id}")) {
                // weight(1f) makes the name take the spare width, so the value sits at the right
                // edge.
                Text("#${row.player.number} ${row.player.name}", Modifier.weight(1f))
                Text(statsText(metric, row), fontWeight = FontWeight.Bold)
            }
        }
    }
    // The dialog gets the current selection, and its result replaces selectedIDs, null included.
    if (filtering) GameFilter(eligible, selectedIDs, StatisticsLabels.teamFilterGamesLabel, StatisticsLabels.teamSelectAllLabel, StatisticsLabels.teamClearLabel, {}) { filtering = false; selectedIDs = it }
    if (explaining) AlertDialog(
        onDismissRequest = { explaining = false },
        confirmButton = { TextButton(onClick = { explaining = false }, content = StatisticsLabels.statsInfoDoneLabel) },
        title = StatisticsLabels.statsInfoTitle,
        text = StatisticsLabels.statsInfoText,
    )
    // The player page is shown only while some row of the current summary has the chosen id.
    summary.players.firstOrNull { it.player.id == playerID }?.let { row ->
        var chosen by remember(row.player.id) { mutableStateOf<Set<String>?>(null) }
        var choosing by remember(row.player.id) { mutableStateOf(false) }
        // The player's statistics use chosen only, not the team-level selectedIDs.
        val selection = PlayerStatisticsProjection.calculate(team, row.player, model.games, year, gameMode, selectedIDs = chosen)
        FormPage("#${row.player.number} ${row.player.name}", false, true, "stats-player-close", "完成", { playerID = null }, { playerID = null }) {
            // Year and mode are shared with the team view, so changing them here clears both
            // selections.
            Choices("年度", years.associate { "$it" to "$it" }, "$year") { year = it.toInt(); chosen = null; selectedIDs = null }
            Choices("比赛模式", mapOf("" to "全部") + GameMode.entries.associate { it.name to it.title }, mode) { mode = it; chosen = null; selectedIDs = null }
            if (selection.eligibleGames.isEmpty()) Column(content = StatisticsLabels.noPlayerGamesMessage) else {
                TextButton(onClick = { choosing = true }, content = StatisticsLabels.playerFilterGamesLabel)
                StatsCategory.entries.forEach { category ->
                    Text(category.label, fontWeight = FontWeight.Bold)
                    // Every metric of the category appears on one line, separated by an
                    // ideographic space.
                    Text(StatsMetric.entries.filter { it.category == category }.joinToString("　") { "${it.label} ${statsText(it, selection.statistics)}" }, fontSize = 13.sp)
                }
                ReportShareButton("导出球员个人报告 PDF", "stats-export-player-pdf") {
                    // The eligible count goes along with the selected games.
                    ReportExport.player(it, team, year, selection.statistics, selection.selectedGames, selection.eligibleGames.size)
                }
                PlayerContactSummary(row.player.id, selection.selectedGames)
                selection.selectedGames.forEach { game ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("${game.away.shortName} ${game.awayRuns} : ${game.homeRuns} ${game.home.shortName}")
                            Text(MatchDates.label(game), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        TextButton(onClick = { model.open(game.id) }, content = StatisticsLabels.viewGameLabel)
                    }
                }
            }
        }
        // The player filter passes a short empty message; the team filter passes none.
        if (choosing) GameFilter(selection.eligibleGames, chosen, StatisticsLabels.playerFilterGamesLabel, StatisticsLabels.playerSelectAllLabel, StatisticsLabels.playerClearLabel, StatisticsLabels.noPlayerGamesShortMessage) { choosing = false; chosen = it }
    }
}

/** Picks some of [games]; null keeps them all. */
@Composable
private fun GameFilter(
    games: List<Game>,
    initial: Set<String>?,
    title: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit,
    all: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit,
    none: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit,
    empty: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit,
    done: (Set<String>?) -> Unit,
) {
    // Starts from the given selection, or from every game when that is null.
    var picked by remember { mutableStateOf(initial ?: games.map { it.id }.toSet()) }
    AlertDialog(
        onDismissRequest = { done(initial) },
        confirmButton = { TextButton(onClick = { done(picked.takeIf { it != games.map(Game::id).toSet() }) }, content = StatisticsLabels.doneLabel) },
        title = { Row(content = title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Row {
                    TextButton(onClick = { picked = games.map { it.id }.toSet() }, content = all)
                    TextButton(onClick = { picked = emptySet() }, content = none)
                }
                // The empty content shows only when there are no games to list.
                if (games.isEmpty()) Column(content = empty)
                games.forEach { game ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(game.id in picked, { picked = if (it) picked + game.id else picked - game.id })
                        // Only the part of the date label before the first space is kept, or the
                        // whole label if it has no space.
                        Text("${MatchDates.label(game).substringBefore(' ')} ${game.away.shortName} ${game.awayRuns} : ${game.homeRuns} ${game.home.shortName}", fontSize = 13.sp)
                    }
                }
            }
        },
    )
}

/** The metric's value for a row, or null where the records it needs are missing. */
private fun statsValue(metric: StatsMetric, row: SeasonPlayerStatistics): Double? {
    val b = row.batting
    val p = row.pitching
    val f = row.fielding
    // Errors count toward chances, so they lower fielding percentage.
    val chances = f.putouts + f.assists + f.errors
    return when (metric) {
        // Rates are null when their denominator is zero, so such rows rank last and show "—".
        StatsMetric.AVG -> if (b.atBats > 0) b.average else null
        StatsMetric.OPS -> if (b.atBats > 0) b.onBasePercentage + b.slugging else null
        StatsMetric.HITS -> b.hits.toDouble()
        StatsMetric.HOMERS -> b.homeRuns.toDouble()
        StatsMetric.RBI -> b.runsBattedIn.toDouble()
        StatsMetric.STOLEN -> b.stolenBases.toDouble()
        StatsMetric.PA -> b.plateAppearances.toDouble()
        // 21 outs make seven innings. For example, 3 earned runs over 18 outs gives 3 × 21 / 18 =
        // 3.50.
        StatsMetric.ERA -> if (p.outsRecorded > 0) p.earnedRuns * 21.0 / p.outsRecorded else null
        // Per inning: 4 walks plus hits over 9 outs gives 4 × 3 / 9 = 1.33.
        StatsMetric.WHIP -> if (p.outsRecorded > 0) (p.walks + p.hits) * 3.0 / p.outsRecorded else null
        StatsMetric.SO -> p.strikeouts.toDouble()
        // Innings rank by raw outs; statsText turns the outs into innings.
        StatsMetric.IP -> p.outsRecorded.toDouble()
        StatsMetric.PITCHES -> p.pitches.toDouble()
        // For example, 18 putouts, 6 assists and 1 error give 24 / 25 = 0.960.
        StatsMetric.FPCT -> if (chances > 0) (f.putouts + f.assists).toDouble() / chances else null
        StatsMetric.PO -> f.putouts.toDouble()
        StatsMetric.ASSISTS -> f.assists.toDouble()
        StatsMetric.ERRORS -> f.errors.toDouble()
        StatsMetric.DOUBLE_PLAYS -> f.doublePlays.toDouble()
    }
}

/** Rates as ".333", ERA and WHIP to two places, innings as whole innings and outs ("5.2"), counts as they are. */
private fun statsText(metric: StatsMetric, row: SeasonPlayerStatistics): String {
    // Any metric without a value shows "—".
    val value = statsValue(metric, row) ?: return "—"
    return when (metric) {
        // Only a leading "0" is dropped, so 0.333 shows ".333" and 1.050 stays "1.050".
        StatsMetric.AVG, StatsMetric.OPS, StatsMetric.FPCT -> String.format(Locale.US, "%.3f", value).removePrefix("0")
        StatsMetric.ERA, StatsMetric.WHIP -> String.format(Locale.US, "%.2f", value)
        // Outs are split into whole innings and extra outs, so 17 outs shows "5.2".
        StatsMetric.IP -> "${row.pitching.outsRecorded / 3}.${row.pitching.outsRecorded % 3}"
        else -> value.toInt().toString()
    }
}
