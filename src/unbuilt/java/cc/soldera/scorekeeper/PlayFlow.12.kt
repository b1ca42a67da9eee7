/*
 * Renders a two-step editor for runner events, picking an event first and then adjusting the
 * drafted command. `draft` and `choosingEvent` are local Compose state. Tapping an event kind
 * builds a command with `MatchEngine.runnerCommand` and sets `choosingEvent` to false, which
 * switches to the editing view. That view changes the draft only through `copy`, rebuilding it
 * from decision and timing callbacks.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.soldera.core.Command
import cc.soldera.core.Game
import cc.soldera.core.MatchEngine

@Composable
private fun ProductRunnerEditor(
    game: Game,
    labels: Map<String, String>,
    currentPlay: Command?,
    prePlayGame: Game?,
    error: String?,
    busy: Boolean,
    onCancel: () -> Unit,
) {
    var draft by remember { mutableStateOf<Command?>(null) }
    // While true, the runner event picker is shown instead of the selected event's editor.
    var choosingEvent by remember { mutableStateOf(true) }
    // Copied into a local `val` so the null check below can smart-cast it; a delegated `var`
    // cannot be smart-cast.
    val command = draft
    ProductPage {
        if (choosingEvent) {
            Surface(shape = RoundedCornerShape(12.dp), color = ProductAmber.copy(alpha = 0.1f)) {
                Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("专家将接管当前垒上跑者，并将记录标记为改判。", color = ProductAmber)
                    Text("改正完成后，系统会重新校核结果并保留进阶轨迹。", color = ProductAmber)
                }
            }
            // A non-null base slot means a runner is there, so the event buttons appear only if at
            // least one base is occupied.
            if (game.bases.any { it != null }) {
                val groups = listOf(
                    "进垒" to listOf("stolenBase", "doubleSteal", "delayedSteal", "relayAdvance", "defensiveErrorAdvance"),
                    "投捕失误与判给" to listOf("wildPitch", "passedBall", "uncertainLooseBall", "balk"),
                    // Every kind not listed in the two groups above counts as an out.
                    "出局" to labels.keys.filter {
                        // The out group takes every label key not in the nine listed kinds. For
                        // example, labels holding `stolenBase`, `balk` and one other key give an
                        // out group with just that other key. If there are no other keys, the
                        // title still shows but has no buttons.
                        it !in listOf("stolenBase", "doubleSteal", "delayedSteal", "relayAdvance", "defensiveErrorAdvance", "wildPitch", "passedBall", "uncertainLooseBall", "balk")
                    },
                )
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        groups.forEach { (title, kinds) ->
                            Text(title, fontWeight = FontWeight.Bold)
                            // Advance and loose-ball kinds are listed whether or not `labels` has
                            // them, so a missing label falls back to the raw kind string.
                            kinds.forEach { kind ->
                                TextButton(
                                    onClick = {
                                        draft = MatchEngine.runnerCommand(game, kind)
                                        choosingEvent = false
                                    },
                                    enabled = !busy,
                                ) { Text(labels[kind] ?: kind) }
                            }
                        }
                    }
                }
            } else {
                Text("垒上没有跑者", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text("有跑者时才能记录跑垒事件。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            }
        } else if (command != null) {
            Text(labels[command.runnerKind] ?: "", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("系统给出了常见去向；按现场实际位置点一下即可修改。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            // Null decisions are treated as an empty list. The transform is applied to the current
            // `draft`, not to the captured `command`, so a null draft stays null.
            ProductRunnerDecisions(game, command.decisions ?: emptyList(), false) { transform ->
                draft = draft?.let { it.copy(decisions = transform(it.decisions.orEmpty())) }
            }
            // The run-count timing picker appears only when `MatchEngine.needsTiming` asks for it
            // for this game and command.
            if (MatchEngine.needsTiming(game, command)) {
                ProductTimingChoice(command.timingRunCounts) { counts ->
                    draft = draft?.copy(timingRunCounts = counts)
                }
            }
            // The preview needs both the game before the play and the current play, and is skipped
            // if either is missing.
            if (prePlayGame != null && currentPlay != null) ProductPlayPreview(game, currentPlay, prePlayGame)
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
            // Cancel calls the caller's `onCancel`; `draft` and `choosingEvent` are not reset
            // here.
            TextButton(onClick = onCancel, modifier = Modifier.fillMaxWidth().testTag("cancel-runner"), enabled = !busy) { Text("返回本垒选择") }
        }
    }
}
