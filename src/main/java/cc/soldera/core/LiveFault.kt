/*
 * Maps a status code to an IOException message; unlisted statuses share the generic unavailable
 * message.
 */
package cc.soldera.core

import java.io.IOException

class LiveFault(val status: Int) : IOException(
    when (status) {
        401, 403 -> "直播发布授权已失效"
        404, 410 -> "直播已关闭或到期"
        409 -> "本机记录与已发布修订不一致"
        413 -> "本场直播资料过大"
        else -> "直播服务暂时不可用"
    }
)
