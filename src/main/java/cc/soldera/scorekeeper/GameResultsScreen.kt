/*
 * Renders a game's results page: a score header, the team-sharing status, a line score, and a
 * tabbed view that shows either per-player batting, pitching or fielding tables or a list of
 * plate-appearance records. The chosen tab and team sit in saveable state keyed by the game id.
 * They survive recreation and reset when a different game is shown. Player rows come from the
 * batting order plus any player who has a stat entry, while records come from
 * AppearanceProjection. Most actions leave through navigate with a route string, but reopening
 * sends a command to the model and closes the screen when it finishes.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.soldera.core.AppearanceProjection
import cc.soldera.core.BattingLine
import cc.soldera.core.Command
import cc.soldera.core.FieldingLine
import cc.soldera.core.Game
import cc.soldera.core.GameMode
import cc.soldera.core.PitchingLine

@Composable
fun GameResultsScreen(game: Game, model: ScorekeeperViewModel, close: () -> Unit, navigate: (String) -> Unit) {
    // The away team is selected first; false means away throughout the screen.
    var isHome by rememberSaveable(game.id) { mutableStateOf(false) }
    // Holds one of the keys from the tabs map; any value other than "records" that isn't batting
    // or pitching falls through to the fielding branches.
    var tab by rememberSaveable(game.id) { mutableStateOf("batting") }
    ProductPage("比赛结果", close = close, closeTag = "close-game-results") {
        CardBlock {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                // The "上"/"下" suffix follows isTop, so the header reads the current inning and
                // half.
                Text("${game.inning}局${if (game.isTop) "上" else "下"}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                Text(if (game.isFinal) "比赛结束" else "正在记录", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
            }
            Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    TeamMark(game.away.shortName, 36); Text(game.away.shortName, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                }
                // Away runs are printed first so each number sits beside that team's column.
                Text("${game.awayRuns} : ${game.homeRuns}", Modifier.testTag("result-final-score"), fontWeight = FontWeight.Black, fontSize = 32.sp)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    TeamMark(game.home.shortName, 36); Text(game.home.shortName, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                }
            }
        }
        (game.playedAt ?: game.startedAt ?: game.scheduledAt)?.let { Text("比赛时间：${formatMatchDate(it, game.playedTimeZoneID)}", Modifier.testTag("result-game-date"), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp) }
        // Observation games hide the sharing card completely; without a sharing choice the summary
        // shows the local-only label.
        if (!game.isObservation) CardBlock {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                Text("队内共享", fontSize = 13.sp)
                Text(game.postgameSharingChoice?.teamName ?: "仅保存在本机", Modifier.testTag("result-sharing-summary"), color = MaterialTheme.colorScheme.primary, fontSize = 13.sp)
            }
        }
        ResultLineScore(game)
        ProductActionRow("纠正记录", "核对漏记、换人、守位与原始打席", tag = "result-history-correction") { navigate("history") }
        val tabs = mapOf("batting" to "打击", "pitching" to "投手", "fielding" to "守备", "records" to "记录")
        Choices("数据", tabs, tab) { tab = it }
        val team = if (isHome) game.home else game.away
        // Without a recorded batting order, roster order is used instead.
        val order = (if (isHome) game.homeOrder else game.awayOrder) ?: team.players.map { it.id }
        // Players with any stat entry are appended so substitutes outside the order still get
        // rows; distinct keeps the first occurrence, so order position wins. For example, order
        // [a, b] with stats for a and c gives [a, b, c].
        val ids = (order + team.players.filter { it.id in game.batting || it.id in game.pitching || it.id in game.fielding }.map { it.id }).distinct()
        if (tab == "records") {
            // The projection is rebuilt from the game on each recomposition of this tab, so the
            // list follows the latest recorded events.
            val appearances = AppearanceProjection.build(game)
            Text("中文比赛记录 · 按打席 · ${appearances.size} 条", fontSize = 17.sp, fontWeight = FontWeight.Bold)
            if (appearances.isEmpty()) CardBlock { emptyRecordsLabel() }
            // The projection's order is reversed, so the appearance it lists last is shown first.
            appearances.reversed().forEach { appearance ->
                CardBlock(Modifier.testTag("result-appearance-${appearance.id}")) {
                    // The batter is searched in both rosters; if none matches, the number and name
                    // print as empty text.
                    val batter = (game.away.players + game.home.players).firstOrNull { it.id == appearance.batterID }
                    val topOrBottom = if (appearance.isTop) "上" else "下"
                    Text("${appearance.inning}局$topOrBottom · 第${appearance.sequence}打席 · #${batter?.number ?: ""} ${batter?.name ?: ""}", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Text(appearance.events.joinToString("；") { it.text }, fontSize = 13.sp)
                    // An incomplete event takes precedence: it offers a review button instead of
                    // the unfinished-appearance note.
                    if (appearance.events.any { it.incomplete }) {
                        TextButton({ navigate("review") }, Modifier.testTag("result-review-${appearance.id}")) { reviewLabel() }
                    } else if (!appearance.complete) {
                        // The same unfinished state reads as abandoned once the game is final and
                        // as in progress otherwise.
                        Text(if (game.isFinal) "本打席未完成（比赛已结束）" else "当前打席进行中", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    }
                    // Practice games never offer exports, here or in the game-level buttons below.
                    if (!game.practice) ReportShareButton("导出本打席 · 详细版", "result-export-appearance-${appearance.id}") {
                        ReportExport.game(it, game, true, appearanceID = appearance.id)
                    }
                }
            }
        } else {
            // The team switch appears only for stat tabs, because the records list covers both
            // teams.
            Choices("球队", mapOf("away" to game.away.shortName, "home" to game.home.shortName), if (isHome) "home" else "away") { isHome = it == "home" }
            Text("${team.shortName} ${when (tab) { "batting" -> "打击"; "pitching" -> "投手"; else -> "守备" }}", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // In coach-pitch mode the pitching table is replaced by a notice; batting and fielding
            // still render.
            if (tab == "pitching" && game.rules.mode == GameMode.coachPitch) Text("教练投手模式：投手数据不适用", fontSize = 13.sp)
            else {
                val headers = when (tab) {
                    "batting" -> listOf("PA", "AB", "R", "H", "RBI", "BB", "SO", "SB")
                    "pitching" -> listOf("IP", "P", "SO", "H", "R", "ER", "BB")
                    else -> listOf("PO", "A", "E", "DP")
                }
                CardBlock {
                    BoxWithConstraints(Modifier.fillMaxWidth()) {
                        // Table is at least as wide as the card; wider tables scroll horizontally
                        val width = maxOf(maxWidth, 130.dp + 44.dp * headers.size)
                        val scroll = rememberScrollState()
                        Column(Modifier.horizontalScroll(scroll)) {
                            Row(Modifier.width(width).padding(vertical = 6.dp)) {
                                Text("球员", Modifier.width(130.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                                headers.forEach { Text(it, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Bold, fontSize = 11.sp, textAlign = TextAlign.Center) }
                            }
                            // Ids that don't match the selected team's roster are skipped, so a
                            // stale order entry produces no row.
                            ids.mapNotNull { id -> team.players.firstOrNull { it.id == id } }.forEach { player ->
                                HorizontalDivider(Modifier.width(width), color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
                                // A player with no entry gets a default line object. Innings
                                // pitched are built as whole innings and leftover outs, so 7 outs
                                // shows "2.1".
                                val values = when (tab) {
                                    "batting" -> (game.batting[player.id] ?: BattingLine()).let { listOf(it.plateAppearances, it.atBats, it.runs, it.hits, it.runsBattedIn, it.walks, it.strikeouts, it.stolenBases).map { value -> value.toString() } }
                                    "pitching" -> (game.pitching[player.id] ?: PitchingLine()).let { listOf("${it.outsRecorded / 3}.${it.outsRecorded % 3}", it.pitches, it.strikeouts, it.hits, it.runs, it.earnedRuns, it.walks).map { value -> value.toString() } }
                                    else -> (game.fielding[player.id] ?: FieldingLine()).let { listOf(it.putouts, it.assists, it.errors, it.doublePlays).map { value -> value.toString() } }
                                }
                                // The test tag combines tab and player id, so each row is unique
                                // across tabs.
                                Row(Modifier.width(width).padding(vertical = 13.dp).testTag("game-result-$tab-${player.id}")) {
                                    Text("#${player.number} ${player.name}", Modifier.width(130.dp), fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
                                    // Each stat column takes an equal share of the width left
                                    // after the fixed 130dp name column.
                                    values.forEach { Text(it, Modifier.weight(1f), fontSize = 12.sp, textAlign = TextAlign.Center) }
                                }
                            }
                        }
                    }
                }
            }
        }
        ProductActionRow("修改比赛时间", tag = "edit-game-date") { navigate("time") }
        // Reopening sends the command and closes the screen only in its completion callback; a
        // scheduled game that isn't final gets neither action.
        if (game.isFinal) ProductActionRow("恢复为进行中", tag = "result-reopen-game") { model.command(Command("reopen")) { close() } }
        else if (!game.isScheduled) ProductActionRow("结束并保存比赛结果", tag = "open-finish-game") { navigate("finish") }
        if (!game.practice) {
            // The two game exports differ only in the boolean passed to ReportExport.game; the
            // play-by-play one passes true, like the per-appearance export.
            ReportShareButton("导出比赛报告 PDF", "result-export-game-pdf") { ReportExport.game(it, game, false) }
            ReportShareButton("导出逐球记录 PDF", "result-export-play-pdf") { ReportExport.game(it, game, true) }
        }
    }
}

/**
 * Wraps the shared line-score component in a rounded, outlined surface to match the cards around
 * it.
 */
@Composable private fun ResultLineScore(game: Game) {
    Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surface, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) { WorkbenchLineScore(game, "game-linescore") }
}

/**
 * Shown inside a card when the projection returns no appearances.
 */
@Composable private fun emptyRecordsLabel() = Text("暂无打席记录", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)

@Composable private fun reviewLabel() = Text("复核")
