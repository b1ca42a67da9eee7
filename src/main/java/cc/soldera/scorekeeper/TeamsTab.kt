/*
 * Lists the local teams followed by the local opponents that are not archived, and opens either a
 * creation form or a roster editor as a full page. The open page is kept in saveable state: a
 * creating flag, and the id of the team being edited, which is looked up again in model.rosters on
 * every composition. RosterEditor edits a working copy of the players through PlayerDialog. It
 * saves that copy with model.updateRoster only when the copy differs from the stored roster, and
 * it sorts the list it shows with rosterOrder.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.soldera.core.Player
import cc.soldera.core.Team
import java.util.UUID

/** Rosters read in number order (numerically, then as text), then by id. */
internal val rosterOrder = RosterThenById(RosterThenByNumber(RosterNumericNumber()))

/** The 球队 tab: the local teams, then the opponents; 创建球队, and a roster editor for each. */
@Composable
internal fun TeamsTab(model: ScorekeeperViewModel) {
    // Both flags use rememberSaveable, so an open page survives configuration changes.
    var creating by rememberSaveable { mutableStateOf(false) }
    // The editor stores the id rather than the Team, so it always shows the current roster, and it
    // disappears if no roster with that id remains.
    var editing by rememberSaveable { mutableStateOf<String?>(null) }
    Button(onClick = { creating = true }, modifier = Modifier.padding(16.dp, 0.dp).testTag("create-team"), content = AppLabels.createTeamLabel)
    // Only opponents that are not archived and whose source is "local" are listed.
    val opponents = model.rosters.filter { it.isOpponent && !it.archived && it.source == "local" }
    LazyColumn(contentPadding = PaddingValues(16.dp, 10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // LazyColumn keys must be unique, so a team id may appear in only one of the two lists.
        items(model.teams + opponents, key = Team::id) { team ->
            ElevatedCard({ editing = team.id }, Modifier.fillMaxWidth().testTag("team-${team.name}")) {
                Column(Modifier.padding(16.dp, 12.dp)) {
                    Text(team.name, fontWeight = FontWeight.SemiBold)
                    // Archived players are not counted, so 12 players with 3 archived shows 现役球员
                    // 9.
                    val active = "现役球员 ${team.players.count { !it.archived }}"
                    Text(if (team.isOpponent) "对手 · $active" else active, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
    if (creating) CreateTeamPage(model) { creating = false }
    model.rosters.firstOrNull { it.id == editing }?.let { team -> RosterEditor(model, team) { editing = null } }
}

/** 创建球队: a name and a roster, one player a line (中文名,英文名,背号), or the sample roster. */
@Composable
internal fun CreateTeamPage(model: ScorekeeperViewModel, dismiss: () -> Unit) {
    var name by rememberSaveable { mutableStateOf("") }
    var roster by rememberSaveable { mutableStateOf("") }
    // The raw roster text is passed to model.createTeam as typed, so parsing it is left to the
    // model.
    FormPage("创建球队", model.busy, true, "create-team-save", "创建球队", dismiss, { model.createTeam(name, roster, dismiss) }) {
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth().testTag("team-name"), singleLine = true, label = teamName)
        RosterField(roster) { roster = it }
        Row {
            // The sample can be filled only into an empty field, so it never overwrites text the
            // user typed.
            TextButton(onClick = { roster = sampleRoster }, enabled = roster.isBlank(), modifier = Modifier.testTag("sample-roster"), content = AppLabels.fillSampleRosterLabel)
        }
    }
}

/**
 * The multi-line roster input is shared with other forms, and its supporting text states the line
 * format.
 */
@Composable
internal fun RosterField(roster: String, change: (String) -> Unit) =
    OutlinedTextField(
        roster, change, Modifier.fillMaxWidth().testTag("roster-text"), minLines = 4, label = { Text("球员") },
        supportingText = { Text("名单格式：中文名,英文名,背号；英文名可省略，多个背号用 / 分隔") },
    )

/** A team's players in roster order; a tap corrects one, 新增球员 adds one; saving goes through GameRepository.updateRoster. */
@Composable
private fun RosterEditor(model: ScorekeeperViewModel, team: Team, dismiss: () -> Unit) {
    // The working copy is keyed on team, so it resets whenever a new Team value arrives, for
    // example after a save updates the model.
    var players by remember(team) { mutableStateOf(team.players) }
    var editing by remember { mutableStateOf<Player?>(null) }
    // The save flag is set only when the working list differs from team.players, so an untouched
    // roster cannot be saved.
    FormPage(team.name, model.busy, players != team.players, "roster-save", "保存", dismiss, { model.updateRoster(team.copy(players = players), dismiss) }) {
        // Archived players are hidden here but stay in players, so a save keeps them.
        players.filter { !it.archived }.sortedWith(rosterOrder).forEach { player ->
            TextButton(onClick = { editing = player }, modifier = Modifier.fillMaxWidth()) {
                Text("#${player.number}  ${player.name}  ${player.englishName}", Modifier.fillMaxWidth())
            }
        }
        // A new player gets a random id and empty names, and it joins the list only when the
        // dialog saves.
        Row { TextButton(onClick = { editing = Player(UUID.randomUUID().toString(), "", "") }, content = addPlayer) }
    }
    editing?.let { player ->
        val existing = players.any { it.id == player.id }
        val title: @Composable () -> Unit = if (existing) correctPlayerInfoText else { { Row(content = addPlayer) } }
        PlayerDialog(player, title, { editing = null }) { saved ->
            players = if (existing) players.map { if (it.id == saved.id) saved else it } else players + saved
            editing = null
        }
    }
}
