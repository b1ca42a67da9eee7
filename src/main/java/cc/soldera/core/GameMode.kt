/*
 * Serializable game modes, each carrying its display title.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

@Serializable
enum class GameMode(val title: String) {
    standard("普通比赛"),
    coachPitch("教练投手"),
    slowPitch("成人慢垒");
}
