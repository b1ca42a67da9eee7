/*
 * Renders an editor for the runner decisions of a play, with one card per runner ordered by
 * origin. Each card's header selects or deselects that runner, and its three action buttons choose
 * which detail panel the selected runner shows. The selected runner and the open panel are two
 * pieces of saveable state shared by all cards. Both reset when the game id, its revision or the
 * set of runner IDs changes. Every edit goes to the caller's change callback as a list transformer
 * that swaps in a modified copy of one decision, matched by player ID, so the caller keeps the
 * actual list.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.soldera.core.Decision
import cc.soldera.core.Fielding
import cc.soldera.core.Game
import cc.soldera.core.Outcome

// Label shown inside each outcome button of the product outcome grid.
@Composable
private fun RowScope.ProductOutcomeLabel(outcome: Outcome) {
    Text(
        text = productOutcomeTitle(outcome),
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
}

/**
 * Shows the runner-decision cards and turns taps into edits passed through change. When pro is
 * true and sharedFielding is not null, a third "模式" tab appears. Its picks set playBase and
 * defensiveModeOverride.
 */
@Composable
fun ProductRunnerDecisions(
    game: Game,
    decisions: List<Decision>,
    pro: Boolean,
    sharedFielding: Fielding? = null,
    change: ((List<Decision>) -> List<Decision>) -> Unit,
) {
    // Sorted IDs make the key independent of list order. For example, runners 7 and 3 both give
    // "3|7", so reordering the same runners keeps the selection, while adding or removing one
    // resets it.
    val signature = decisions.map { it.playerID }.sorted().joinToString("|")
    // With at most three decisions, the first runner whose origin is not 0 is preselected, falling
    // back to the first decision. With four or more, nothing starts selected, so all cards start
    // collapsed.
    var selectedRunnerID by rememberSaveable(game.id, game.revision, signature) {
        mutableStateOf(
            if (decisions.size <= 3) {
                (decisions.firstOrNull { it.origin != 0 }?.playerID)
                    ?: decisions.firstOrNull()?.playerID
            } else {
                null
            },
        )
    }
    // Holds "advance", "out", "annotation", "mode" or null. Only one value exists for the whole
    // list, so opening a panel on one runner carries over when another runner is selected.
    var showingDetail by rememberSaveable(game.id, game.revision, signature) { mutableStateOf<String?>(null) }

    // Cards follow origin order, whatever order the caller's list has.
    decisions.sortedBy { it.origin }.forEach { decision ->
        val name = (game.battingTeam.players.firstOrNull { player -> player.id == decision.playerID })
            ?.let { player -> "#${player.number} ${player.name}" }
            ?: "球员"
        // Only one runner can be selected at a time, because selection is a single player ID.
        val selected = selectedRunnerID == decision.playerID
        // Replaces this runner's decision in the shared list.
        fun modify(decision: Decision, modify: (Decision) -> Decision) {
            change { values -> values.map { value -> if (value.playerID == decision.playerID) modify(value) else value } }
        }
        Surface(
            shape = RoundedCornerShape(13.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.55f)),
        ) {
            Column {
                Row(
                    modifier = Modifier.height(43.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Row(
                        modifier = Modifier.requiredWidth(300.dp).fillMaxHeight().clickable {
                            selectedRunnerID = if (selected) null else decision.playerID
                        }.padding(start = 12.dp, end = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Row(
                            modifier = Modifier.weight(1f),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(22.dp)
                                    .clip(RoundedCornerShape(999.dp))
                                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.10f)),
                                contentAlignment = Alignment.Center,
                            ) {
                                // origin is used as an index into bases, so it must lie within
                                // that list's range.
                                Text(bases[decision.origin], fontWeight = FontWeight.Bold, fontSize = 12.sp)
                            }
                            Text(name, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                        }
                        Icon(
                            imageVector = if (selected) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.size(18.dp),
                        )
                    }
                    Row(modifier = Modifier.width(135.dp).fillMaxHeight(), verticalAlignment = Alignment.CenterVertically) {
                        // These buttons set the panel even when their runner is not selected. A
                        // second tap clears the panel only if this runner is selected and that
                        // panel is already open.
                        RunnerActionButton("晋级", runnerAdvanceTitle(decision), if (selected) Color.Blue else MaterialTheme.colorScheme.onSurface) {
                            showingDetail = if (selected && showingDetail == "advance") null else "advance"
                        }
                        RunnerActionButton("失败", runnerOutTitle(decision), if (selected) Color.Red else MaterialTheme.colorScheme.onSurface) {
                            showingDetail = if (selected && showingDetail == "out") null else "out"
                        }
                        RunnerActionButton("标注", "标注", if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface) {
                            showingDetail = if (selected && showingDetail == "annotation") null else "annotation"
                        }
                    }
                }
                // The detail panel appears only under the selected card, and only while some panel
                // is open.
                if (selected && showingDetail != null) {
                    val isAdvance = showingDetail == "advance"
                    val mode = showingDetail == "mode"
                    // For the advance and mode panels, or for a runner whose origin is 0, choices
                    // come from runnerTargets. The out panel of any other runner offers every Base
                    // value, so an out can be recorded at any base.
                    val targetBases = if (decision.origin == 0 || isAdvance || mode) runnerTargets(decision) else Base.values().toList()
                    Row(
                        modifier = Modifier.padding(bottom = 4.dp).fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Row(
                            modifier = Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f))
                                .padding(3.dp),
                            horizontalArrangement = Arrangement.spacedBy(3.dp),
                        ) {
                            RunnerDetailButton("晋级", isAdvance) { showingDetail = "advance" }
                            RunnerDetailButton("失败", showingDetail == "out") { showingDetail = "out" }
                            // The mode tab needs the shared fielding to compute the default
                            // defensive play.
                            if (pro && sharedFielding != null) {
                                RunnerDetailButton("模式", mode) { showingDetail = "mode" }
                            }
                        }
                        RunnerDetailButton("标注", showingDetail == "annotation") { showingDetail = "annotation" }
                        Row(
                            modifier = Modifier.weight(1f).fillMaxHeight().border(
                                1.dp,
                                MaterialTheme.colorScheme.outline.copy(alpha = 0.30f),
                                RoundedCornerShape(10.dp),
                            ).padding(horizontal = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(3.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The annotation panel replaces the base buttons. "次" applies
                            // withDoublePlayParticipant, "盗" toggles Steal and "图" toggles
                            // HitAndRun on this runner's annotations.
                            if (showingDetail == "annotation") {
                                listOf("次", "盗", "图").forEach { label ->
                                    RunnerAnnotationButton(label) {
                                        modify(decision) { move ->
                                            when (label) {
                                                "次" -> move.copy(annotations = move.annotations.withDoublePlayParticipant())
                                                "盗" -> move.copy(annotations = move.annotations.withToggle(RunnerMarkerAnnotation.Steal))
                                                else -> move.copy(annotations = move.annotations.withToggle(RunnerMarkerAnnotation.HitAndRun))
                                            }
                                        }
                                    }
                                }
                            } else if (targetBases.isEmpty()) {
                                // Shows "无可选拟合" when the advance panel has no targets, and "未拟合"
                                // for any other panel.
                                Text(if (isAdvance) "无可选拟合" else "未拟合")
                            } else {
                                targetBases.forEach { base ->
                                    RunnerDestinationButton(base, isAdvance || mode) {
                                        modify(decision) { move ->
                                            var updated = when (showingDetail) {
                                                "advance" -> move.copy(finalBase = base).sanitizedAnnotations()
                                                "out" -> move.copy(isOut = true, outBase = base, finalBase = null).sanitizedAnnotations()
                                                else -> if (
                                                    base !in defaultDefensivePlay(
                                                        decision, sharedFielding ?: Fielding(), annotations = move.annotations,
                                                    ).optionalKnownBases
                                                ) {
                                                    // playBase is recorded only when the picked base is
                                                    // outside the default play's optionalKnownBases. A
                                                    // base the default play already lists leaves the
                                                    // move unchanged here.
                                                    move.copy(playBase = base)
                                                } else {
                                                    move
                                                }
                                            }
                                            // In mode, every pick also stores the base as
                                            // defensiveModeOverride and applies
                                            // withToggle(HitAndRun) to the result. This happens
                                            // even when the playBase step above left the move
                                            // unchanged.
                                            if (mode) updated = updated.copy(defensiveModeOverride = base)
                                                .withToggle(RunnerMarkerAnnotation.HitAndRun)
                                            updated
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
