/*
 * Holds fixed composable content for a rules-reading screen, kept as top-level lambdas so each is
 * built once and can be passed as a slot. Most have a RowScope receiver, which matches row-based
 * content slots such as button bodies. They take no parameters, and the only state they read is
 * the theme's colour scheme.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The Column fills the row's width so that both lines stack start-aligned instead of sitting side
 * by side in the row.
 */
internal val rulesTitleColumn: @Composable RowScope.() -> Unit = {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("查看完整《棒球规则 2022 版》", fontWeight = FontWeight.Bold)
        // The theme's onSurfaceVariant colour and the 12sp size set this line apart as a subtitle
        // under the bold title.
        Text(
            "中国棒球协会审定 · 229 页 · 离线阅读",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
    }
}

internal val backButtonLabel: @Composable RowScope.() -> Unit = {
    Text("返回")
}

/**
 * This lambda has no RowScope receiver, so it fits only slots that expect a plain composable.
 */
internal val searchHintLabel: @Composable () -> Unit = {
    Text("输入单字或关键词")
}

internal val searchButtonLabel: @Composable RowScope.() -> Unit = {
    Text("查找")
}

internal val prevMatchLabel: @Composable RowScope.() -> Unit = {
    Text("上一处")
}

internal val nextMatchLabel: @Composable RowScope.() -> Unit = {
    Text("下一处")
}

internal val prevPageButtonLabel: @Composable RowScope.() -> Unit = {
    Text("‹ 上页")
}

internal val nextPageButtonLabel: @Composable RowScope.() -> Unit = {
    Text("下页 ›")
}

internal val minusButtonLabel: @Composable RowScope.() -> Unit = {
    Text("−")
}

internal val plusButtonLabel: @Composable RowScope.() -> Unit = {
    Text("＋")
}
