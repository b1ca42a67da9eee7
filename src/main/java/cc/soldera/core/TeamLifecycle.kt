package cc.soldera.core

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.put

/** Returns the dissolved teams listed by the backend, rejecting lists with duplicate team IDs. */
public fun TeamDirectorySession.dissolvedTeams(): List<DissolvedTeam> = synchronized(storage.monitor) {
    refresh()
    check(!storage.load().requiresRecoveryReview) { "请先核对恢复后的资料" }
    client.transport.request("GET", "dissolved-teams", null).getValue("teams").jsonArray
        .map { TeamDirectoryJson.format.decodeFromJsonElement(DissolvedTeam.serializer(), it) }
        .also { rows -> require(rows.map { appleUUID(it.id) }.distinct().size == rows.size) }
}

/**
 * Prepares a team dissolution after an exact current-team-name confirmation. Only an administrator
 * whose cached team profile matches the given profile can prepare it.
 */
public fun TeamDirectorySession.prepareTeamDissolution(
    profile: SharedTeamProfile,
    name: String,
    confirmed: Boolean
): String = prepare(DirectoryRequestKind.security, appleUUID(profile.id), securityAction = TeamSecurityAction.teamDissolve) {
    // The name must match exactly, so case differences or extra spaces are refused.
    require(confirmed && name == profile.name) { "请核对并输入完整球队名称，确认解散全队" }
    val loaded = storage.load()
    // A missing or duplicated team entry yields null, which fails the admin check below.
    val currentTeam = loaded.directory!!.teams.singleOrNull { it.id.equals(profile.id, ignoreCase = true) }
    require(currentTeam?.role == TeamRole.admin && loaded.profiles[appleUUID(profile.id)]?.profile == profile) {
        "请先核对当前球队资料与管理员身份"
    }
    put("name", name)
    put("baseRevision", profile.revision)
    put("confirm", true)
}

/**
 * Prepares the restoration of a dissolved team. The caller must explicitly confirm that former members,
 * invitations, viewing links, and recovery cards are not restored.
 */
public fun TeamDirectorySession.prepareTeamRestoration(team: DissolvedTeam, confirmed: Boolean): String =
    prepare(DirectoryRequestKind.security, null, appleUUID(team.id), securityAction = TeamSecurityAction.teamRestore) {
        // Only the confirmation is checked here; no cached profile or role is consulted.
        require(confirmed) { "请明确确认：原成员、邀请、观看链接和恢复卡不会恢复" }
        put("name", team.name)
        put("confirm", true)
    }

/**
 * Reads a page of team audit records, only for a current administrator. The page is rejected if the
 * team's permissions change during the read or if its events don't match the requested filters and cursor.
 */
public fun TeamDirectorySession.audit(teamID: String, from: Long = 0, action: String = "", before: Long? = null): TeamAuditPage =
    synchronized(storage.monitor) {
        // Both bounds cap at 2^53 − 1 and reject negatives. An empty action means no filter;
        // otherwise it holds letters and colons only, 60 at most.
        require(from in 0..9_007_199_254_740_991L && (before == null || before in 0..9_007_199_254_740_991L) &&
            action.matches(Regex("[A-Za-z:]{0,60}")))
        val id = appleUUID(teamID)
        // This snapshot is compared with a second refresh after the read, so the page is only
        // returned if the role and recovery epoch held throughout.
        val baseline = refresh()
        val team = baseline.teams.singleOrNull { it.id.equals(id, ignoreCase = true) }
        check(storage.load().requiresRecoveryReview.not() && team?.role == TeamRole.admin) { "仅管理员可查看球队操作记录" }
        // The before parameter is left out entirely when null.
        val query = "from=$from&action=${URLEncoder.encode(action, StandardCharsets.UTF_8.name())}" + before?.let { "&before=$it" }.orEmpty()
        val page = TeamDirectoryJson.format.decodeFromJsonElement(
            TeamAuditPage.serializer(), client.transport.request("GET", "teams/$id/audit?$query", null)
        )
        // A changed recovery epoch or team entry, including the team vanishing, discards the page
        // even when it decoded cleanly.
        val latest = refresh()
        check(storage.load().requiresRecoveryReview.not() && latest.recoveryEpoch == baseline.recoveryEpoch &&
            latest.teams.singleOrNull { it.id.equals(id, ignoreCase = true) } == team) {
            "读取期间球队权限已变化，请重新核对"
        }
        // Every event must honour the requested filters. When more pages exist, the next cursor
        // must equal the last event's id, so an empty page can't claim more.
        require(page.events.all {
            it.occurredAt >= from && (action.isEmpty() || it.action == action) && (before == null || it.id < before)
        } && (!page.hasMore || page.events.isNotEmpty() && page.before == page.events.last().id))
        page
    }

/** Turns a backend audit action code into a Chinese title, with a generic title for unknown codes. */
public fun teamAuditTitle(action: String): String = mapOf(
    "teamCreated" to "创建球队", "teamProfileUpdated" to "修改球队资料", "playerUpdated" to "修改球员资料",
    "playerArchived" to "停用球员", "invitationCreated" to "邀请成员", "invitationRedeemed" to "加入球队",
    "invitationRevoked" to "撤销邀请", "memberLeft" to "退出球队", "memberRemoved" to "移除成员",
    "memberRoleChanged" to "调整成员角色", "devicePairingApproved" to "确认设备配对", "devicePaired" to "完成设备配对",
    "devicePairingCancelled" to "取消设备配对", "teamDeviceRemoved" to "移除设备",
    "recoveryCodeInvalidated" to "停用旧恢复卡", "recoveryCodeRotated" to "更换恢复卡",
    "managementRecovered" to "恢复球队管理权", "gameCreated" to "共享比赛", "gameUpdated" to "更新球队比赛",
    "gameDeleted" to "删除比赛", "gameRestored" to "恢复比赛", "historyImported" to "导入历史比赛",
    "playerLinksUpdated" to "修改球员对应", "handoffProposed" to "发起记分交接", "handoffAccepted" to "接手记分",
    "handoffCancelled" to "取消记分交接", "handoffForced" to "管理员接管记分",
    "accessChanged" to "调整历史观看方式", "handoff:propose" to "发起记分交接", "handoff:accept" to "接手记分",
    "handoff:cancel" to "取消记分交接", "handoff:force" to "管理员接管记分",
    "historicalAccessChanged" to "调整历史观看方式", "writerAuthorizationRevoked" to "停用原设备记分权",
    "handoffTargetRemoved" to "撤销接手设备", "viewerAuthorizationChanged" to "调整指定观看者", "viewerInvited" to "邀请观看者",
    "liveOpened" to "开启实时直播", "liveClosed" to "关闭实时直播", "draftSubmitted" to "提交未同步记录",
    "draftResolved" to "保存记录核对说明", "draftSupplemented" to "完成补录核对",
    "draftDiscarded" to "核对后保留球队记录", "teamDissolved" to "解散球队",
    "teamRestored" to "恢复球队档案", "gameClosedByDissolution" to "随球队解散关闭比赛",
    "gameRestoredWithTeam" to "随球队恢复比赛", "deviceCredentialRotated" to "更新设备授权",
    "archiveExported" to "导出球队档案", "archiveRestored" to "恢复球队档案"
)[action] ?: "球队操作记录"
