/*
 * Three Compose pages reached from the profile area, each wrapped in FormPage as a read-only page:
 * canSave is false, save does nothing, and the dismiss callback is the way out. The settings page
 * reads flags from ScorekeeperViewModel and writes changes back through the model's setter
 * references, so no preference state is held here. The about page opens external pages through the
 * platform URI handler and, if that throws, shows the failing link as selectable text. The local
 * data page computes its counts from the model's lists each time it recomposes and hosts the
 * backup and archive controls.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun AppSettingsScreen(
    model: ScorekeeperViewModel,
    dismiss: () -> Unit,
) {
    FormPage(
        title = "App 设置",
        canSave = false,
        saving = false,
        error = "",
        action = "",
        dismiss = dismiss,
        save = {},
        danger = false,
        dismissLabel = "返回",
    ) {
        Text("外观", fontWeight = FontWeight.Bold)
        Choices(
            label = "App 外观",
            values = mapOf("system" to "跟随系统", "light" to "浅色", "dark" to "深色"),
            selected = model.appAppearance,
            onSelect = model::setAppearance,
        )
        Text("辅助提示", fontWeight = FontWeight.Bold)
        CardBlock {
            ProductToggleRow(
                title = "显示练习引导",
                detail = "练习记分时显示下一步提示",
                checked = model.showPracticeGuidance,
                testTag = "show-practice-guidance",
                onChange = model::setPracticeGuidance,
            )
            ProductToggleRow(
                title = "显示规则示例",
                detail = "常用规则条目中显示简短场景",
                checked = model.showRuleExamples,
                testTag = "show-rule-examples",
                onChange = model::setRuleExamples,
            )
        }
    }
}

@Composable
internal fun AppAboutScreen(dismiss: () -> Unit) {
    val uriHandler = LocalUriHandler.current
    // Holds the link that could not be opened, so it can be shown for copying.
    var failedUrl by remember { mutableStateOf<String?>(null) }
    // openUri can throw when no app can handle the link. runCatching keeps that from crashing the
    // page and stores the url so the fallback text below appears. A later successful open does not
    // reset failedUrl, so an earlier failure message stays visible.
    fun open(url: String) {
        runCatching { uriHandler.openUri(url) }
            .onFailure { failedUrl = url }
    }

    FormPage(
        title = "关于",
        canSave = false,
        saving = false,
        error = "",
        action = "",
        dismiss = dismiss,
        save = {},
        danger = false,
        dismissLabel = "返回",
    ) {
        Image(
            painter = painterResource(R.drawable.launch_app_icon),
            contentDescription = "棒球比赛记录大师",
            modifier = Modifier.size(56.dp),
        )
        Text("SoldeRa", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Text("Android 0.8.2（10）")
        CardBlock {
            Text("本产品与 MLB 或任何大学体育机构无关、未获其认可，也不代表其立场。商标权属于 Example Sports LLC；开发及运营主体为 Example Sports。")
        }
        CardBlock {
            Text("隐私与数据", fontWeight = FontWeight.Bold)
            Text("本机使用无需注册账号。你确认共享的球队资料和名单上传到 scorebook.example 自有服务，队内成员按授权访问；本机原稿保持独立。报表与备份由你主动导出或分享。应用启动时异步检查公共开屏配置，失败使用本机缓存或内置内容。")
            TextButton(
                onClick = { open("https://scorebook.example/privacy.html") },
                modifier = Modifier.testTag("about-privacy-policy"),
            ) { Text("隐私政策") }
            TextButton(
                onClick = { open("https://scorebook.example/support.html") },
                modifier = Modifier.testTag("about-support"),
            ) { Text("技术支持") }
            // This block only renders after a failed open. SelectionContainer makes the link text
            // selectable so the user can copy it.
            failedUrl?.let { url ->
                Text("无法打开浏览器，请复制链接后用浏览器打开：")
                SelectionContainer { Text(url) }
            }
        }
    }
}

@Composable
internal fun LocalDataScreen(
    model: ScorekeeperViewModel,
    manageTeams: () -> Unit,
    dismiss: () -> Unit,
) {
    // Unlike the other two pages, saving here follows model.busy instead of a constant false.
    FormPage(
        title = "本地数据",
        canSave = false,
        saving = model.busy,
        error = "",
        action = "",
        dismiss = dismiss,
        save = {},
        danger = false,
        dismissLabel = "返回",
    ) {
        Text("本机记分、统计、报表和备份可离线使用。共享资料保留独立缓存，最新授权和修改结果需联网核对。")
        CardBlock {
            Text("当前数据", fontWeight = FontWeight.Bold)
            // Own teams count every entry in model.teams. Opponents count only rosters flagged
            // isOpponent that are not archived, so three opponent rosters with one archived shows
            // 2.
            Text("本队 ${model.teams.size} · 对手 ${model.rosters.count { it.isOpponent && !it.archived }}")
            // Only non-archived players inside non-archived rosters are counted, and opponent
            // rosters are included. A roster that has been archived while holding 10 active
            // players adds 0.
            Text("现役球员 ${model.rosters.filter { !it.archived }.sumOf { it.players.count { player -> !player.archived } }}")
            // A game is in progress only when it is neither final nor scheduled. With 5 games, 2
            // final and 1 scheduled, this shows 5 and 2.
            Text("比赛记录 ${model.games.size} · 进行中 ${model.games.count { !it.isFinal && !it.isScheduled }}")
            TextButton(
                onClick = manageTeams,
                modifier = Modifier.testTag("manage-roster-from-profile"),
            ) { Text("管理球队与名单") }
        }
        CardBlock {
            Text("备份与恢复", fontWeight = FontWeight.Bold)
            Text("导入名单、查看 iOS 比赛和只读球队档案。原文件会保留，球队共享权限不会随文件恢复。")
            DeviceBackupControls(model)
            BackupInspection(model)
            TeamArchiveControls()
        }
    }
}
