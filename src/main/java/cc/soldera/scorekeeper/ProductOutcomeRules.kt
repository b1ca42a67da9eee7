/*
 * Maps a batter's result to the causes a scorer may pick, checks whether an outcome fits the
 * current outs and bases, and supplies the labels shown for outcomes, arrivals and runner
 * destinations. productCauses lists each situational cause only under the same base and out
 * conditions that productOutcomeUnavailable requires, so a listed cause passes that check; the two
 * must change together. Draft edits go through productUpdateDecisions and
 * productApplySuggestedRunner, which write into caller-owned state. Index 0 of bases is first base
 * and 1 is second, as the infield-fly message shows.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.soldera.core.Command
import cc.soldera.core.Decision
import cc.soldera.core.Game
import cc.soldera.core.GameMode
import cc.soldera.core.MatchEngine
import cc.soldera.core.Outcome
import cc.soldera.core.gameJson

// Fills the runner draft with the engine's suggested decisions for the chosen runner and closes the chooser.
private fun productApplySuggestedRunner(
    game: Game, runner: String, text: MutableState<String>, choosing: MutableState<Boolean>,
) {
    // The draft holds the command as JSON text, so this replaces whatever the user had typed with
    // the engine's suggestion, and runnerKind records which runner the decisions are for.
    text.value = gameJson.encodeToString(
        Command.serializer(),
        Command("runner", decisions = MatchEngine.suggestedRunner(game, runner), runnerKind = runner),
    )
    choosing.value = false
}

@Composable
private fun ProductRunnerLabel(labels: Map<String, String>, runner: String) {
    Box(Modifier.padding(8.dp), contentAlignment = Alignment.Center) {
        // getValue throws NoSuchElementException when the runner has no entry, so labels must hold
        // every runner key passed here.
        Text(labels.getValue(runner), fontSize = 14.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
    }
}

// Rewrites the draft's decisions.
internal fun productUpdateDecisions(
    update: ((Command) -> Command) -> Unit, transform: (List<Decision>) -> List<Decision>,
) {
    // A draft with null decisions is treated as an empty list, so transform always receives a list
    // and the copy never keeps null.
    update { it.copy(decisions = transform(it.decisions ?: emptyList())) }
}

// Possible causes for the batter's result; -1 is an out, 4 is a run scored, anything else a base reached.
internal fun productCauses(game: Game, arrival: Int): List<ProductCause> = when (arrival) {
    -1 -> buildList {
        add(ProductCause("球被接住", "飞球或平飞球被接杀", Outcome.flyOut))
        add(ProductCause("平飞球接杀", "强劲平飞球被直接接住", Outcome.lineOut))
        add(ProductCause("界外飞球接杀", "界外区飞球被接住", Outcome.foulFlyOut))
        add(ProductCause("打者未到一垒前出局", "传一垒、封杀或触杀打者跑者", Outcome.groundOut))
        // Infield fly needs runners on first and second and fewer than two outs, the same test
        // productOutcomeUnavailable applies.
        if (game.bases[0] != null && game.bases[1] != null && game.outs < 2) {
            add(ProductCause("内野高飞必死", "打者立即出局，跑者仍按现场结果确认", Outcome.infieldFly))
        }
        // Any occupied base with fewer than two outs opens double play; sacrifice bunt also needs
        // a mode other than slow pitch.
        if (game.bases.any { it != null } && game.outs < 2) {
            add(ProductCause("一次出了两人", "这一球形成双杀", Outcome.doublePlay))
            if (game.rules.mode != GameMode.slowPitch) {
                add(ProductCause("触击推进跑者", "打者出局，跑者推进", Outcome.sacrificeBunt))
            }
        }
        // Example: runners on first and third with no outs give two occupied bases, so triple play
        // is listed; with one out it is not.
        if (game.bases.count { it != null } >= 2 && game.outs == 0) {
            add(ProductCause("一次出了三人", "这一球形成三杀", Outcome.triplePlay))
        }
        if (game.bases[2] != null && game.outs < 2) {
            add(ProductCause("接杀后跑者得分", "高飞球接杀，跑者回本垒", Outcome.sacrificeFly))
        }
        // The pending out is added unconditionally and last, so the out list is never empty.
        add(ProductCause("我不确定", "先记出局，赛后再确认", Outcome.pendingOut))
    }

    4 -> listOf(
        ProductCause("本垒打", "打出围墙或场内跑完全场", Outcome.homeRun),
        ProductCause("守备连续失误", "因为守备处理问题跑回本垒", Outcome.error),
        ProductCause("我不确定", "先记录得分，赛后再确认", Outcome.pending),
    )

    else -> listOf(
        ProductCause(
            "正常打上垒", "守备没有明显失误",
            when (arrival) {
                // Arrival 1, and any other value not matched by the outer branches, gives a
                // single.
                2 -> Outcome.double_
                3 -> Outcome.triple
                else -> Outcome.single
            },
        ),
        ProductCause("守备没处理好", "漏接、漏传或传球失误", Outcome.error),
        ProductCause("杀了其他跑者", "守备选择让打者上垒", Outcome.fieldersChoice),
        ProductCause("触杀其他跑者", "打者安全，其他跑者被触杀", Outcome.runnerTagOut),
        ProductCause("我不确定", "先保存垒况，赛后再确认", Outcome.pending),
    )
}

// Returns why the outcome can't be recorded in the current game state, or null when it can.
fun productOutcomeUnavailable(game: Game, outcome: Outcome): String? = when (outcome) {
    // Conditions are tried in order and the first match's message is returned, so a slow-pitch
    // game with two outs reports the slow-pitch message.
    Outcome.sacrificeBunt -> when {
        game.rules.mode == GameMode.slowPitch -> "慢垒不允许触击。"
        game.outs >= 2 -> "牺牲触击需要少于两出局。"
        game.bases.none { it != null } -> "牺牲触击需要垒上有跑者。"
        else -> null
    }

    Outcome.sacrificeFly -> when {
        game.outs >= 2 -> "牺牲高飞需要少于两出局。"
        game.bases[2] == null -> "牺牲高飞需要三垒有跑者。"
        else -> null
    }

    Outcome.doublePlay -> when {
        game.outs >= 2 -> "已有两出局，不能记录双杀。"
        game.bases.none { it != null } -> "双杀需要垒上有跑者。"
        else -> null
    }

    Outcome.triplePlay -> when {
        game.outs != 0 -> "三杀需要零出局。"
        game.bases.count { it != null } < 2 -> "三杀需要至少两名跑者。"
        else -> null
    }

    // Outs are checked before bases, so two outs with first and second occupied still reports the
    // outs message.
    Outcome.infieldFly -> when {
        game.outs >= 2 -> "内野高飞必死需要少于两出局。"
        game.bases[0] != null && game.bases[1] != null -> null
        else -> "需一、二垒均有跑者。"
    }

    else -> null
}

/**
 * Only these three outcomes get a local title; every other falls back to outcome.title.
 */
internal fun productOutcomeTitle(outcome: Outcome): String = when (outcome) {
    Outcome.flyOut -> "高飞接杀"
    Outcome.error -> "守备失误"
    Outcome.other -> "结果待确认"
    else -> outcome.title
}

internal fun productArrivalTitle(destination: Int): String = when (destination) {
    -1 -> "打者出局"
    1 -> "到一垒"
    2 -> "到二垒"
    3 -> "到三垒"
    else -> "打者得分"
}

/**
 * Destinations 1 to 3, and any other unlisted value, show as the number followed by 垒.
 */
internal fun productDestinationTitle(destination: Int): String = when (destination) {
    -1 -> "出局"
    0 -> "留垒"
    4 -> "得分"
    else -> "$destination 垒"
}

/**
 * Hits, home run, the sacrifices and the pending outcomes are absent, so they return false.
 */
internal fun productNeedsDefense(outcome: Outcome): Boolean = outcome in listOf(
    Outcome.error, Outcome.flyOut, Outcome.lineOut, Outcome.foulFlyOut, Outcome.groundOut, Outcome.infieldFly,
    Outcome.doublePlay, Outcome.triplePlay, Outcome.fieldersChoice, Outcome.runnerTagOut,
)
