/*
 * Draws the sharing page from the fields of one SharingUi, choosing between the landing view and
 * the selected team's view by whether ui.team is null. Buttons that only open another page call
 * back to the caller, such as onEditor, onSecurity, onLifecycle, onMatches and onInvitation, and
 * need only that ui is not busy. Buttons that change the team are enabled by ui.canPrepare and
 * hand a prepare step to ui.mutate with the caller's scope. selectTeamFlow only delegates to
 * refreshSharingUi, and DestructiveButton draws a text button whose label uses the error colour.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.LifecycleOwner
import cc.soldera.core.FixedTeamInvitation
import cc.soldera.core.SavedManagementCard
import cc.soldera.core.SharedRosterPlayer
import cc.soldera.core.TeamRole
import kotlinx.coroutines.CoroutineScope

/**
 * The sharing page's body. With no team selected: create, join and the joined teams' cards. With one
 * selected: its shared roster (profile and players), and for an admin its members (role, removal) and
 * invitations (the fixed link and its QR, one-time links by role, revoking); then leaving. Each change is prepared, sent and
 * refreshed through [SharingUi.mutate]; the risky ones ask first through [onConfirm].
 */
@Composable
internal fun ColumnScope.TeamSharingContent(
    ui: SharingUi,
    scope: CoroutineScope,
    api: AndroidTeamSharing,
    owner: LifecycleOwner,
    onConfirm: (SharingConfirmation) -> Unit,
    onSecurity: (String) -> Unit,
    onEditor: (String, SharedRosterPlayer?) -> Unit,
    onLifecycle: (String) -> Unit,
    onMatches: () -> Unit,
    onCard: (SavedManagementCard) -> Unit,
    onInvitation: (FixedTeamInvitation) -> Unit,
) {
    ui.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    // The retry button appears only while a pending action exists, and it stays disabled while
    // busy or while state.requiresRecoveryReview is set.
    if (ui.state.pending != null) TextButton({ ui.retry(scope) }, enabled = !ui.busy && !ui.state.requiresRecoveryReview, content = retrySameAction)
    val team = ui.team
    // With no team selected, the landing view draws its buttons and cards and then returns early,
    // so the roster, admin and leave sections below never render.
    if (team == null) {
        Row {
            // Create and join are enabled by ui.canPrepare, while the device and recovery buttons
            // below need only !ui.busy.
            TextButton({ onEditor("create", null) }, Modifier.testTag("sharing-create"), ui.canPrepare, content = createSharedTeam)
            TextButton({ onEditor("join", null) }, Modifier.testTag("sharing-join"), ui.canPrepare, content = joinByInvite)
        }
        Row {
            TextButton({ onSecurity("newDevice") }, Modifier.testTag("sharing-new-device"), !ui.busy, content = connectNewDevice)
            TextButton({ onSecurity("recover") }, Modifier.testTag("sharing-recover"), !ui.busy, content = restoreTeamAdmin)
        }
        TextButton({ onLifecycle("restore") }, Modifier.testTag("sharing-dissolved"), !ui.busy, content = disbandedTeam)
        // A null directory yields no cards rather than failing.
        for (shared in ui.state.directory?.teams.orEmpty()) CardBlock { TeamCardContent(shared, ui, scope) }
        return
    }
    // When roster is null the whole profile block is skipped, but the admin section and the leave
    // button below still render.
    ui.roster?.let { profile ->
        Text("${profile.shortName} · ${profile.city}")
        if (team.role == TeamRole.admin) TextButton({ onEditor("profile", null) }, enabled = ui.canPrepare, content = editTeamProfile)
        for (player in profile.players) Row {
            // A blank Chinese name falls back to the English name, and the numbers are joined, so
            // ["7", "12"] shows as "#7 / #12".
            Text("${player.chineseName.ifBlank { player.englishName }} · ${player.numbers.joinToString(" / ") { "#$it" }}", Modifier.weight(1f))
            // Players can be edited or added by any role other than member, but the profile only
            // by an admin.
            if (team.role != TeamRole.member) TextButton({ onEditor("player", player) }, enabled = ui.canPrepare, content = edit)
        }
        if (team.role != TeamRole.member) TextButton({ onEditor("player", null) }, enabled = ui.canPrepare, content = addPlayer)
    }
    if (team.role == TeamRole.admin) {
        for (member in ui.members) CardBlock {
            // The last six characters of the id tell apart members who share a nickname.
            Text("${member.nickname} · ${member.role.title()} · ${member.id.takeLast(6)}")
            // The signed-in member's own card gets no role or removal buttons, because its id
            // equals team.memberID.
            if (member.id != team.memberID) {
                Row {
                    // There is one button per TeamRole entry, and the button for the member's
                    // current role is disabled.
                    TeamRole.entries.forEach { role ->
                        TextButton({
                            onConfirm(SharingConfirmation("更改成员角色", "将“${member.nickname}”（${member.id.takeLast(6)}）设为${role.title()}？") {
                                ui.mutate(scope) { prepareMemberRole(api, team, member, role) }
                            })
                        }, Modifier.testTag("member-${member.nickname}-${role.name}"), ui.canPrepare && member.role != role) { Text(role.title()) }
                    }
                }
                TextButton({
                    onConfirm(SharingConfirmation("移除成员", "移除“${member.nickname}”（${member.id.takeLast(6)}）的球队访问，已导出资料无法远程收回。") {
                        ui.mutate(scope) { prepareMemberRemoval(api, team, member) }
                    })
                }, enabled = ui.canPrepare, content = removeMember)
            }
        }
        inviteMember()
        // Fixed invitations are looked up by team id: if one exists it can be viewed or rotated
        // after a confirmation, and if not it can be requested directly.
        val fixed = ui.state.fixedInvitations[team.id]
        if (fixed != null) {
            TextButton({ onInvitation(fixed) }, Modifier.testTag("sharing-invite"), content = viewShareInvite)
            TextButton({
                onConfirm(SharingConfirmation("更换球队邀请链接？", "旧链接将立即失效。已加入成员保持原身份和权限，请向新成员分享新链接。") {
                    ui.mutate(scope) { prepareFixedInviteRotation(api, team) }
                })
            }, enabled = ui.canPrepare, content = changeInviteLink)
        } else {
            TextButton({ ui.mutate(scope) { prepareFixedInviteWithoutRotation(api, team) } }, Modifier.testTag("sharing-invite-link"), ui.canPrepare, content = getInviteLink)
        }
        // One-time invitations can be created only for scorer and member, and they are sent
        // without a confirmation.
        for (role in listOf(TeamRole.scorer, TeamRole.member)) TextButton({ ui.mutate(scope) { api.prepareInvite(team.id, role) } }, Modifier.testTag("sharing-invite-${role.name}"), ui.canPrepare) { Text("创建${role.title()}邀请") }
        // Each outstanding invitation gets its own revoke button, labelled with the last six
        // characters of its id.
        for (invitation in ui.invitations) TextButton({
            onConfirm(SharingConfirmation("撤销邀请", "撤销这份 ${invitation.role.title()} 邀请？") {
                ui.mutate(scope) { revokeInvitation(api, team, invitation) }
            })
        }, Modifier.testTag("sharing-revoke"), ui.canPrepare) { Text("撤销邀请 · ${invitation.invitationID.takeLast(6)}") }
    }
    // Leaving is offered to every role, and its confirmation text warns that the last admin must
    // hand over first.
    TextButton({
        onConfirm(SharingConfirmation("退出球队", "退出后停止访问本队，本机原始球队仍保留。最后管理员需要先交给其他管理员。") {
            ui.mutate(scope) { leaveTeam(api, team) }
        })
    }, Modifier.testTag("sharing-leave"), ui.canPrepare, content = leaveTeam)
    TextButton({ onMatches() }, Modifier.testTag("sharing-matches"), !ui.busy, content = matchAndWatchSettings)
    TextButton({ onSecurity("devices") }, Modifier.testTag("sharing-devices"), !ui.busy, content = teamDevices)
    // The audit log and dissolving are shown only to admins, and dissolving also needs canPrepare.
    if (team.role == TeamRole.admin) {
        TextButton({ onLifecycle("audit") }, Modifier.testTag("sharing-audit"), !ui.busy, content = teamActionLog)
        TextButton({ onLifecycle("dissolve") }, Modifier.testTag("sharing-dissolve"), ui.canPrepare, content = disbandTeam)
    }
}

/** A team card's 选择: the chosen team's roster, and for an admin its members and invitations. */
internal suspend fun selectTeamFlow(ui: SharingUi) = refreshSharingUi(ui)

/** A text button for an action that can't be undone, in the error colour. */
@Composable
internal fun DestructiveButton(label: String, onClick: () -> Unit) =
    TextButton(onClick) { Text(label, color = MaterialTheme.colorScheme.error) }
