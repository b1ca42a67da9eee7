/*
 * Holds the performance sheet's legend texts as composable lambdas in an object; only the legend
 * button's label sets its own 12 sp size.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object PerformanceSheetLabels {
    @JvmField
    val legendLabel: @Composable (RowScope.() -> Unit) = { Text("图例", fontSize = 12.sp) }

    @JvmField
    val doneLabel: @Composable (RowScope.() -> Unit) = { Text("完成") }

    @JvmField
    val legendTitle: @Composable () -> Unit = { Text("击球图图例") }

    /**
     * The \n breaks set the legend's lines, with a blank line before its last paragraph.
     */
    @JvmField
    val legendText: @Composable () -> Unit = { Text("实线圈：点选位置\n虚线圈：区域位置\n\n缺少去向的击球、保送和三振不画线。年度范围为本设备保存的同队、同模式比赛。") }
}
