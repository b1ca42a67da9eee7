/*
 * Builds Compose pieces for recording a play: a helper that closes the runner cause menu and
 * reports the pick, a yes/no grid on whether a run counts when the third out comes on the same
 * play, and a one-line summary of the result. The summary takes outs from the game before the play
 * plus this play's decisions, and takes score and bases from the game after it.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.soldera.core.Command
import cc.soldera.core.Game

// Closes the runner cause menu, then reports the chosen cause.
internal fun selectRunnerCause(onChange: (String) -> Unit, it: String, sheetVisible: MutableState<Boolean>) {
    setRunnerCauseMenuExpanded(sheetVisible, (false))
    onChange(it)
}

// Asks whether the run scored before the third out on the same play.
@Composable
fun ProductTimingChoice(value: Boolean?, change: (Boolean) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
        Text("第三出局，核对得分", fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text("本球同时有第三出局和回本垒。封杀或打者到一垒前出局不计分；其他情况按现场先后确认。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        val options = linkedMapOf("yes" to "得分在先 · 计分", "no" to "第三出局在先 · 不计分")
        // A null value selects neither key, so no answer shows as chosen yet; remember keyed on
        // change keeps one lambda until change differs.
        ProductOptionGrid("得分先后", options, when (value) {
            true -> "yes"
            false -> "no"
            null -> null
        }, 1, choose = remember(change) {
            { key ->
                change(key == "yes")
            }
        })
    }
}

@Composable
internal fun ProductPlayPreview(before: Game, command: Command, after: Game) {
    val decisions = command.decisions.orEmpty()
    // Decisions with destination -1 count as outs, capped at three: two outs before plus two on
    // the play shows 3.
    val outs = (before.outs + decisions.count { it.destination == -1 }).coerceAtMost(3)
    // At three outs the bases read empty whatever after.bases holds; otherwise indexes become
    // 1-based, so bases [null, r, r] gives "2 垒、3 垒有人".
    val baseText = if (outs >= 3 || after.bases.all { it == null }) "垒上无人" else {
        after.bases.mapIndexedNotNull { index, runner ->
            runner?.let { "${index + 1} 垒" }
        }.joinToString("、") + "有人"
    }
    Text("记录后：${after.awayRuns} : ${after.homeRuns} · $outs 出局 · $baseText", modifier = Modifier.testTag("play-save-preview"), fontSize = 12.sp, fontWeight = FontWeight.Bold)
}
