/*
 * Game creation from the home screen: HomeActions decides between creating a first team and
 * starting a game, and GameSetup gathers the setup, builds a Game from it and hands it to a lineup
 * page before the model saves it. GameSetup runs two stages in one composable, the setup form and,
 * once build succeeds, MatchLineupPage in place of the form until it is dismissed or confirmed.
 * Shared-team rosters load asynchronously into state that build reads back, and a scheduled game
 * hides the team, opponent and time choices and keeps its own teams and ID.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cc.soldera.core.Game
import cc.soldera.core.GameMode
import cc.soldera.core.MatchFactory
import cc.soldera.core.PostgameSharingChoice
import cc.soldera.core.RemoteTeam
import cc.soldera.core.SharedRosterOrigin
import cc.soldera.core.Roster
import cc.soldera.core.Rules
import cc.soldera.core.Team
import cc.soldera.core.gameJson
import java.util.UUID
import kotlinx.coroutines.launch

/** The ten sample players 填入示例名单 promises, one a line as a roster is typed. */
internal val sampleRoster = (1..10).joinToString("\n") { "球员$it,$it" }

/** The 比赛 tab's buttons: 创建球队 while there is no team, local or shared, else a new game; and 练习记分. */
@Composable
internal fun HomeActions(model: ScorekeeperViewModel) {
    var creating by rememberSaveable { mutableStateOf(false) }
    var setup by rememberSaveable { mutableStateOf(false) }
    // A device that joined a shared team sets its games up from 共享名单; read again once a join link's page closes.
    var shared by remember { mutableStateOf(false) }
    // Keyed on the join page's visibility, so the check runs on first composition and again
    // whenever that flag changes; a missing directory counts as no shared teams.
    LaunchedEffect(model.incomingSharingVisible) { shared = model.sharing.state().directory?.teams.orEmpty().isNotEmpty() }
    Row(Modifier.padding(16.dp, 0.dp, 16.dp, 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // The create-team button shows only when there is neither a local team nor a shared one;
        // otherwise the new-game icon opens GameSetup.
        if (model.teams.isEmpty() && !shared) {
            Button(onClick = { creating = true }, modifier = Modifier.testTag("home-create-team"), content = AppLabels.createTeamBoldLabel)
        } else {
            IconButton(onClick = { setup = true }, modifier = Modifier.testTag("new-game")) {
                Icon(NavigationSymbols.diamond, contentDescription = NavigationSymbols.diamond.name)
            }
        }
        OutlinedButton(onClick = model::startPractice, modifier = Modifier.testTag("practice"), content = AppLabels.practiceLabel)
    }
    if (creating) CreateTeamPage(model) { creating = false }
    if (setup) GameSetup(model) { setup = false }
}

/**
 * Sets up a game: our team and its side, the opponent (found by name, or new with its roster), the rules and the
 * time; then both lineups, and 确认开赛 saves and opens it. A 预告赛程 is saved at once with its setup pending; given
 * such a [scheduled] game, the page sets up its rules and lineups and completes it through configureScheduledGame.
 */
@Composable
internal fun GameSetup(model: ScorekeeperViewModel, scheduled: Game? = null, dismiss: () -> Unit) {
    // Starts from the model's current team, else the first team; with no teams it is null and
    // build fails asking for a team.
    var teamID by rememberSaveable { mutableStateOf(model.currentTeamID ?: model.teams.firstOrNull()?.id) }
    var ownSide by rememberSaveable { mutableStateOf("away") }
    var search by rememberSaveable { mutableStateOf("") }
    var opponentID by rememberSaveable { mutableStateOf<String?>(null) }
    var opponentName by rememberSaveable { mutableStateOf("") }
    var roster by rememberSaveable { mutableStateOf("") }
    var replacing by remember { mutableStateOf(false) }
    var sharing by rememberSaveable { mutableStateOf("local") }
    var mode by rememberSaveable { mutableStateOf(scheduled?.rules?.mode?.name ?: GameMode.standard.name) }
    var rules by remember { mutableStateOf<Rules?>(null) }
    var time by rememberSaveable { mutableStateOf("played") }
    // The date text starts as the current time formatted for Asia/Shanghai, matching the default
    // zone below; the two are parsed together only when the game is saved as a schedule.
    var date by rememberSaveable { mutableStateOf(formatMatchDate(System.currentTimeMillis(), "Asia/Shanghai")) }
    var zone by rememberSaveable { mutableStateOf("Asia/Shanghai") }
    var error by remember { mutableStateOf("") }
    var prepared by remember { mutableStateOf<Game?>(null) }
    // A shared team's roster as our side: its snapshot, origin and default post-game choice, loaded once picked.
    var sharedID by rememberSaveable { mutableStateOf<String?>(null) }
    val sharedTeams = remember { mutableStateOf<List<RemoteTeam>>(emptyList()) }
    val sharedJson = rememberSaveable { mutableStateOf("") }
    val originJson = rememberSaveable { mutableStateOf("") }
    // Set once the scorer taps either sharing toggle; until then a shared team's own post-game
    // choice, when one was loaded, replaces the toggle's value in build.
    val sharingChoiceExplicit = rememberSaveable { mutableStateOf(false) }
    val sharingChoiceJson = rememberSaveable { mutableStateOf("") }
    val sourceIssue = remember { mutableStateOf<String?>(null) }
    val sourceBusy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Only a device already in the team directory asks the service for its shared teams.
    LaunchedEffect(Unit) { if (scheduled == null && model.sharing.state().directory != null) refreshSharedTeams(model.sharing, sharedTeams, sourceIssue, sourceBusy) }

    // Copies the team without archived players, so stored rosters enter a game with active players
    // only.
    fun active(team: Team) = team.copy(players = team.players.filter { !it.archived })

    // Builds the game from the form's current values and throws with a user-facing message on any
    // missing or bad input; the save handler shows that message as the error line.
    fun build(): Game {
        val chosen = checkNotNull(rules) { "请核对规则" }
        // A scheduled game is rebuilt under its own ID from the stored rosters of its two teams
        // with the chosen rules, keeping its own side, zone and sharing choice; the form's other
        // values play no part.
        if (scheduled != null) {
            fun stored(id: String) = active(checkNotNull(model.rosters.firstOrNull { it.id == id }) { "球队已不存在" })
            return MatchFactory.create(scheduled.id, stored(scheduled.home.id), stored(scheduled.away.id), chosen, scheduled.ourTeamID).also {
                it.playedTimeZoneID = scheduled.playedTimeZoneID
                it.postgameSharingChoice = scheduled.postgameSharingChoice
            }
        }
        // With a shared team picked, our side is the loaded snapshot; an empty snapshot makes
        // build fail with the load's issue if one was recorded, else with a retry prompt.
        val own = if (sharedID != null) gameJson.decodeFromString(Team.serializer(), sharedJson.value.ifEmpty { error(sourceIssue.value ?: "共享名单未读取，请重试。") })
            else active(checkNotNull(model.teams.firstOrNull { it.id == teamID }) { "请指定球队" })
        // A picked opponent comes from the stored rosters; with none picked, a new team is made
        // with a random ID, the trimmed name and the parsed roster, and a blank name fails here.
        val opponent = opponentID?.let { id -> active(checkNotNull(model.rosters.firstOrNull { it.id == id }) { "球队已不存在" }) }
            ?: run {
                require(opponentName.trim().isNotEmpty()) { "请填写对手名称" }
                Team(UUID.randomUUID().toString(), opponentName.trim(), Roster.parse(roster), true)
            }
        val (home, away) = if (ownSide == "home") own to opponent else opponent to own
        val game = if (time == "schedule") {
            // Every parse failure, whatever its kind, surfaces as the same date-format-and-zone
            // message.
            val at = runCatching { parseMatchDate(date, zone) }.getOrNull() ?: throw IllegalStateException("请核对日期格式与时区。")
            MatchFactory.schedule(UUID.randomUUID().toString(), home, away, chosen, at, own.id).also {
                it.playedTimeZoneID = zone
                it.scheduledSetupPending = true
            }
        } else {
            MatchFactory.create(UUID.randomUUID().toString(), home, away, chosen, own.id)
        }
        // "later" stores an empty choice to be filled after the game; "local" leaves what the
        // factory set.
        if (sharing == "later") game.postgameSharingChoice = PostgameSharingChoice()
        if (sharedID != null) {
            // The shared roster's origin is always recorded. Example: a shared team loaded with a
            // stored choice, and neither toggle tapped, gives the game that choice even though
            // sharing still reads "local".
            game.sharedRosterOrigin = gameJson.decodeFromString(SharedRosterOrigin.serializer(), originJson.value)
            if (!sharingChoiceExplicit.value && sharingChoiceJson.value.isNotEmpty()) game.postgameSharingChoice = gameJson.decodeFromString(PostgameSharingChoice.serializer(), sharingChoiceJson.value)
        }
        return game
    }

    // Once built, the lineup page takes over the whole composable and the form is not drawn; its
    // back clears prepared and returns to the form with every entry still in state.
    prepared?.let { game ->
        MatchLineupPage(game, model.games, model.busy, { prepared = null }) { ready ->
            if (scheduled == null) model.startPreparedGame(ready, dismiss) else model.configureScheduledGame(ready, scheduled.revision, dismiss)
        }
        return
    }
    val schedule = scheduled == null && time == "schedule"
    // Saving stays disabled until RulesForm has reported rules and while a shared roster is
    // loading; only a new game saved as a schedule skips the lineup stage and is saved at once.
    FormPage("赛前设置", model.busy, rules != null && !sourceBusy.value, "setup-continue", if (schedule) "保存" else "继续设置阵容", dismiss, {
        runCatching { build() }
            .onSuccess { game -> error = ""; if (schedule) model.startPreparedGame(game, dismiss) else prepared = game }
            .onFailure { error = it.message ?: "请先完成比赛赛前设置" }
    }, error = error) {
        if (scheduled != null) {
            CardBlock { Text("${scheduled.away.name} : ${scheduled.home.name}", fontWeight = FontWeight.SemiBold) }
        } else {
            CardBlock {
                // While a shared team is chosen no local chip is selected, since "" matches no
                // team ID; tapping a local team drops the shared choice.
                Choices("本队", model.teams.associate { it.id to it.name }, if (sharedID == null) teamID.orEmpty() else "") { teamID = it; sharedID = null }
                if (sharedTeams.value.isNotEmpty()) Choices("共享名单", sharedTeams.value.associate { it.id to it.name }, sharedID.orEmpty()) { id ->
                    if (sourceBusy.value) return@Choices
                    sharedID = id; sharedJson.value = ""; sourceIssue.value = null; sourceBusy.value = true
                    // The load runs in the composition's scope and is cancelled if the page leaves
                    // composition; single looks the team up in the same list its chip came from.
                    scope.launch { loadSharedRoster(model.sharing, sharedTeams.value.single { it.id == id }, sharedJson, originJson, sharingChoiceExplicit, sharingChoiceJson, sourceIssue, sourceBusy) }
                }
                sourceIssue.value?.let { Text(it) }
                Choices("先攻／后攻", mapOf("away" to "先攻", "home" to "后攻"), ownSide) { ownSide = it }
            }
            CardBlock {
                OutlinedTextField(search, { search = it }, Modifier.fillMaxWidth().testTag("opponent-search"), singleLine = true, label = GameSetupLabels.searchTeamLabel)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only local, non-archived opponent teams are offered; an empty search matches
                    // all of them, since every name contains the empty string.
                    model.rosters.filter { it.isOpponent && !it.archived && it.source == "local" && it.name.contains(search.trim(), ignoreCase = true) }.forEach { team ->
                        FilterChip(opponentID == team.id, { opponentID = team.id }, { Text(team.name) })
                    }
                    FilterChip(opponentID == null, { opponentID = null }, GameSetupLabels.newOpponentLabel, Modifier.testTag("new-opponent"))
                }
                if (opponentID == null) {
                    OutlinedTextField(opponentName, { opponentName = it }, Modifier.fillMaxWidth().testTag("opponent-name"), singleLine = true, label = GameSetupLabels.opponentNameLabel)
                    RosterField(roster) { roster = it }
                    Row {
                        TextButton(onClick = { if (roster.isBlank()) roster = sampleRoster else replacing = true }, modifier = Modifier.testTag("opponent-sample-roster"), content = GameSetupLabels.fillSampleRosterLabel)
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Toggle(sharing == "local", { sharing = "local"; sharingChoiceExplicit.value = true }, GameSetupLabels.localOnlyLabel)
                    Toggle(sharing == "later", { sharing = "later"; sharingChoiceExplicit.value = true }, GameSetupLabels.chooseLaterLabel)
                }
            }
            CardBlock {
                Choices("时间用途", mapOf("played" to "比赛实际时间", "schedule" to "预告赛程"), time) { time = it }
                if (time == "schedule") {
                    OutlinedTextField(date, { date = it }, singleLine = true, label = { Text("日期时间") }, modifier = Modifier.testTag("setup-date"))
                    OutlinedTextField(zone, { zone = it }, singleLine = true, label = { Text("时区") }, modifier = Modifier.testTag("setup-zone"))
                }
            }
            CardBlock { Choices("类型", GameMode.entries.associate { it.name to it.title }, mode) { mode = it } }
        }
        // The scheduled game's rules are used only while the mode still matches; otherwise
        // RulesForm starts from default rules for the chosen mode.
        RulesForm(scheduled?.rules?.takeIf { it.mode.name == mode } ?: Rules(GameMode.valueOf(mode))) { rules = it }
    }
    if (replacing) {
        AlertDialog(
            onDismissRequest = { replacing = false },
            confirmButton = { TextButton(onClick = { roster = sampleRoster; replacing = false }, modifier = Modifier.testTag("replace-roster"), content = GameSetupLabels.replaceRosterLabel) },
            dismissButton = { TextButton(onClick = { replacing = false }, content = GameSetupLabels.cancelLabel) },
            title = GameSetupLabels.replaceRosterTitle,
            text = GameSetupLabels.replaceRosterText,
        )
    }
}

@Composable
private fun Toggle(selected: Boolean, onClick: () -> Unit, label: @Composable RowScope.() -> Unit) =
    if (selected) Button(onClick = onClick, content = label) else OutlinedButton(onClick = onClick, content = label)
