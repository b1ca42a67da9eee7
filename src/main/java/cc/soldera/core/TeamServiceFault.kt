/*
 * Turns a team-service status and error code into an IOException whose message explains the
 * failure to the user.
 */
package cc.soldera.core

import java.io.IOException

class TeamServiceFault(val status: Int, val code: String) : IOException(
    when (status) {
        401 -> "设备授权已失效，请重新授权"
        403 -> "当前角色不能执行此操作"
        404 -> "球队暂不可用，或当前设备无权访问"
        /**
         * Only status 409 looks at code; every other status ignores it.
         */
        409 -> if (code == "admin_limit") "每支球队最多三名管理员" else "资料已有变化，请核对后重试；本机操作已保留"
        410 -> "邀请或操作已失效，请重新核对；本机操作已保留"
        426 -> "请更新 App 后重试"
        429 -> "操作过于频繁，请稍后重试"
        else -> "球队服务暂时不可用；本机操作已保留"
    },
)
