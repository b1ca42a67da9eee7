package cc.soldera.scorekeeper

import cc.soldera.core.Command
import cc.soldera.core.Game
import cc.soldera.core.MatchEngine
import cc.soldera.core.Observation
import cc.soldera.core.Outcome

// A play needs the basic runner review when any base is occupied or the outcome involves runners.
internal fun productRequiresBasicReview(
    game: Game,
    outcome: Outcome?,
): Boolean = game.bases.any { it != null } ||
    outcome in setOf(Outcome.fieldersChoice, Outcome.runnerTagOut, Outcome.doublePlay, Outcome.triplePlay, Outcome.infieldFly, Outcome.sacrificeBunt, Outcome.sacrificeFly)

// Returns the first problem that keeps the batted-ball observation from being recorded, or null.
internal fun productObservationIssue(
    game: Game,
    observation: Observation,
    outcome: Outcome?,
    typeChosen: Boolean,
): String? {
    val fielding = observation.fielding
    // Checks run in order and only the first problem is returned, so a missing ball type hides
    // every later issue.
    if (!typeChosen) return "请选择球型"
    if (outcome == Outcome.sacrificeBunt && observation.type != "bunt") return "牺牲触击请将球型选为触击。"
    if (outcome == Outcome.sacrificeFly && observation.type !in setOf("fly", "line", "popup")) return "牺牲高飞请核对高飞、平飞或内野小飞球型。"
    return when {
        observation.precision == "unknown" -> "请在球场点选落点，或展开区域选择"
        observation.precision == "point" && (observation.x == null || observation.y == null) -> "请在球场点选落点"
        observation.precision == "region" && observation.region == null -> "请选择大致区域"
        fielding == null || fielding.status.isBlank() -> "请点第一位处理球的守备员，或明确标记待补"
        // Only a home run may have no fielder.
        fielding.status == "noFielding" && outcome != Outcome.homeRun -> "只有越过围墙的本垒打可选择无人处理"
        // A pending fielding record may skip the error position.
        outcome == Outcome.error && fielding.status != "pending" && fielding.errorPosition == null -> "请在同一球场点选失误责任人"
        else -> runCatching { observation.validate(game.rules) }.exceptionOrNull()?.message
    }
}

// Dry-runs the command against the engine; a failure without a useful message gets a generic hint.
internal fun productCommandIssue(
    game: Game,
    command: Command,
): String? = runCatching { MatchEngine.apply(game, command) }.exceptionOrNull()?.let {
    // Kotlin's require() without a message throws "Failed requirement.", which tells the user
    // nothing, so it falls back to the generic hint like a null or blank message.
    it.message?.takeIf(String::isNotBlank)?.takeUnless { message -> message == "Failed requirement." } ?: "请核对本球的跑者去向和守备记录。"
}
