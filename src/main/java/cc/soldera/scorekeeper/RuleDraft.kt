/*
 * Holds game rules as raw strings so a settings form can edit them, and converts between that
 * draft and Rules in both directions. build parses and range-checks each field, while from fills a
 * draft from existing Rules. Blank optional fields map to null, and null maps back to an empty
 * string.
 */
package cc.soldera.scorekeeper

import cc.soldera.core.GameMode
import cc.soldera.core.Rules
import kotlinx.serialization.Serializable

/** 设置页规则编辑草稿：所有字段以字符串承接输入，build 时校验为 [Rules]。 */
@Serializable
data class RuleDraft(
    val innings: String = "6",
    val balls: String = "0",
    val strikes: String = "0",
    val coachLimit: String = "6",
    val timeMinutes: String = "",
    val inningLimit: String = "",
    val runLimit: String = "",
    val pitchLimit: String = "",
    val pitcherInnings: String = "",
    val timed: Boolean = false,
    val extraFoul: Boolean = true,
    val dh: Boolean = false,
    val twoWay: Boolean = false,
    val method: String = "traditional",
    val timeWarning: String = "",
    val pitchWarning: String = "",
) {
    /**
     * Fields are parsed in argument order, so the first invalid one is the one reported; balls "x"
     * with strikes "9" fails on 初始坏球.
     */
    fun build(mode: GameMode): Rules {
        // 解析数字输入；blankOk 时空白返回 null，否则超出范围或非数字即报错
        fun buildNumber(
            label: String,
            value: String,
            range: IntRange,
            blankOk: Boolean = false,
        ): Int? {
            // Blank passes only when blankOk is set; a non-blank optional value is still
            // range-checked, so runLimit "0" throws rather than meaning no limit.
            if (blankOk && value.isBlank()) return null
            // Non-numeric and out-of-range input both reach the throw; balls "4" against 0..3
            // gives "初始坏球 请填写 0–3". With blankOk false this never returns null, so the !! on
            // required fields cannot fire.
            return value.toIntOrNull()?.takeIf { it in range }
                ?: throw IllegalStateException("$label 请填写 ${range.first}–${range.last}")
        }

        // A timed game with a blank time limit fails here with IllegalArgumentException, not the
        // IllegalStateException that buildNumber throws.
        require(!timed || timeMinutes.isNotBlank()) { "时间赛请填写比赛时限" }
        // twoWayPlayer also needs dh, and outside GameMode.standard both flags come out false
        // whatever the draft holds; recordingMethod is passed through without checks.
        return Rules(
            mode,
            initialBalls = buildNumber("初始坏球", balls, 0..3)!!,
            initialStrikes = buildNumber("初始好球", strikes, 0..2)!!,
            coachPitchLimit = buildNumber("规定投球数", coachLimit, 1..20)!!,
            oneExtraFoul = extraFoul,
            innings = buildNumber("局数", innings, 1..99)!!,
            timed = timed,
            timeLimitMinutes = buildNumber("比赛时限", timeMinutes, 1..600, blankOk = true),
            inningsLimit = buildNumber("时间赛局数上限", inningLimit, 1..99, blankOk = true),
            halfRunLimit = buildNumber("半局得分上限", runLimit, 1..99, blankOk = true),
            pitchLimit = buildNumber("投手球数上限", pitchLimit, 1..1000, blankOk = true),
            pitcherInningsLimit = buildNumber("投手局数上限", pitcherInnings, 1..99, blankOk = true),
            recordingMethod = method,
            // DH/二刀流仅标准模式生效
            designatedHitter = dh && mode == GameMode.standard,
            twoWayPlayer = dh && twoWay && mode == GameMode.standard,
            timeWarningMinutes = buildNumber("时间提醒", timeWarning, 1..600, blankOk = true),
            pitchWarningRemaining = buildNumber("球数提醒", pitchWarning, 1..1000, blankOk = true),
        )
    }

    companion object {
        /**
         * Reverses build: each numeric rule becomes its string, and null optional limits become
         * empty strings, which build turns back into null.
         */
        fun from(r: Rules) = RuleDraft(
            innings = r.innings.toString(),
            balls = r.initialBalls.toString(),
            strikes = r.initialStrikes.toString(),
            coachLimit = r.coachPitchLimit.toString(),
            timeMinutes = r.timeLimitMinutes?.toString().orEmpty(),
            inningLimit = r.inningsLimit?.toString().orEmpty(),
            runLimit = r.halfRunLimit?.toString().orEmpty(),
            pitchLimit = r.pitchLimit?.toString().orEmpty(),
            pitcherInnings = r.pitcherInningsLimit?.toString().orEmpty(),
            timed = r.timed,
            extraFoul = r.oneExtraFoul,
            dh = r.designatedHitter,
            twoWay = r.twoWayPlayer,
            method = r.recordingMethod,
            timeWarning = r.timeWarningMinutes?.toString().orEmpty(),
            pitchWarning = r.pitchWarningRemaining?.toString().orEmpty(),
        )
    }
}
