/*
 * Builds the home screen and the app-wide dialogs from ScorekeeperViewModel state. While the model
 * has an opened game, the workbench replaces the tabbed scaffold; otherwise the bottom bar picks
 * which tab's content fills the column. The team-sharing pages, the error dialog, the pending-link
 * dialog and the pair-approval page are drawn after that choice, so they show over either view.
 * Their callbacks go back into the model, which clears the state that keeps each one visible.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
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
import cc.soldera.core.IncomingTeamLinkKind

/**
 * Each title serves as the saved tab state, the header text and part of the test tag; the list
 * order is the bar order, and the first entry is the starting tab.
 */
private val tabs = listOf(
    "比赛" to NavigationSymbols.diamond,
    "球队" to NavigationSymbols.roster,
    "统计" to NavigationSymbols.statistics,
    "我的" to NavigationSymbols.profile,
)

/** The home: four tabs, the game list, and the error and incoming-link dialogs above them. */
@Composable
fun ScorekeeperApp(model: ScorekeeperViewModel) {
    var tab by rememberSaveable { mutableStateOf(tabs.first().first) }
    var sharingOpen by rememberSaveable { mutableStateOf(false) }
    val opened = model.openedGame
    // Opening a game swaps the whole scaffold for the workbench, but the dialogs below are still
    // composed.
    if (opened != null) GameWorkbench(model, opened) else Scaffold(
        bottomBar = {
            NavigationBar {
                tabs.forEach { (title, symbol) ->
                    NavigationBarItem(
                        selected = tab == title,
                        onClick = { tab = title },
                        icon = { Icon(symbol, contentDescription = null) },
                        label = { Text(title) },
                        modifier = Modifier.testTag("tab-$title"),
                    )
                }
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Text(tab, Modifier.padding(20.dp, 16.dp), fontSize = 24.sp, fontWeight = FontWeight.Bold)
            if (tab == "比赛") HomeGames(model)
            if (tab == "球队") TeamsTab(model)
            if (tab == "统计") StatisticsScreen(model)
            // Profile's manage-teams callback switches the bar to the 球队 tab.
            if (tab == "我的") Profile(model) { tab = "球队" }
            // The sharing button appears only on the 球队 tab, under TeamsTab.
            if (tab == "球队") TextButton({ sharingOpen = true }, Modifier.padding(8.dp, 0.dp).testTag("team-sharing")) { Text("球队共享") }
        }
    }
    // The sharing page opened from the button gets no incoming link, unlike the one opened for an
    // incoming join link.
    if (sharingOpen) TeamSharingScreen(model.sharing, model.teams) { sharingOpen = false }
    if (model.incomingSharingVisible) TeamSharingScreen(model.sharing, model.teams, model.incomingTeamLink, model::closeIncomingSharing)
    model.error?.let { message ->
        AlertDialog(
            onDismissRequest = DismissErrorReference(model),
            confirmButton = { TextButton(onClick = SecondDismissErrorReference(model), content = AppLabels.gotItLabel) },
            title = AppLabels.unfinishedOperationTitle,
            text = { Text(message) },
        )
    }
    // onDismissRequest does nothing, so back or an outside tap cannot close it and the user must
    // pick continue or close.
    if (model.incomingLinkVisible) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = { TextButton(onClick = ResumeTeamLinkReference(model), content = AppLabels.continueCheckLabel) },
            dismissButton = { TextButton(onClick = model::dismissTeamLink, content = AppLabels.closeLinkLabel) },
            title = AppLabels.pendingLinkTitle,
        )
    }
    // A resumed pair link opens the approval page with the link filled in.
    model.incomingTeamLink?.takeIf { it.kind == IncomingTeamLinkKind.pair && !model.incomingLinkVisible }?.let { TeamSecurityScreen(model.sharing, "approve", initialLink = it.url, dismiss = model::closeIncomingSharing) }
}

/**
 * A null page shows only the three entries; each key opens its own screen over them, and every
 * screen's dismiss sets page back to null.
 */
@Composable
private fun Profile(model: ScorekeeperViewModel, manageTeams: () -> Unit) {
    var page by rememberSaveable { mutableStateOf<String?>(null) }
    Column(Modifier.padding(8.dp, 0.dp)) {
        listOf("settings" to "App 设置", "about" to "关于", "data" to "本地数据").forEach { (key, label) ->
            TextButton(onClick = { page = key }, modifier = Modifier.testTag("profile-$key")) { Text(label) }
        }
    }
    val dismiss = { page = null }
    when (page) {
        "settings" -> AppSettingsScreen(model, dismiss)
        "about" -> AppAboutScreen(dismiss)
        "data" -> LocalDataScreen(model, { page = null; manageTeams() }, dismiss)
    }
}

@Composable
private fun HomeGames(model: ScorekeeperViewModel) {
    // Plain remember, so a pending delete or set-up is lost when the activity is recreated.
    var deleting by remember { mutableStateOf<Game?>(null) }
    var configuring by remember { mutableStateOf<Game?>(null) }
    HomeActions(model)
    when {
        // Loading wins over an empty list, so "还没有比赛记录" only shows after the first load ends.
        model.loading -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
        model.games.isEmpty() -> Text("还没有比赛记录", Modifier.padding(20.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        else -> LazyColumn(contentPadding = PaddingValues(16.dp, 0.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Rows are keyed by game id; a game still waiting for scheduled set-up opens GameSetup
            // instead of the workbench.
            items(model.games, key = Game::id) { game ->
                GameRow(game, { if (game.scheduledSetupPending) configuring = game else model.open(game.id) }, { model.swapOpeningSides(game) }) { deleting = game }
            }
        }
    }
    configuring?.let { game -> GameSetup(model, game) { configuring = null } }
    deleting?.let { game ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            confirmButton = {
                TextButton(onClick = { deleting = null; model.deleteGame(game) }, enabled = !model.busy, content = AppLabels.deleteGameLabel)
            },
            dismissButton = { TextButton(onClick = { deleting = null }, content = AppLabels.cancelLabel) },
            title = AppLabels.deleteGameTitle,
            text = AppLabels.deleteGameText,
        )
    }
}

@Composable
private fun GameRow(game: Game, open: () -> Unit, swap: () -> Unit, delete: () -> Unit) {
    var menu by remember { mutableStateOf(false) }
    ElevatedCard(open, Modifier.fillMaxWidth().testTag("game-${game.id}")) {
        Row(Modifier.padding(16.dp, 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("${game.away.name}  ${game.awayRuns} : ${game.homeRuns}  ${game.home.name}", fontWeight = FontWeight.SemiBold)
                // isFinal is checked before isScheduled; a game in play at inning 3 top reads "第 3
                // 局上".
                val state = when {
                    game.isFinal -> "已结束"
                    game.isScheduled -> "赛程"
                    else -> "第 ${game.inning} 局${if (game.isTop) "上" else "下"}"
                }
                // Practice games get a prefix, for example "练习 · 已结束".
                Text(if (game.practice) "练习 · $state" else state, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The swap menu shows only when sides can be swapped and no scheduled set-up is
            // pending.
            if (game.canSwapOpeningSides && !game.scheduledSetupPending) Box {
                IconButton(onClick = { menu = true }, content = AppLabels.gameMenuIcon)
                DropdownMenu(menu, { menu = false }) {
                    TextButton(onClick = { menu = false; swap() }, content = AppLabels.swapHomeAwayLabel)
                }
            }
            // This calls delete directly, which in HomeGames only records the game and opens the
            // confirm dialog.
            IconButton(onClick = delete, content = AppLabels.gameActionsIcon)
        }
    }
}
