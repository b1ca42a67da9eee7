/*
 * The finish page of a game offers two paths in one scrolling page: while the engine holds a
 * pending decision, two buttons answer it with a decision command whose flag either ends or
 * continues play; below, the scorer picks an end reason and saves a finish command carrying it.
 * Each command goes through the model with the game's current revision, and close is handed over
 * as the completion callback.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.soldera.core.Command
import cc.soldera.core.Game
import cc.soldera.core.ruleNotices

/** The engine's end reasons a "finish" command takes. */
private val endReasons = mapOf(
    "regulation" to "规定局数完成", "walkOff" to "再见分结束",
    "timeLimit" to "时间限制结束", "mercyRule" to "提前结束规则",
    "forfeit" to "弃权结束", "weather" to "天气或场地原因",
    "suspended" to "比赛中断", "scorerDecision" to "记录员结束记录",
)

/** The decisions the engine waits for before play goes on. */
private val pendingDecisions = mapOf("regulationHalf" to "半局／终场确认", "walkOff" to "再见分确认", "runLimit" to "半局得分上限确认")

/**
 * The results screen's "finish" page: a decision the engine waits for is answered with a
 * "decision" command; otherwise the scorer picks an end reason for a "finish" command, with the
 * rule notices as reminders only.
 */
@Composable
internal fun GameFinishPage(game: Game, model: ScorekeeperViewModel, close: () -> Unit) {
    // Keyed on the game's id, so the chosen reason survives recreation but falls back to
    // scorerDecision when a different game is shown.
    var reason by rememberSaveable(game.id) { mutableStateOf("scorerDecision") }
    ProductPage("结束比赛", model.busy, close, closeTag = "close-finish-game") {
        game.pendingDecision?.let { pending ->
            CardBlock {
                Text("处理比赛决定", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // A decision key missing from the table is shown as the raw key.
                Text(pendingDecisions[pending] ?: pending, fontSize = 13.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // These buttons and the save button below are disabled while model.busy is
                    // true, so none of the three commands can be tapped meanwhile.
                    Button({ model.command(Command("decision", flag = true), game.revision, close) }, Modifier.testTag("decision-finish"), enabled = !model.busy) { Text("结束比赛") }
                    TextButton({ model.command(Command("decision", flag = false), game.revision, close) }, Modifier.testTag("decision-continue"), enabled = !model.busy) { Text("继续比赛") }
                }
            }
        }
        // Notices are worked out from the current wall-clock time on every recomposition; they
        // only inform and never change the chosen reason.
        game.ruleNotices(System.currentTimeMillis()).forEach { Text(it, color = MaterialTheme.colorScheme.primary, fontSize = 13.sp) }
        Text("时间、球数和投手局数限制只负责提醒，请按现场裁判或赛事规定选择结束原因。", fontSize = 12.sp)
        ProductMenuPicker("结束原因", reason, endReasons, "finish-reason") { reason = it }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The command carries the reason's key, such as "weather", never its label.
            Button({ model.command(Command("finish", text = reason), game.revision, close) }, Modifier.testTag("confirm-finish-game"), enabled = !model.busy) { Text("确认保存") }
            TextButton(close) { Text("取消") }
        }
    }
}
