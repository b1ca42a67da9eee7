/*
 * Supplies fixed Chinese-text composable lambdas for profile and system entries: three single-line
 * RowScope labels and one ColumnScope message, built from Text calls whose only styling is the
 * bold heading.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object ProfileSystemLabels {
    /**
     * The RowScope labels set no font size, so Text takes its size from the surrounding text
     * style.
     */
    val manageTeamsLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "管理球队、对手与球员",
        )
    }

    val privacyPolicyLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "查看完整隐私政策",
        )
    }

    val supportGuideLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "技术支持与使用指南",
        )
    }

    /**
     * The ColumnScope receiver stacks the bold heading above the description; it cannot be invoked
     * from a RowScope.
     */
    val designedForScoringMessage: @Composable (ColumnScope.() -> Unit) = {
        Text(
            text = "为现场记分而设计",
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = "帮助非专业记分员用更直观的方式记录比赛，并查看球队、球员与年度表现。",
        )
    }
}
