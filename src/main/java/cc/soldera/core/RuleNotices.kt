/*
 * Builds the live warning texts for a game at time at: nothing for final, scheduled or practice
 * games, otherwise inning, clock, pitch-count, pitcher-inning and incomplete-record notices, with
 * duplicate texts removed.
 */
package cc.soldera.core

fun Game.ruleNotices(at: Long): List<String> {
    if (isFinal || isScheduled || practice) return emptyList()
    return buildList {
        val legal = rules.regulationInnings
        if (legal != null) when {
            inning == legal -> add("当前为规定的最后一局")
            inning > legal -> add("比赛已进入延长局")
        }
        if (clockHasStarted) {
            val limit = rules.timeLimitMinutes
            val warning = rules.timeWarningMinutes
            if (limit != null && warning != null) {
                // Elapsed milliseconds are truncated to whole minutes: limit 90 and 85.5 minutes
                // elapsed give remaining 5, which with warning 10 adds the "about 5 minutes"
                // notice.
                val remaining = limit - (elapsed(at) / 60_000).toInt()
                if (remaining <= warning) add(
                    if (remaining > 0) "比赛时间剩余约 $remaining 分钟" else "已到 $limit 分钟时间限制"
                )
            }
        }
        if (rules.mode != GameMode.coachPitch) {
            (home.players + away.players).forEach { player ->
                val pitches = pitching[player.id]?.pitches ?: 0
                val pitchLimit = rules.pitchLimit
                if (pitchLimit != null) {
                    val remaining = pitchLimit - pitches
                    // Every player at or past the pitch limit is reported, but the
                    // approaching-limit warning goes only to the current pitcher.
                    when {
                        remaining <= 0 -> add("#${player.number} ${player.name} 已达到 $pitchLimit 球限制（已投 $pitches 球）")
                        player.id == pitcher.id && rules.pitchWarningRemaining?.let { remaining <= it } == true -> add("#${player.number} ${player.name} 距投球限制还剩 $remaining 球")
                    }
                }
                rules.pitcherInningsLimit?.let { limit ->
                    val innings = pitcherInnings[player.id]?.size ?: 0
                    // innings > 0 keeps a limit of 0 from flagging players who never pitched.
                    if (innings >= limit && innings > 0) add("#${player.number} ${player.name} 已登板 $innings / $limit 局；登板即计入，统计 IP 另按实际出局数计算")
                }
            }
        }
        if (statisticsIncomplete || incompletePrefix) add("部分过程或统计责任不完整，请核对记录")
    }.distinct()
}
