/*
 * Compose forms for editing a game's rules and its match time. RulesForm owns a RuleDraft, kept as
 * JSON text in saveable state, and decodes and builds it into Rules for the current mode. It
 * reports the built rules, or null, to its caller after each composition. RuleDraftForm holds no
 * state: it draws the fields for the mode and sends every edit back as a changed copy of the
 * draft. parseMatchDate and formatMatchDate convert between "yyyy-MM-dd HH:mm" text and epoch
 * milliseconds in a named zone, and MatchTimeEditor uses them to produce a schedule or date
 * Command.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cc.soldera.core.Command
import cc.soldera.core.Game
import cc.soldera.core.GameMode
import cc.soldera.core.Rules
import cc.soldera.core.gameJson

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

@Composable
fun RulesForm(initial: Rules, showRecordingMethod: Boolean = true, change: (Rules?) -> Unit) {
    val mode = initial.mode
    // The draft is kept as JSON so it survives through rememberSaveable.
    var encoded by rememberSaveable(mode) { mutableStateOf(gameJson.encodeToString(RuleDraft.from(initial))) }
    // Decoding only when the text changes keeps the same draft instance across recompositions.
    // That lets RuleDraftForm's remember(draft, mode) skip rebuilding.
    val draft = remember(encoded) { gameJson.decodeFromString<RuleDraft>(encoded) }
    // The advanced section starts open if initial already sets any advanced rule, so those values
    // are visible.
    var advanced by rememberSaveable(mode) {
        mutableStateOf(initial.halfRunLimit != null || initial.pitchLimit != null || initial.pitchWarningRemaining != null || initial.pitcherInningsLimit != null || initial.designatedHitter)
    }
    // runCatching turns any exception from build into a failure, so an invalid draft never crashes
    // composition.
    val result = remember(encoded, mode) { runCatching { draft.build(mode) } }
    // Reports the built rules, or null while the draft is invalid.
    SideEffect { change(result.getOrNull()) }
    // Each edit re-encodes the whole draft, which triggers a decode, a rebuild and a new change
    // report.
    RuleDraftForm(mode, draft, advanced, showRecordingMethod, { advanced = it }, {
        encoded = gameJson.encodeToString(it)
    })
}

/**
 * Draws the rule fields for mode from draft and passes every edit to onDraftChange as a changed
 * copy. The caller owns the draft and must feed the new one back, or the fields stop updating.
 */
@Composable
fun RuleDraftForm(mode: GameMode, draft: RuleDraft, advanced: Boolean, showRecordingMethod: Boolean = true, onAdvancedChange: (Boolean) -> Unit, onDraftChange: (RuleDraft) -> Unit) {
    // Built a second time here, apart from RulesForm, only to show the validation message at the
    // bottom.
    val result = remember(draft, mode) { runCatching { draft.build(mode) } }
    if (showRecordingMethod) Choices("记分方式", mapOf("traditional" to "基础版", "situation" to "Pro 版"), draft.method) { onDraftChange(draft.copy(method = it)) }
    Choices("赛制", mapOf("innings" to "局数赛", "timed" to "时间赛"), if (draft.timed) "timed" else "innings") { onDraftChange(draft.copy(timed = it == "timed")) }
    // Numeric fields keep digits only and cap them at 4 characters, so "1a2b345" becomes "1234".
    // They stay strings, so an empty field is allowed and build decides whether it is valid.
    OutlinedTextField(draft.innings, { onDraftChange(draft.copy(innings = it.filter(Char::isDigit).take(4))) }, singleLine = true, modifier = Modifier.fillMaxWidth().testTag("rule-innings"), label = { Text("赛程局数") })
    // Hiding the timed fields does not clear them. Their values stay in the draft when the format
    // switches back to innings.
    if (draft.timed) {
        OutlinedTextField(draft.timeMinutes, { onDraftChange(draft.copy(timeMinutes = it.filter { c -> c.isDigit() }.take(4))) }, singleLine = true, modifier = Modifier.testTag("rule-time-minutes"), label = { Text("时限分钟") })
        OutlinedTextField(draft.inningLimit, { onDraftChange(draft.copy(inningLimit = it.filter { c -> c.isDigit() }.take(4))) }, singleLine = true, modifier = Modifier.testTag("rule-inning-limit"), label = { Text("局数上限（可选）") })
    }
    if (draft.timed) OutlinedTextField(draft.timeWarning, { onDraftChange(draft.copy(timeWarning = it.filter(Char::isDigit).take(4))) }, singleLine = true, modifier = Modifier.testTag("rule-time-warning"), label = { Text("时间提醒（0 关闭）") })
    // Ball and strike counts and the two-strike foul rule are offered only in slow-pitch mode.
    if (mode == GameMode.slowPitch) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(draft.balls, { onDraftChange(draft.copy(balls = it.filter { c -> c.isDigit() }.take(4))) }, singleLine = true, modifier = Modifier.weight(1f).testTag("rule-balls"), label = { Text("保送球数") })
            OutlinedTextField(draft.strikes, { onDraftChange(draft.copy(strikes = it.filter { c -> c.isDigit() }.take(4))) }, singleLine = true, modifier = Modifier.weight(1f).testTag("rule-strikes"), label = { Text("三振首界好球") })
        }
        Choices("两好球后界外", mapOf("extra" to "额外一次界外", "out" to "直接出局"), if (draft.extraFoul) "extra" else "out") { onDraftChange(draft.copy(extraFoul = it == "extra")) }
    }
    if (mode == GameMode.coachPitch) OutlinedTextField(draft.coachLimit, { onDraftChange(draft.copy(coachLimit = it.filter { c -> c.isDigit() }.take(4))) }, singleLine = true, modifier = Modifier.testTag("rule-coach-limit"), label = { Text("教练投球数上限") })
    TextButton({ onAdvancedChange(!advanced) }, Modifier.testTag("rule-advanced-toggle")) { Text(if (advanced) "收起更多规则" else "更多规则") }
    if (advanced) {
        OutlinedTextField(draft.runLimit, { onDraftChange(draft.copy(runLimit = it.filter { c -> c.isDigit() }.take(4))) }, singleLine = true, modifier = Modifier.testTag("rule-run-limit"), label = { Text("每半局得分上限") })
        // Pitcher limits are hidden in coach-pitch mode, where coachLimit is shown instead.
        if (mode != GameMode.coachPitch) {
            OutlinedTextField(draft.pitchLimit, { onDraftChange(draft.copy(pitchLimit = it.filter { c -> c.isDigit() }.take(4))) }, singleLine = true, modifier = Modifier.testTag("rule-pitch-limit"), label = { Text("投手投球数上限") })
            OutlinedTextField(draft.pitchWarning, { onDraftChange(draft.copy(pitchWarning = it.filter { c -> c.isDigit() }.take(4))) }, singleLine = true, modifier = Modifier.testTag("rule-pitch-warning"), label = { Text("剩余投球提醒") })
            OutlinedTextField(draft.pitcherInnings, { onDraftChange(draft.copy(pitcherInnings = it.filter { c -> c.isDigit() }.take(4))) }, singleLine = true, modifier = Modifier.testTag("rule-pitcher-innings"), label = { Text("投手连续局数上限") })
        }
        if (mode == GameMode.standard) Row(verticalAlignment = Alignment.Top) { Checkbox(draft.dh, { onDraftChange(draft.copy(dh = it)) }); Text("启用 DH", Modifier.padding(top = 13.dp)) }
        // Two-way is offered only while DH is checked. Unchecking DH leaves the draft's twoWay
        // value as it was.
        if (mode == GameMode.standard && draft.dh) Row(verticalAlignment = Alignment.Top) { Checkbox(draft.twoWay, { onDraftChange(draft.copy(twoWay = it)) }); Text("允许二刀流投打身份", Modifier.padding(top = 13.dp)) }
    }
    // An exception with no message shows as empty error text.
    if (result.isFailure) Text(result.exceptionOrNull()?.message.orEmpty(), color = MaterialTheme.colorScheme.error, fontSize = 12.sp, modifier = Modifier.testTag("rule-validation-error"))
}

/**
 * With uuuu and STRICT resolving, impossible dates such as 2023-02-30 throw instead of being
 * adjusted. Bad text or an unknown zone ID also throws. Example: "2024-05-01 19:30" in "UTC" gives
 * 1714591800000. A local time skipped by a daylight-saving change is moved forward by atZone.
 */
fun parseMatchDate(text: String, zone: String): Long = LocalDateTime.parse(text.trim(), DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm").withResolverStyle(ResolverStyle.STRICT)).atZone(ZoneId.of(zone)).toInstant().toEpochMilli()

/**
 * Drops seconds and milliseconds, so formatting and then parsing rounds down to the minute.
 */
fun formatMatchDate(date: Long, zone: String): String = Instant.ofEpochMilli(date).atZone(ZoneId.of(zone)).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))

@Composable
fun MatchTimeEditor(game: Game, busy: Boolean, dismiss: () -> Unit, save: (Command) -> Unit) {
    // The start value falls back from played to started to scheduled time, then to now. With no
    // keys, the saved text is not reset if game changes.
    var date by rememberSaveable {
        mutableStateOf(formatMatchDate(game.playedAt ?: game.startedAt ?: game.scheduledAt ?: System.currentTimeMillis(), game.playedTimeZoneID))
    }
    var zone by rememberSaveable { mutableStateOf(game.playedTimeZoneID) }
    var reason by rememberSaveable { mutableStateOf("") }
    // Once an opening pitch is recorded or scheduled setup is pending, the purpose choice is
    // hidden and scheduled stays at its first value.
    val pitchRecorded = game.openingPitchRecorded || game.scheduledSetupPending
    var scheduled by rememberSaveable { mutableStateOf(game.isScheduled) }
    // Null when either the date text or the zone fails to parse, which also disables saving.
    val parsed = runCatching { parseMatchDate(date, zone) }.getOrNull()
    // Correcting the played time needs a reason; a schedule change does not.
    FormPage("比赛时间", busy, parsed != null && (scheduled || reason.isNotBlank()), "save-match-time", "保存", dismiss, { save(Command(if (scheduled) "schedule" else "date", timeZoneID = zone, text = reason, dateMillis = parsed)) }) {
        if (!pitchRecorded) Choices("时间用途", mapOf("played" to "比赛实际时间", "schedule" to "预告赛程"), if (scheduled) "schedule" else "played") { scheduled = it == "schedule" }
        OutlinedTextField(date, { date = it }, singleLine = true, label = { Text("日期时间") }, modifier = Modifier.testTag("match-time"))
        OutlinedTextField(zone, { zone = it }, singleLine = true, label = { Text("时区") }, modifier = Modifier.testTag("match-zone"))
        // Hiding the reason field for a schedule keeps its typed text in state.
        if (!scheduled) OutlinedTextField(reason, { reason = it }, label = { Text("修正原因") }, modifier = Modifier.testTag("match-time-reason"))
        if (parsed == null) Text("请核对日期格式与时区。", color = MaterialTheme.colorScheme.error)
    }
}
