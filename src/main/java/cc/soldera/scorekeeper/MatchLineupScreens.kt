package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * RowScope receiver fits this and the other RowScope labels to row-content slots such as a
 * button's content; the receiver-less ones fit plain slots such as a dialog title or body.
 */
val saveAndReturnLabel: @Composable RowScope.() -> Unit = {
                Text("保存并返回")
            }

val discardAndReturnLabel: @Composable RowScope.() -> Unit = {
                Text("放弃调整并返回")
            }

/**
 * Same text as discardAndReturnLabel but a separate value, so rewording one leaves the other
 * unchanged.
 */
val discardAndReturnLabelAlt: @Composable RowScope.() -> Unit = {
                Text("放弃调整并返回")
            }

val continueAdjustLabel: @Composable RowScope.() -> Unit = { Text("继续调整") }

val continueCheckLabel: @Composable RowScope.() -> Unit = { Text("继续检查") }

val unsavedLineupAdjustText: @Composable () -> Unit = { Text("还有未保存的阵容调整") }

/**
 * Tells the user that only the unsaved adjustment is lost and saved game records stay unchanged.
 */
val discardAdjustNoticeText: @Composable () -> Unit = {
                Text("返回将放弃本次调整。已保存的比赛记录不受影响。")
            }

val continueAdjustLabelAlt: @Composable RowScope.() -> Unit = { Text("继续调整") }

/**
 * Tells the user that pitches already recorded and runners already on base stay charged to the
 * previous pitcher.
 */
val newPitcherNoticeText: @Composable () -> Unit = {
                Text("新投手接管投球，已记录的投球与垒上跑者原投手责任保留。")
            }

val confirmPitcherAdjustText: @Composable () -> Unit = { Text("确认调整投手？") }

val confirmSaveLabel: @Composable RowScope.() -> Unit = { Text("确认保存") }

val keepPreviousLineupLabel: @Composable RowScope.() -> Unit = {
                Text("沿用上一场阵容")
            }

val correctNameNumberText: @Composable () -> Unit = { Text("更正姓名／号码") }

val pitcherOnlyDhText: @Composable () -> Unit = { Text("只换投手（原投手继续 DH）") }

val enterBenchText: @Composable () -> Unit = { Text("进入守备（棒次不变）") }

val removeFromBattingText: @Composable () -> Unit = { Text("移出打序") }

/**
 * A null contentDescription makes screen readers skip this icon, so the control holding it needs
 * its own accessible label.
 */
val arrowUpIcon: @Composable RowScope.() -> Unit = {
                        Icon(
                            Icons.Outlined.KeyboardArrowUp,
                            contentDescription = null,
                            modifier = Modifier.size(24.dp)
                        )
                    }

val arrowDownIcon: @Composable RowScope.() -> Unit = {
                        Icon(
                            Icons.Outlined.KeyboardArrowDown,
                            contentDescription = null,
                            modifier = Modifier.size(24.dp)
                        )
                    }

val cancelDhIdentityLabel: @Composable RowScope.() -> Unit = { Text("取消 DH 身份") }

val addBatterLabel: @Composable RowScope.() -> Unit = {
                Text("增加打者／全员加入")
            }

val addAllToBattingText: @Composable () -> Unit = { Text("全员加入打序") }

val cancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }

val cancelLabelAlt: @Composable RowScope.() -> Unit = { Text("取消") }

val doneLabel: @Composable RowScope.() -> Unit = { Text("完成") }

val cancelLabelSecond: @Composable RowScope.() -> Unit = { Text("取消") }

val correctPlayerInfoText: @Composable () -> Unit = { Text("更正球员资料") }

val chineseNameText: @Composable () -> Unit = { Text("中文名") }

val englishNameText: @Composable () -> Unit = { Text("英文名") }

val backNumberText: @Composable () -> Unit = { Text("背号") }

val confirmSaveLabelAlt: @Composable RowScope.() -> Unit = { Text("确认保存") }

val continueSelectLabel: @Composable RowScope.() -> Unit = { Text("继续选择") }
