/*
 * Compose slot content for the play-recording screens, each held as a property getter so every
 * read returns a new lambda. The lambdas with a RowScope receiver suit button content slots, and
 * the others suit placeholder or standalone slots.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The label means all hits, and the RowScope receiver lets it drop straight into a Material3
 * button's content slot.
 */
internal val allHitsLabel: @Composable (RowScope.() -> Unit) get() = {
    Text("全部击球", fontSize = 12.sp)
}

internal val searchPlaceholder: @Composable (() -> Unit) get() = {
    Text("搜索：牺牲、野手选择、待确认…", fontSize = 13.sp)
}

internal val editFieldingRouteLabel: @Composable (RowScope.() -> Unit) get() = {
    Text("修改守备路线", fontSize = 12.sp)
}

private val cancelPitchLabel: @Composable (RowScope.() -> Unit) get() = {
    Text("取消本球", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
}

private val closeIcon: @Composable (() -> Unit) get() = {
    Box(contentAlignment = Alignment.Center) {
        // A null content description keeps screen readers silent on this icon, so any spoken label
        // has to come from the enclosing control.
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = null,
            modifier = Modifier.size(22.dp)
        )
    }
}

private val finishRouteLabel: @Composable (RowScope.() -> Unit) get() = {
    Text("完成路线", fontSize = 12.sp)
}

/**
 * This hint says that only runner changes are handled here, and that balls and strikes still use
 * the main page's buttons.
 */
internal val runnerOnlyHint: @Composable (() -> Unit) get() = {
    Text(
        "这里只处理跑者变化；坏球或好球仍用主页面按钮记录。",
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 13.sp
    )
}

internal val cancelRunLabel: @Composable (RowScope.() -> Unit) get() = {
    Text("取消本次跑垒", fontSize = 12.sp)
}
