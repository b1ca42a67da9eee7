/*
 * Defines fixed Chinese labels for the team-sharing screens as top-level composable lambdas, each
 * of which only emits one Text with a constant string. Lambdas typed with a RowScope receiver have
 * the shape of content slots such as Material 3 Button's, while the receiverless ones fit slots
 * that take a plain composable, such as a text field label. Being top-level vals, each lambda is
 * created once and the same instance serves every caller, so no state is kept or shared.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Every RowScope lambda here ignores its receiver; the type only lets it be passed where a
 * row-scoped slot is expected.
 */
val reconnect: @Composable (RowScope.() -> Unit) = { Text("重新接入") }

val verifyAfterRestore: @Composable (RowScope.() -> Unit) = { Text("恢复后核对") }

val continueResult: @Composable (RowScope.() -> Unit) = { Text("续取结果") }

val keepPending: @Composable (RowScope.() -> Unit) = { Text("保留为待核对") }

val createSharedTeam: @Composable (RowScope.() -> Unit) = { Text("新建共享球队") }

val joinByInvite: @Composable (RowScope.() -> Unit) = { Text("通过邀请加入") }

val connectNewDevice: @Composable (RowScope.() -> Unit) = { Text("接入这台新设备") }

val authorizeMyDevice: @Composable (RowScope.() -> Unit) = { Text("授权我的新设备") }

val restoreTeamAdmin: @Composable (RowScope.() -> Unit) = { Text("恢复球队管理权") }

val disbandedTeam: @Composable (RowScope.() -> Unit) = { Text("已解散的球队") }

val viewLocalRecords: @Composable (RowScope.() -> Unit) = { Text("查看本机保留记录") }

val viewTeam: @Composable (RowScope.() -> Unit) = { Text("查看球队") }

val matchAndWatchSettings: @Composable (RowScope.() -> Unit) = { Text("球队比赛与观看设置") }

val teamDevices: @Composable (RowScope.() -> Unit) = { Text("球队设备") }

val editTeamProfile: @Composable (RowScope.() -> Unit) = { Text("编辑球队资料") }

val addPlayer: @Composable (RowScope.() -> Unit) = { Text("新增球员") }

val edit: @Composable (RowScope.() -> Unit) = { Text("编辑") }

val teamActionLog: @Composable (RowScope.() -> Unit) = { Text("球队操作记录") }

val disbandTeam: @Composable (RowScope.() -> Unit) = { Text("解散球队") }

val viewAndSaveRecoveryCard: @Composable (RowScope.() -> Unit) = { Text("查看并保存恢复卡") }

val replaceRecoveryCard: @Composable (RowScope.() -> Unit) = { Text("更换管理恢复卡") }

val removeMember: @Composable (RowScope.() -> Unit) = { Text("移除成员") }

val viewShareInvite: @Composable (RowScope.() -> Unit) = { Text("查看／分享球队邀请") }

val changeInviteLink: @Composable (RowScope.() -> Unit) = { Text("更换邀请链接") }

val getInviteLink: @Composable (RowScope.() -> Unit) = { Text("获取球队邀请链接") }

val leaveTeam: @Composable (RowScope.() -> Unit) = { Text("退出球队") }

/**
 * confirm and cancel carry generic wording, so changing either string changes it everywhere they
 * are used.
 */
val confirm: @Composable (RowScope.() -> Unit) = { Text("确认") }

val cancel: @Composable (RowScope.() -> Unit) = { Text("取消") }

/**
 * Unlike its neighbours, this has no RowScope receiver, so it cannot be passed straight to a
 * RowScope slot; the same holds for the other receiverless vals below.
 */
val inviteMember: @Composable () -> Unit = { Text("邀请成员") }

val shareInvite: @Composable (RowScope.() -> Unit) = { Text("分享邀请") }

val copyInviteLink: @Composable (RowScope.() -> Unit) = { Text("复制邀请链接") }

val done: @Composable (RowScope.() -> Unit) = { Text("完成") }

val manageRecoveryCard: @Composable () -> Unit = { Text("管理恢复卡") }

val saveShareRecoveryCard: @Composable (RowScope.() -> Unit) = { Text("保存／分享恢复卡") }

val copyRecoveryCode: @Composable (RowScope.() -> Unit) = { Text("复制恢复码") }

val showRecoveryCard: @Composable (RowScope.() -> Unit) = { Text("显示恢复卡") }

val savedRecoveryCard: @Composable (RowScope.() -> Unit) = { Text("我已保存恢复卡") }

val saveLaterReturn: @Composable (RowScope.() -> Unit) = { Text("稍后保存，返回球队") }

val retrySameAction: @Composable (RowScope.() -> Unit) = { Text("重试同一次操作") }

/**
 * teamName and teamNameAgain, like yourName and yourNameAgain, render identical text but are
 * separate instances, so editing one string leaves its twin unchanged.
 */
val teamName: @Composable () -> Unit = { Text("球队名称") }

val yourName: @Composable () -> Unit = { Text("你的称呼") }

val inviteLinkOrCode: @Composable () -> Unit = { Text("邀请链接或邀请码") }

val previewInvite: @Composable (RowScope.() -> Unit) = { Text("预览邀请") }

val yourNameAgain: @Composable () -> Unit = { Text("你的称呼") }

val teamNameAgain: @Composable () -> Unit = { Text("球队名称") }

val shortName: @Composable () -> Unit = { Text("简称") }

val city: @Composable () -> Unit = { Text("城市") }

val chineseName: @Composable () -> Unit = { Text("中文姓名") }

val englishName: @Composable () -> Unit = { Text("英文姓名") }

/**
 * The slash separator and the rule to keep 00 are only shown to the user as text; nothing here
 * parses or checks jersey numbers.
 */
val jerseyNumbers: @Composable () -> Unit = { Text("背号，多个用 / 分隔，保留 00") }

val createAndShare: @Composable (RowScope.() -> Unit) = { Text("创建并共享") }

/**
 * Like the other action labels, this is a RowScope lambda.
 */
val checkAgain: @Composable (RowScope.() -> Unit) = { Text("再核对一下") }
