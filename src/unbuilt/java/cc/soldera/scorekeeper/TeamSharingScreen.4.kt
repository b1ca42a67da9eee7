/*
 * Builds the controls for managing a shared team's members and invitations, and pairs most of its
 * changes with a confirmation step. Each confirm function packs a title, a message and a deferred
 * action into a SharingConfirmation and hands it to setConfirmation with the caller's state. That
 * action calls the matching apply function, which runs one AndroidTeamSharing call inside
 * ui.mutate on the given coroutine scope. So no remote change starts until the stored action is
 * invoked. The buttons built here stay disabled while ui.canPrepare is false.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cc.soldera.core.FixedTeamInvitation
import cc.soldera.core.RemoteTeam
import cc.soldera.core.SharedTeamMember
import cc.soldera.core.TeamInvitation
import cc.soldera.core.TeamRole
import kotlinx.coroutines.CoroutineScope

// Member card content, the role and removal actions, and the confirmation handlers
// for invitations, link replacement and leaving the team.
@Composable private fun ColumnScope.MemberCard(member:SharedTeamMember,ui:SharingUi,scope:CoroutineScope,sharing:AndroidTeamSharing,team:RemoteTeam,state:MutableState<SharingConfirmation?>) {
        // Identifiers are cut to their last six characters, here and in the confirmation messages;
        // takeLast returns the whole id when it is shorter than six.
        Text("${member.nickname} · ${member.role.title()} · ${member.id.takeLast(6)}")
        // One button per role; the member's current role is disabled.
        Row {
            // A click only stages a confirmation naming that role; changeMemberRole runs later,
            // when the staged action is invoked.
            TeamRole.entries.forEach { role-> TextButton(onClick={confirmRoleChange(member,role,ui,scope,sharing,team,state)},enabled=ui.canPrepare&&member.role!=role) { Text(role.title()) } }
        }; TextButton(onClick={confirmRemoveMember(member,ui,scope,sharing,team,state)},enabled=ui.canPrepare) { Text("移除成员") }
    }
/**
 * The trailing lambda is the SharingConfirmation's action, so building the confirmation does not
 * itself call applyRoleChange.
 */
private fun confirmRoleChange(member:SharedTeamMember,role:TeamRole,ui:SharingUi,scope:CoroutineScope,sharing:AndroidTeamSharing,team:RemoteTeam,state:MutableState<SharingConfirmation?>)=setConfirmation(state,SharingConfirmation("更改成员角色","将“${member.nickname}”（${member.id.takeLast(6)}）设为${role.title()}？") { applyRoleChange(ui,scope,sharing,team,member,role) })
private fun applyRoleChange(ui:SharingUi,scope:CoroutineScope,sharing:AndroidTeamSharing,team:RemoteTeam,member:SharedTeamMember,role:TeamRole) = ui.mutate(scope) { sharing.changeMemberRole(team,member,role) }
/**
 * The message warns that data already exported cannot be taken back remotely.
 */
private fun confirmRemoveMember(member:SharedTeamMember,ui:SharingUi,scope:CoroutineScope,sharing:AndroidTeamSharing,team:RemoteTeam,state:MutableState<SharingConfirmation?>)=setConfirmation(state,SharingConfirmation("移除成员","移除“${member.nickname}”（${member.id.takeLast(6)}）的球队访问，已导出资料无法远程收回。") { applyRemoveMember(ui,scope,sharing,team,member) })
private fun applyRemoveMember(ui:SharingUi,scope:CoroutineScope,sharing:AndroidTeamSharing,team:RemoteTeam,member:SharedTeamMember) = ui.mutate(scope) { sharing.removeMember(team,member) }
/**
 * Only forwards to setFixedInvitation; unlike the member and invitation actions, nothing is staged
 * for confirmation here.
 */
private fun showFixedInvitation(invitation:FixedTeamInvitation,state:MutableState<FixedTeamInvitation?>)=setFixedInvitation(state,invitation)
/**
 * Shows the last six characters of the invitation ID so that several revoke buttons can be told
 * apart.
 */
@Composable private fun RevokeInvitationButton(invitation:TeamInvitation,ui:SharingUi,scope:CoroutineScope,sharing:AndroidTeamSharing,team:RemoteTeam,state:MutableState<SharingConfirmation?>)=
    TextButton(onClick={confirmRevokeInvitation(invitation,ui,scope,sharing,team,state)},enabled=ui.canPrepare) { Text("撤销邀请 · ${invitation.invitationID.takeLast(6)}") }
private fun confirmReplaceLink(ui:SharingUi,scope:CoroutineScope,sharing:AndroidTeamSharing,team:RemoteTeam,state:MutableState<SharingConfirmation?>)=setConfirmation(state,SharingConfirmation("更换球队邀请链接？","旧链接将立即失效。已加入成员保持原身份和权限，请向新成员分享新链接。") { applyReplaceLink(ui,scope,sharing,team) })
private fun applyReplaceLink(ui:SharingUi,scope:CoroutineScope,sharing:AndroidTeamSharing,team:RemoteTeam) = ui.mutate(scope) { sharing.replaceInviteLink(team) }
/**
 * Unlike confirmReplaceLink, this calls resetLink directly through ui.mutate, with no confirmation
 * step in between.
 */
private fun resetInviteLink(ui:SharingUi,scope:CoroutineScope,sharing:AndroidTeamSharing,team:RemoteTeam)=ui.mutate(scope) { sharing.resetLink(team) }
private fun confirmRevokeInvitation(invitation:TeamInvitation,ui:SharingUi,scope:CoroutineScope,sharing:AndroidTeamSharing,team:RemoteTeam,state:MutableState<SharingConfirmation?>)=setConfirmation(state,SharingConfirmation("撤销邀请","撤销这份 ${invitation.role.title()} 邀请？") { applyRevokeInvitation(ui,scope,sharing,team,invitation) })
private fun applyRevokeInvitation(ui:SharingUi,scope:CoroutineScope,sharing:AndroidTeamSharing,team:RemoteTeam,invitation:TeamInvitation) = ui.mutate(scope) { sharing.revokeInvitation(team,invitation) }
/**
 * The message says the original team on this device is kept, and that a last administrator must
 * first hand that role to another administrator.
 */
private fun confirmLeaveTeam(ui:SharingUi,scope:CoroutineScope,sharing:AndroidTeamSharing,team:RemoteTeam,state:MutableState<SharingConfirmation?>)=setConfirmation(state,SharingConfirmation("退出球队","退出后停止访问本队，本机原始球队仍保留。最后管理员需要先交给其他管理员。") { applyLeaveTeam(ui,scope,sharing,team) })
private fun applyLeaveTeam(ui:SharingUi,scope:CoroutineScope,sharing:AndroidTeamSharing,team:RemoteTeam) = ui.mutate(scope) { sharing.leaveTeam(team) }
/**
 * Passing null to setConfirmation discards the staged confirmation together with its pending
 * action.
 */
private fun clearConfirmation(state:MutableState<SharingConfirmation?>)=setConfirmation(state,null)
