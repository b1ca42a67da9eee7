package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Shared label content for the buttons and text fields of TeamSecurityScreen.
object `ComposableSingletons$TeamSecurityScreenKt` {

    /**
     * Each label is held as one lambda instance in this object, so the screen passes the same
     * reference on every recomposition instead of allocating a new lambda. The RowScope receiver
     * matches the content slot of Material3 buttons.
     */
    internal val `lambda$1048751353`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("续取结果")
    }

    internal val `lambda$1884976980`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            "保留为待核对"
        )
    }

    internal val `lambda$1218052443`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("保留本机记录并核对")
    }

    internal val `lambda$152978482`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("查看保留比赛原始历史")
    }

    internal val `lambda$_1954767957`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "显示二维码／分享给原设备"
        )
    }

    internal val `lambda$1344222562`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("球队与身份正确，完成配对")
    }

    internal val `lambda$1560262884`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("取消本次配对")
    }

    /**
     * Lambdas without a RowScope receiver fit slots that take a plain composable, such as a text
     * field label. The two types are not interchangeable, so moving a label between a button and a
     * field means changing its declared type too.
     */
    internal val `lambda$2044703299`: @Composable () -> Unit = {
        androidx.compose.material3.Text("新设备名称")
    }

    internal val `lambda$_726348096`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            "生成新设备配对请求"
        )
    }

    internal val `lambda$_457460906`: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            "粘贴新设备配对请求"
        )
    }

    internal val `lambda$437233089`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("核对新设备")
    }

    /**
     * This and the revoke label further down are separate entries with different wording. Editing
     * one leaves the other unchanged.
     */
    internal val `lambda$_1687445716`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("撤销这次待确认配对")
    }

    internal val `lambda$241714997`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("授权这台新设备")
    }

    internal val `lambda$580416684`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("取消核对，重新输入")
    }

    /**
     * The hint spells out the BMREC1 prefix in its own text, so any change to the recovery code
     * prefix leaves this label showing the old one.
     */
    internal val `lambda$706120279`: @Composable () -> Unit = {
        androidx.compose.material3.Text("粘贴 BMREC1 开头的恢复码")
    }

    internal val `lambda$1895292480`: @Composable () -> Unit = {
        androidx.compose.material3.Text("你的队内称呼")
    }

    internal val `lambda$1916985689`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("核对恢复的球队")
    }

    internal val `lambda$1440623913`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("恢复管理权")
    }

    internal val `lambda$1212904288`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("取消核对")
    }

    internal val `lambda$544618162`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("授权我的新设备")
    }

    internal val `lambda$_2063154722`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("撤销待确认配对")
    }

    internal val `lambda$_2085714200`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("移除此设备")
    }

    internal val `lambda$_124705574`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("确认")
    }

    internal val `lambda$_1475115684`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("取消")
    }

    internal val `lambda$_398398596`: @Composable () -> Unit = {
        androidx.compose.material3.Text("新设备配对请求")
    }

    internal val `lambda$_831558648`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("分享给原设备")
    }

    internal val `lambda$_1219723231`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("完成")
    }

    internal val `lambda$_950557853`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("复制配对链接")
    }

    internal val `lambda$_328933408`: @Composable () -> Unit = {
        androidx.compose.material3.Text("管理恢复卡")
    }

    internal val `lambda$1481016111`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            "保存／分享恢复卡"
        )
    }

    internal val `lambda$399185062`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("复制恢复码")
    }

    internal val `lambda$_371444360`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("显示恢复卡")
    }

    internal val `lambda$458258265`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("我已保存恢复卡")
    }

    internal val `lambda$_205734053`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("稍后保存")
    }
}
