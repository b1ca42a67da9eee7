/*
 * Renders one Compose form that covers four modes chosen by `kind`: "create" (share a local team),
 * "join" (join through an invitation link), "profile" (edit team metadata) and any other value
 * (add or edit a roster player). Each field lives in `remember` state seeded from the roster
 * snapshot or the given player, and `canSave` is derived from that state on every recomposition.
 * Saving either runs a `ui` helper in a coroutine and closes the form on a null result, or stores
 * a `SharingConfirmation` that the trailing `AlertDialog` shows. For "join", a successful preview
 * must come first, and the preview is tied to the exact link that was checked.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.People
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.soldera.core.SharedRosterPlayer
import cc.soldera.core.Team
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Form for creating, joining or editing a shared team or one of its players; actions that need
// an explicit confirmation are shown in a dialog before they run.
@Composable
private fun SharingEditor(
    sharing: AndroidTeamSharing, ui: SharingUi, scope: CoroutineScope, kind: String, localTeams: List<Team>, player: SharedRosterPlayer?,
    initialLink: String = "", dismiss: () -> Unit,
) {
    // The roster is snapshotted and re-read only when the mode, selected team or player id
    // changes, so later roster updates do not reset the seeded fields.
    val roster = remember(kind, ui.selectedID, player?.id) { ui.roster }
    var invitation by remember { mutableStateOf("") }
    // The team name is prefilled only in "profile" mode; "create" starts empty.
    var teamName by remember { mutableStateOf(if (kind == "profile") roster?.name.orEmpty() else "") }
    var duplicateCode by remember { mutableStateOf("") }
    var shortName by remember { mutableStateOf(roster?.shortName.orEmpty()) }
    var city by remember { mutableStateOf(roster?.city.orEmpty()) }
    var chinese by remember { mutableStateOf(player?.chineseName.orEmpty()) }
    var english by remember { mutableStateOf(player?.englishName.orEmpty()) }
    // Numbers are joined with "/", so a player with numbers 3 and 30 starts as "3/30".
    var numbers by remember { mutableStateOf(player?.numbers?.joinToString("/").orEmpty()) }
    // This is false both for a new player (null) and for an active one.
    var archived by remember { mutableStateOf(player?.archived == true) }
    var joinLink by remember { mutableStateOf(initialLink) }
    var invitationPreview by remember { mutableStateOf<TeamInvitationPreview?>(null) }
    var previewError by remember { mutableStateOf<String?>(null) }
    var confirmation by remember { mutableStateOf<SharingConfirmation?>(null) }
    var previewing by remember { mutableStateOf(false) }
    val title = when (kind) {
        "create" -> "新建共享球队"
        "join" -> "通过邀请加入"
        "profile" -> "球队资料"
        else -> if (player == null) "新增球员" else "编辑球员"
    }
    // In "join" mode, `previewError` holds the link that was last previewed, so saving needs a
    // successful preview whose link still equals the text in the field.
    val canSave = ui.canPrepare && (
        when (kind) {
            "create" -> invitation.isNotEmpty() || teamName.isNotBlank()
            "join" -> invitationPreview != null && previewError == joinLink
            "profile" -> teamName.isNotBlank() && shortName.isNotBlank()
            else -> numbers.isNotBlank() && (chinese.isNotBlank() || english.isNotBlank())
        }
    )
    // "create" and "join" never save directly; both go through the confirmation dialog, and only
    // its confirm button shares the chosen local team (create) or schedules requestJoin (join).
    FormPage(title, ui.busy, canSave, "save-shared-$kind", if (kind == "create") "确认共享范围" else if (kind == "join") "确认加入" else "保存并同步", dismiss, onSave = {
        val joinDuplicate = SharingConfirmation(
            """确认提交"已有本地副本，创建额外共享队"""",
            "不会自动合并已有副本；请核对球队邀请、发起人、球员数量和显示名。",
            "确认新建额外副本",
        ) { schedule(ui, scope) { ui.requestJoin(sharing, joinLink, duplicateCode, ui.accounts?.displayName.orEmpty()) } }
        if (kind == "create") {
            // The source is the local team whose id equals the trimmed invitation; otherwise it is
            // the single local team when exactly one exists. With two teams and no id match, it is
            // null.
            val source = localTeams.firstOrNull { it.id == invitation.trim() } ?: localTeams.takeIf { it.size == 1 }?.firstOrNull()
            val inviter = ui.accounts?.displayName?.trim().orEmpty()
            // The checks run in order and report only the first failure through `startError`,
            // which appears under the create notice.
            when {
                source == null -> ui.startError = "尚无可共享球队；请先完成赛前确认"
                inviter.isBlank() -> ui.startError = "需要可见的发起人显示名"
                teamName.trim().isBlank() -> ui.startError = "请输入清晰的球队名称"
                else -> confirmation = SharingConfirmation(joinDuplicate.title, joinDuplicate.message, joinDuplicate.confirmLabel) {
                    ui.mutate(scope) { sharing.preparePublish(source.id, inviter) }
                }
            }
        } else if (kind == "join") confirmation = joinDuplicate
        else scope.launch {
            // A blank English name is rejected here, although `canSave` also accepts a player that
            // has only a Chinese name.
            if (kind == "player" && english.trim().isBlank()) { ui.error = "英文原姓名不能为空"; return@launch }
            val result = ui.run {
                when (kind) {
                    "profile" -> updateProfile(sharing, teamName, shortName, city)
                    "player" -> savePlayer(sharing, player, english, chinese, numbers, archived)
                    else -> Unit
                }
            }
            // Only a null result closes the form; any other result leaves it open with its current
            // input.
            if (result == null) dismiss()
        }
    }, kind == "join") {
        when (kind) {
            "create" -> {
                ScoreNotice("默认包含球员、姓名、号码，暂不包含历史战绩")
                ui.startError?.let { ScoreNotice(it, Red) }
            }
            "join" -> {
                // Editing the link clears both the preview and the stored link, so the save button
                // turns off until the new link is previewed.
                MetaField("球队邀请", joinLink, { joinLink = it; invitationPreview = null; previewError = null }, "soldera://t", monospace = true)
                TextButton(
                    onClick = {
                        scope.launch {
                            // The `previewing` flag disables the preview button until this request
                            // finishes.
                            previewing = true
                            invitationPreview = null
                            previewError = null
                            // The link is captured before the suspending call, so the result is
                            // tagged with the text that was actually previewed even if the field
                            // changes meanwhile.
                            val link = joinLink
                            try {
                                invitationPreview = sharing.previewInvitation(link.trim())
                                // On success, the previewed link is recorded here, and the save
                                // check compares it with the current field.
                                previewError = link
                            } catch (exception: Exception) {
                                invitationPreview = null
                                // On failure, the preview stays null and the link shows in red
                                // below; the exception message also goes to `ui.error`.
                                previewError = link
                                ui.error = ScoreText.message(exception)
                            }
                            previewing = false
                        }
                    },
                    enabled = joinLink.trim().isNotBlank() && !previewing,
                    modifier = Modifier.testTag("preview-invitation"),
                ) { Text("查看邀请") }
                invitationPreview?.let {
                    // The introduction is cut to 500 characters; if it is blank, a player summary
                    // based on the size of the user's own roster is shown instead.
                    val intro = it.bounded(it.introduction, 500).ifBlank { it.playerSummary(ui.ownRosterPlayers.size) }
                    // The team name and the inviter name are each bounded to 80 characters.
                    ScoreNotice("将加入：${it.bounded(it.name, 80)} · ${it.importSummary(ui.ownRosterPlayers.size)}\n发起人：${it.bounded(it.inviterDisplayName, 80)}\n$intro")
                }
                // The red line appears only when there is no preview, which after a preview
                // attempt means it failed.
                if (invitationPreview == null) previewError?.let { ScoreNotice(it, Red) }
                // These read-only fields pass a no-op change handler.
                MetaField("重复行为", "不合并，作为新球队加入。", {}, "")
                ScoreNotice("同步后会保留显式球队编号和本人身份；失败不会创建可见队伍。", purpose = StatusPurpose.Info)
                MetaField("本机显示名", ui.accounts?.displayName.orEmpty(), {}, "请先完成身份创建")
                ui.startError?.let { ScoreNotice(it, Red) }
            }
            "profile" -> {
                MaterialNavigationField("缩写", true, "编辑", { shortName = it }, "BMN", shortName)
                MaterialNavigationField("城市", false, "编辑", { city = it }, "可选", city)
            }
            else -> {
                MaterialNavigationField("英文原姓名 *", true, "编辑", { english = it }, "例如 Sam Carter", english)
                MaterialNavigationField("中文原姓名", true, "编辑", { chinese = it }, "例如 卡特", chinese)
                // Users may type spaced separators, as the "3 / 30" hint shows.
                MaterialNavigationField("用户号码 / 原号码 *", true, "编辑", { numbers = it }, "3 / 30", numbers)
                MaterialSwitchField("停用球员", archived, Icons.Rounded.People, { archived = it }, "停用后不会被删除")
            }
        }
        // This row is shown only in "player" mode.
        if (kind == "player") MetaField("Undo SLA", "5 分钟", {}, "")
        // The privacy note appears only in the two sharing modes.
        if (kind == "create" || kind == "join") Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.Security, null, modifier = Modifier.size(18.dp), tint = Muted); Spacer(Modifier.width(8.dp))
            Text("数据仅用于球队协作与赛后统计", color = Muted, fontSize = 12.sp)
        }
    }
    // Both buttons clear `confirmation` first, so the dialog closes before the stored action
    // starts its work.
    confirmation?.let { pending ->
        AlertDialog(
            onDismissRequest = { confirmation = null },
            confirmButton = { TextButton({ confirmation = null; pending.onConfirm() }) { Text(pending.confirmLabel) } },
            dismissButton = { TextButton({ confirmation = null }) { Text("取消") } },
            title = { Text(pending.title) },
            text = { Text(pending.message) },
        )
    }
}
