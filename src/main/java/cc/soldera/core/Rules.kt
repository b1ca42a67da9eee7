package cc.soldera.core

import kotlinx.serialization.Serializable

/**
 * Defaults are evaluated in parameter order, so passing only mode = slowPitch gives a 1-1 count,
 * timed play and 90 minutes; explicit arguments still override each one.
 */
@Serializable
data class Rules(
    val mode: GameMode = GameMode.standard,
    val initialBalls: Int = if (mode == GameMode.slowPitch) 1 else 0,
    val initialStrikes: Int = if (mode == GameMode.slowPitch) 1 else 0,
    val coachPitchLimit: Int = 6,
    val oneExtraFoul: Boolean = true,
    val innings: Int = 6,
    val timed: Boolean = mode == GameMode.slowPitch,
    val timeLimitMinutes: Int? = if (mode == GameMode.slowPitch) 90 else null,
    // inningsLimit: 시간제일 때 "최대 몇 이닝까지 돌 것인가". null 이면 제한 없음.
    // halfRunLimit: 하프이닝 최대 득점 제한 (예: 5). null 이면 미사용.
    val inningsLimit: Int? = null,
    val halfRunLimit: Int? = null,
    // 투구수 제한. null 이면 미사용.
    val pitchLimit: Int? = null,
    // 투수 최대 이닝 제한. null 이면 미사용.
    val pitcherInningsLimit: Int? = null,
    // 기록 입력 방식: "traditional" | "situation".
    val recordingMethod: String = "traditional",
    // 지명타자(DH). standard 모드에서만 적용된다.
    val designatedHitter: Boolean = false,
    // 타자투수(two-way). 지명타자가 켜진 경우에만 적용된다.
    val twoWayPlayer: Boolean = false,
    // 시간제 경고 기준(분). null = 비활성.
    val timeWarningMinutes: Int? = null,
    // 남은 투구수 경고 기준 (pitchLimit 와 함께 쓸 때만 의미). null = 비활성.
    val pitchWarningRemaining: Int? = null
) {
    /**
     * Any out-of-range value throws IllegalArgumentException, so no instance exists with one.
     */
    init {
        require(initialBalls in 0..3)
        // A fourth ball or third strike would end the at-bat before any pitch, so starting counts
        // stop at 3 and 2.
        require(initialStrikes in 0..2)
        require(coachPitchLimit in 1..20)
        require(innings in 1..99)
        timeLimitMinutes?.let { require(it in 1..600) } // 1분~10시간
        halfRunLimit?.let { require(it in 1..99) }
        // Matching is exact and case-sensitive.
        require(recordingMethod in listOf("traditional", "situation"))
    }

    /** 수비 인원: slowPitch 는 10명, 그 외는 9명. */
    val fielders: Int get() = if (mode == GameMode.slowPitch) 10 else 9

    /** 규정 이닝 수. timed 면 inningsLimit(없으면 null), 아니면 innings. */
    val regulationInnings: Int? get() = if (timed) inningsLimit else innings

    /** 지명타자 실제 사용 여부 — standard 모드에서만 유효. */
    val dhEnabled: Boolean get() = mode == GameMode.standard && designatedHitter

    /** 타자투수 실제 사용 여부 — DH 가 켜진 standard 모드에서만 유효. */
    val twoWayEnabled: Boolean get() = dhEnabled && twoWayPlayer
}
