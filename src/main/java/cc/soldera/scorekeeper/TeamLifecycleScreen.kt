/*
 * Shows one of three team lifecycle pages, chosen by the page string: dissolving the team,
 * restoring dissolved teams, or browsing the team's audit log. Every piece of page state lives in
 * remembered MutableState holders. The same holders are passed into suspend loaders run through
 * SharingUi, which write results back so the next recomposition shows them. The initial load runs
 * once per api. Completed directory requests are handled only after that load sets ready, and each
 * request id is handled only once. Audit paging keeps a beforeID cursor that loadAudit either
 * resets or advances.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import cc.soldera.core.DissolvedTeam
import cc.soldera.core.SharedTeamProfile
import cc.soldera.core.TeamAuditEvent
import cc.soldera.core.TeamSecurityAction
import cc.soldera.core.teamAuditTitle
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Formats epoch milliseconds as minute-precision local time in the device's default zone, for
 * restore deadlines and audit event times.
 */
private fun teamDate(value: Long): String =
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").format(Instant.ofEpochMilli(value).atZone(ZoneId.systemDefault()))

@Composable
fun TeamLifecycleScreen(api: AndroidTeamSharing, page: String, teamID: String, dismiss: () -> Unit) {
    // The SharingUi is keyed on api alone, so a new teamID with the same api keeps the selectedID
    // set when it was first created.
    val ui = remember(api) { SharingUi(api).apply { selectedID = teamID } }
    val scope = rememberCoroutineScope()
    val profile = remember { mutableStateOf<SharedTeamProfile?>(null) }
    val dissolved = remember { mutableStateOf<List<DissolvedTeam>>(emptyList()) }
    val confirmationName = remember { mutableStateOf("") }
    val pendingConfirmation = remember { mutableStateOf<SharingConfirmation?>(null) }
    val dissolveCompleted = remember { mutableStateOf(false) }
    val events = remember { mutableStateOf<List<TeamAuditEvent>>(emptyList()) }
    val actions = remember { mutableStateOf<List<String>>(emptyList()) }
    // Audit range in days; 0 means no lower time bound, as computed in loadAudit.
    val period = remember { mutableIntStateOf(30) }
    val selectedAction = remember { mutableStateOf("") }
    // Cursor for the next audit page; null means start again from the newest events.
    val beforeID = remember { mutableStateOf<Long?>(null) }
    val hasMore = remember { mutableStateOf(false) }
    val actionMenu = remember { mutableStateOf(false) }
    // Id of the last completion already processed, so recompositions and the ready flip do not
    // handle the same request twice.
    val handledCompletion = remember { mutableStateOf<String?>(null) }
    val ready = remember { mutableStateOf(false) }
    LaunchedEffect(api) {
        ui.call(scope) {
            loadTeamLifecycleScreen(ui, api, handledCompletion, ready, page, teamID, profile, dissolved, period, events, beforeID, hasMore, selectedAction, actions)
        }
    }
    // After the initial load, react once to each newly completed directory request.
    LaunchedEffect(ui.state.lastCompletion?.request?.id, ready.value) {
        val completion = ui.state.lastCompletion ?: return@LaunchedEffect
        // Completions that arrive before the initial load finishes are not lost: ready is an
        // effect key, so the effect reruns once it turns true.
        if (!ready.value || handledCompletion.value == completion.request.id) return@LaunchedEffect
        handledCompletion.value = completion.request.id
        // A finished dissolve marks the page done, which also disables refresh on the dissolve
        // page through the FormPage enabled argument.
        if (completion.request.securityAction == TeamSecurityAction.teamDissolve) {
            dissolveCompleted.value = true
        }
        if (completion.request.securityAction == TeamSecurityAction.teamRestore) {
            dissolveCompleted.value = true
            // The restored team is removed locally by case-insensitive id first, so it leaves the
            // list even when the refresh below is skipped because the ui is busy.
            dissolved.value = dissolved.value.filterNot { it.id.equals(completion.request.targetID, ignoreCase = true) }
            if (!ui.busy) ui.call(scope) {
                refreshTeamLifecycleScreen(api, ui, page, teamID, profile, dissolved, period, events, beforeID, hasMore, selectedAction, actions)
            }
        }
    }
    FormPage(
        when (page) { "dissolve" -> "解散球队"; "restore" -> "已解散的球队"; else -> "球队操作记录" },
        ui.busy,
        !ui.busy && (page != "dissolve" || !dissolveCompleted.value),
        "refresh-team-lifecycle",
        "刷新",
        dismiss,
        { ui.call(scope) { refreshTeamLifecycleScreen(api, ui, page, teamID, profile, dissolved, period, events, beforeID, hasMore, selectedAction, actions) } },
        dismissLabel = "返回",
    ) {
        ui.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (ui.state.requiresRecoveryReview) Text("请先完成服务恢复后的核对，原操作保持。")
        ui.state.pending?.let { operation ->
            CardBlock {
                Text("有一笔操作结果待确认，不会更换编号重做。")
                TextButton({ ui.retry(scope) }, enabled = !ui.busy && !ui.state.requiresRecoveryReview) { Text("重试待确认操作") }
                // Only for these HTTP rejection statuses does the card also offer archiving the
                // pending operation, and that first goes through the confirmation dialog.
                if (ui.state.lastFailure?.status in setOf(400, 403, 404, 409, 410, 413, 426)) {
                    TextButton({ pendingConfirmation.value = SharingConfirmation("保留原操作待核对", "原操作可能已经执行过。归档后不会自动重做，请先核对当前资料。") { ui.call(scope) { archiveRejectedAndRefreshTeamLifecycleScreen(api, operation, ui, page, teamID, profile, dissolved, period, events, beforeID, hasMore, selectedAction, actions) } } }, enabled = !ui.busy && !ui.state.requiresRecoveryReview) { Text("归档原操作并重新确认") }
                }
            }
        }
        if (page == "dissolve") {
            val current = profile.value
            if (dissolveCompleted.value) Text("球队已解散。成员访问、记分、邀请和观看链接已关闭；可在 30 天内从“已解散的球队”恢复档案。")
            else if (current != null) {
                Text("解散「${current.name}」", fontWeight = FontWeight.Bold)
                Text("这是对全队生效的操作。所有成员立即停止访问、记分和分享；原本机资料保留。请先导出需要留存的球队档案。")
                Text("解散前管理员的原设备可在 30 天内恢复档案，成员与观看权限需要重新授权。超过期限将清除档案，备份随后按保留期限到期。")
                OutlinedTextField(confirmationName.value, { confirmationName.value = it }, enabled = ui.canPrepare, modifier = Modifier.testTag("dissolve-team-name"), label = { Text("请输入球队名称以确认", fontSize = MaterialTheme.typography.bodySmall.fontSize) })
                // The typed name is captured when the button is pressed. The button is enabled
                // only when that text equals the profile name exactly, case included. Dissolution
                // is prepared only after the dialog's confirm.
                TextButton({ val name = confirmationName.value; pendingConfirmation.value = SharingConfirmation("确认解散这支球队？", "全队成员将无法继续使用共享资料，所有直播和历史观看链接将关闭。") { ui.mutate(scope, completed = { dissolveCompleted.value = true }) { prepareTeamDissolutionText(api, current, name) } } }, enabled = ui.canPrepare && confirmationName.value == current.name, modifier = Modifier.testTag("confirm-team-dissolution")) { Text("确认解散球队") }
            }
        } else if (page == "restore") {
            Text("解散前管理员的原设备，可在 30 天内恢复球队档案。恢复后只有执行恢复的这台设备保留管理权限，需要重新邀请成员、生成并保存新的恢复卡和设置观看方式。")
            if (dissolveCompleted.value) Text("恢复回执已保存，请返回共享列表核对球队，并生成及另存新恢复卡。")
            if (dissolved.value.isEmpty()) Text("这台设备没有可恢复的已解散球队。")
            dissolved.value.forEach { team ->
                CardBlock {
                    Text(team.name, fontWeight = FontWeight.Bold)
                    Text("恢复期限：${teamDate(team.expiresAt)}")
                    // Each dissolved team gets its own restore button, and restoration is prepared
                    // only after the dialog is confirmed.
                    TextButton({ pendingConfirmation.value = SharingConfirmation("恢复球队档案？", "恢复「${team.name}」的名单和比赛。原成员、邀请、观看链接和恢复卡不会重新生效。恢复后请保存新恢复卡。") { ui.mutate(scope) { prepareTeamRestoration(api, team) } } }, enabled = ui.canPrepare, modifier = Modifier.testTag("restore-dissolved-team")) { Text("恢复球队档案") }
                }
            }
        } else {
            Text("称呼和设备名称用于队内核对，不代表实名认证。仅管理员可查看。")
            // Choice keys are day counts as strings, with "0" meaning all records. A change is
            // ignored while busy; otherwise it reloads the audit from the first page.
            Choices("时间范围", mapOf("7" to "最近 7 天", "30" to "最近 30 天", "0" to "全部记录"), period.intValue.toString()) {
                if (!ui.busy) { period.intValue = it.toInt(); ui.call(scope) { reloadAudit(api, teamID, period, events, beforeID, hasMore, selectedAction, actions) } }
            }
            Box(contentAlignment = Alignment.TopStart) {
                TextButton({ actionMenu.value = true }, enabled = !ui.busy) { Text("操作类型：${if (selectedAction.value.isEmpty()) "全部操作" else teamAuditTitle(selectedAction.value)}") }
                DropdownMenu(actionMenu.value, { actionMenu.value = false }) {
                    // An empty string is prepended as the all-actions entry; the other entries are
                    // the action types returned with the last audit page.
                    listOf("", *actions.value.toTypedArray()).forEach { action ->
                        DropdownMenuItem({ Text(if (action.isEmpty()) "全部操作" else teamAuditTitle(action)) }, {
                            actionMenu.value = false
                            selectedAction.value = action
                            ui.call(scope) { reloadAudit(api, teamID, period, events, beforeID, hasMore, selectedAction, actions) }
                        })
                    }
                }
            }
            events.value.forEach { event ->
                CardBlock {
                    Text(teamAuditTitle(event.action), fontWeight = FontWeight.Bold)
                    Text("${event.nickname} · ${event.deviceName}")
                    Text(teamDate(event.occurredAt))
                    Text("记录编号 ${event.id}")
                }
            }
            if (events.value.isEmpty() && !ui.busy) Text("此范围内暂无操作记录。")
            // Load more keeps the current filters and passes the stored cursor, appending to the
            // events already shown.
            if (hasMore.value) TextButton({ ui.call(scope) { loadMoreAudit(api, teamID, period, events, beforeID, hasMore, selectedAction, actions) } }, enabled = !ui.busy) { Text("加载更多") }
        }
    }
    // The dialog state is cleared before the action runs, so the dialog closes at once while the
    // action's work continues in the ui scope.
    pendingConfirmation.value?.let { confirmation -> AlertDialog({ pendingConfirmation.value = null }, confirmButton = { TextButton({ pendingConfirmation.value = null; confirmation.action() }) { Text("确认") } }, dismissButton = { TextButton({ pendingConfirmation.value = null }) { Text("返回") } }, title = { Text(confirmation.title) }, text = { Text(confirmation.message) }) }
}

/**
 * Refreshes the sharing api and state, then reloads only the data the current page needs.
 * ui.enabled follows whether a directory exists. State is read again at the end so it reflects
 * anything the page loads changed.
 */
internal suspend fun teamLifecycleScreenRefresh(api: AndroidTeamSharing, ui: SharingUi, page: String, teamId: String, profile: MutableState<SharedTeamProfile?>, dissolved: MutableState<List<DissolvedTeam>>, period: MutableIntState, events: MutableState<List<TeamAuditEvent>>, beforeID: MutableState<Long?>, hasMore: MutableState<Boolean>, selectedAction: MutableState<String>, actions: MutableState<List<String>>) {
    api.refresh(); ui.state = api.state(); ui.enabled = ui.state.directory != null
    // Clearing to null or empty before fetching means a failed fetch leaves the page blank rather
    // than showing stale data.
    if (page == "dissolve") { profile.value = null; profile.value = api.roster(teamId, true) }
    else if (page == "restore") { dissolved.value = emptyList(); dissolved.value = api.dissolvedTeams() }
    else loadAudit(api, teamId, period, events, beforeID, hasMore, selectedAction, actions, reset = true)
    ui.state = api.state()
}

/**
 * Fetches one page of audit events for the selected range and action. With reset it replaces the
 * list; without it, it appends using the stored cursor. Either way it updates the action list,
 * cursor and hasMore flag from the response.
 */
internal suspend fun loadAudit(api: AndroidTeamSharing, teamId: String, period: MutableIntState, events: MutableState<List<TeamAuditEvent>>, beforeID: MutableState<Long?>, hasMore: MutableState<Boolean>, selectedAction: MutableState<String>, actions: MutableState<List<String>>, reset: Boolean) {
    // For example, a 30-day period gives now minus 30 × 86,400,000 = 2,592,000,000 ms, while 0
    // sends since 0 so nothing is cut off by time.
    val since = if (period.intValue == 0) 0L else System.currentTimeMillis() - period.intValue.toLong() * 86_400_000
    if (reset) { events.value = emptyList(); beforeID.value = null; hasMore.value = false }
    // On any exception, events and hasMore are cleared before rethrowing, so a failed load-more
    // also drops the events already shown.
    try {
        // Reset requests send no cursor; later pages send the before value returned by the
        // previous response.
        val page = api.audit(teamId, since, selectedAction.value, if (reset) null else beforeID.value)
        // Appended pages are deduplicated by id, keeping the first occurrence, so overlapping
        // pages do not produce duplicate cards.
        events.value = if (reset) page.events else (events.value + page.events).distinctBy { it.id }
        actions.value = page.actions
        beforeID.value = page.before
        hasMore.value = page.hasMore
    } catch (error: Exception) { events.value = emptyList(); hasMore.value = false; throw error }
}
