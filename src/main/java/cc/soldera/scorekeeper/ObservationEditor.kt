/*
 * Renders the batted-ball observation editor for the scoring screen. It covers the ball type, the
 * landing point or region, the fielders' touch route, error responsibility, and shortcut actions.
 * Every edit is sent up through `change` as a function from the current Observation or Fielding to
 * a new one, so the caller applies it to whatever value it currently holds rather than to the one
 * captured at render time. The only local state is the selected tab and the expanded panel, both
 * kept with rememberSaveable. ProductFieldingEditor reuses the tabs, field and route strip to edit
 * a bare Fielding, and the summary functions at the end turn that data into the Chinese status
 * lines.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.soldera.core.Fielding
import cc.soldera.core.Game
import cc.soldera.core.GameMode
import cc.soldera.core.Observation
import cc.soldera.core.Outcome
import cc.soldera.core.ScoringOptions

/**
 * Red marks error-responsibility text, while amber marks the selected option and a pending
 * fielding status.
 */
val ProductRed = Color(0xFFB4493D)
val ProductAmber = Color(0xFFAE6C24)

/**
 * 这里只负责本地交互状态与全量 Observation 更新，不直接访问权威状态。
 */
@Composable
internal fun ProductObservationEditor(
    game: Game,
    observation: Observation,
    outcome: Outcome,
    onTypeChosen: () -> Unit = {},
    typeSelected: Boolean = true,
    change: (((Observation) -> Observation) -> Unit)
) {
    // An empty-status Fielding stands in for a missing one so later reads need no null checks; a
    // blank status also hides the defense summary line below.
    val fielding = observation.fielding ?: Fielding(status = "")
    // Keyed on game id, revision and outcome name, so any change to one of them resets the tab to
    // "landing". Tab strings must equal SituationFieldMode entry names, because valueOf at the
    // SituationField call throws on anything else.
    var tab by rememberSaveable(game.id, game.revision, outcome.name) {
        mutableStateOf("landing")
    }
    // Shares the same keys as the tab, so the "other actions" panel collapses again whenever the
    // game revision or outcome changes.
    var expanded by rememberSaveable(game.id, game.revision, outcome.name) { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(9.dp)) {
        // The grid uses four columns only when both composition locals are true; otherwise it uses
        // three.
        ProductBallTypeGrid(
            game = game,
            selected = observation.type.takeIf { typeSelected },
            columns = if (localProductTaskEmbedded.current && LocalWorkbenchWide.current) 4 else 3
        ) {
            // onTypeChosen fires before the type update is requested. While typeSelected is false,
            // `selected` is null, so no chip is highlighted even though observation.type is set.
            onTypeChosen()
            change { current ->
                current.copy(
                    type = it
                )
            }
        }
        // linkedMapOf keeps insertion order, so the tabs read landing, route, error. The error tab
        // appears only for an error outcome or when an error position is already recorded.
        val tabs = linkedMapOf("landing" to "落点", "route" to "守备／传球")
        if (outcome == Outcome.error || fielding.errorPosition != null) tabs["error"] = "失误责任"
        ProductFieldTabs(tab, tabs) { tab = it }
        SituationField(
            game = game,
            observation = observation,
            fielding = fielding,
            mode = SituationFieldMode.valueOf(tab),
            onPoint = { x, y ->
                change { current ->
                    current.copy(
                        precision = "point",
                        region = null,
                        x = x,
                        y = y
                    )
                }
                tab = "route"
            },
            onFielder = { position ->
                change { current ->
                    val f = current.fielding ?: Fielding(status = "")
                    // `tab` is read when the tap happens. In the error tab a fielder tap sets
                    // errorPosition. Otherwise it appends to the route through appendProductTouch
                    // and marks the status "recorded", which also replaces "pending" or
                    // "noFielding".
                    current.copy(
                        fielding = if (tab == "error") f.copy(errorPosition = position) else f.copy(
                            route = appendProductTouch(f.route, position),
                            status = "recorded"
                        )
                    )
                }
            }
        )
        // Passing the outcome lets the strip offer ground-out and double-play shortcuts. After any
        // strip edit the view moves to the route tab.
        ProductRouteStrip(game, fielding, outcome) { updated ->
            change { current ->
                current.copy(
                    fielding = updated
                )
            }
            tab = "route"
        }
        // Reflects whether the observation holds a point, a region or neither, based on the
        // precision field.
        val locationText = productLocationSummary(observation)
        Text(
            locationText,
            Modifier.testTag("landing-selection-state"),
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // The defense line appears only once a status exists. A pending status is drawn in amber
        // so an unfinished record stands out.
        if (fielding.status.isNotBlank()) Text(
            productFieldingSummary(game, fielding),
            Modifier.testTag("situation-defense-description"),
            fontSize = 12.sp,
            color = if (fielding.status == "pending") ProductAmber else MaterialTheme.colorScheme.onSurface
        )
        fielding.errorPosition?.let { p ->
            Text(
                "失误责任：${productFielderName(game, p)}",
                Modifier.testTag("situation-error-responsibility"),
                fontSize = 12.sp,
                color = ProductRed
            )
        }
        // Toggles the panel holding region selection and the auxiliary fielding actions.
        TextButton(
            { expanded = !expanded },
            Modifier
                .fillMaxWidth()
                .testTag("contact-other-actions"),
            contentPadding = PaddingValues(horizontal = 0.dp, vertical = 5.dp)
        ) {
            Text(
                "区域选择／其他处理",
                Modifier.weight(1f),
                fontSize = 12.sp,
                textAlign = TextAlign.Start
            )
            Icon(
                if (expanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                contentDescription = null
            )
        }
        if (expanded) {
            // Choosing a region sets precision to "region" and nulls x and y, the mirror of the
            // point handler. The observation therefore carries either a point or a region, never
            // both from these paths.
            ProductOptionGrid(
                "区域",
                ScoringOptions.regions,
                observation.region,
                columns = 2
            ) { region ->
                change { current ->
                    current.copy(
                        precision = "region",
                        region = region,
                        x = null,
                        y = null
                    )
                }
                tab = "route"
            }
            // Offered only for home runs. It replaces the whole Fielding, so the route and any
            // error position are dropped.
            if (outcome == Outcome.homeRun) ProductAuxiliaryAction(
                "越过围墙，无人处理",
                "situation-no-fielding"
            ) {
                change {
                    it.copy(
                        fielding = Fielding(
                            status = "noFielding"
                        )
                    )
                }
            }
            ProductAuxiliaryAction(
                "没看清守备，明确标记待补",
                "choice-守备处理-pending"
            ) {
                // Only the status changes here; the existing route and error position are kept. A
                // missing Fielding is built with its own defaults.
                change { current ->
                    current.copy(
                        fielding = (current.fielding ?: Fielding()).copy(
                            status = "pending"
                        )
                    )
                }
            }
            ProductAuxiliaryAction(
                "清空守备路线，重新记录",
                "situation-clear-route"
            ) {
                // Resets to the same empty-status Fielding used as the fallback above, which
                // clears the route and error position too, then returns to route entry.
                change { current -> current.copy(fielding = Fielding(status = "")) }
                tab = "route"
            }
        }
    }
}

/**
 * Bunt is disabled in slow-pitch mode. Only the reason's non-null-ness is used, to turn the option
 * off; the text itself is not shown.
 */
@Composable
internal fun ProductBallTypeGrid(
    game: Game,
    selected: String?,
    columns: Int = 3,
    choose: (String) -> Unit
) =
    ProductOptionGrid(
        label = "球型",
        values = ScoringOptions.ballTypes,
        selected = selected,
        columns = columns,
        unavailable = {
            if (it == "bunt" && game.rules.mode == GameMode.slowPitch) "成人慢垒不允许触击" else null
        },
        choose = choose
    )

@Composable
internal fun ProductOptionGrid(
    label: String,
    values: Map<String, String>,
    selected: String?,
    columns: Int = 3,
    unavailable: (String) -> String? = { null },
    choose: (String) -> Unit
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(7.dp)) {
        // Entries are split into rows of `columns` in map iteration order. For example, seven
        // entries with three columns give rows of 3, 3 and 1.
        values.entries.toList().chunked(columns).forEach { row ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.Top
            ) {
                row.forEach { (value, text) ->
                    val isSelected = selected == value
                    // A non-null result disables the cell and greys its content; the reason text
                    // itself is not rendered.
                    val disabledReason = unavailable(value)
                    val color =
                        if (isSelected) ProductAmber else MaterialTheme.colorScheme.primary
                    // Each cell is exposed as a radio button carrying its selected state, and it
                    // is tagged "choice-<label>-<value>" for lookup.
                    Surface(
                        { choose(value) },
                        Modifier
                            .weight(1f)
                            .heightIn(min = 40.dp)
                            .testTag("choice-$label-$value")
                            .semantics(mergeDescendants = false) {
                                this.role = Role.RadioButton
                                this.selected = isSelected
                            },
                        enabled = disabledReason == null,
                        shape = RoundedCornerShape(10.dp),
                        color = if (isSelected) ProductAmber.copy(alpha = 0.12f) else MaterialTheme.colorScheme.surface,
                        contentColor = if (disabledReason == null) color else MaterialTheme.colorScheme.onSurfaceVariant.copy(
                            alpha = 0.55f
                        ),
                        border = BorderStroke(
                            1.dp,
                            if (isSelected) color.copy(alpha = 0.55f) else MaterialTheme.colorScheme.outlineVariant
                        )
                    ) {
                        Box(
                            Modifier.padding(horizontal = 5.dp, vertical = 9.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text,
                                fontSize = 12.sp,
                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }
                // Pads short rows with weighted spacers so cells keep equal width. In the
                // seven-entry example, the last row gets two spacers.
                repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
internal fun ProductFieldTabs(
    selected: String,
    values: Map<String, String>,
    choose: (String) -> Unit
) {
    // A segmented control: the selected segment gets a surface background and the others stay
    // transparent. Segments are tagged "choice-球场操作-<value>".
    Surface(shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.onSurface.copy(alpha = .06f)) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(3.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.Top
        ) {
            values.forEach { (value, text) ->
                val isSelected = selected == value
                Surface(
                    { choose(value) },
                    Modifier
                        .weight(1f)
                        .heightIn(min = 36.dp)
                        .testTag("choice-球场操作-$value")
                        .semantics(mergeDescendants = false) {
                            this.role = Role.RadioButton
                            this.selected = isSelected
                        },
                    shape = RoundedCornerShape(8.dp),
                    color = if (isSelected) MaterialTheme.colorScheme.surface else Color.Transparent,
                    contentColor = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                ) {
                    Box(
                        Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text,
                            fontSize = 12.sp,
                            fontWeight = if (selected == value) FontWeight.Bold else FontWeight.Medium
                        )
                    }
                }
            }
        }
    }
}

/**
 * Edits a Fielding on its own, without location or ball type. The tab is keyed only on game id and
 * revision, and defaultErrorMode picks whether it starts on the error tab.
 */
@Composable
internal fun ProductFieldingEditor(
    game: Game,
    fielding: Fielding,
    allowNone: Boolean = false,
    defaultErrorMode: Boolean = false,
    change: ((Fielding) -> Fielding) -> Unit
) {
    var tab by rememberSaveable(game.id, game.revision) {
        mutableStateOf(if (defaultErrorMode) "error" else "route")
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(9.dp)) {
        ProductFieldTabs(tab, linkedMapOf("route" to "守备／传球", "error" to "失误责任")) {
            tab = it
        }
        SituationField(
            game = game,
            fielding = fielding,
            mode = SituationFieldMode.valueOf(tab),
            onFielder = { position ->
                change { current ->
                    if (tab == "error") current.copy(errorPosition = position)
                    else current.copy(
                        route = appendProductTouch(current.route, position),
                        status = "recorded"
                    )
                }
            })
        // Passing a null outcome means no shortcuts are shown. The lambda ignores the current
        // value and substitutes the strip's result, which was computed from the `fielding` passed
        // at render time.
        ProductRouteStrip(game, fielding, null) { updated -> change { updated } }
        // Unlike the observation editor, this summary is shown even when the status is blank,
        // where it reads as a prompt to tap the first fielder.
        Text(
            productFieldingSummary(game, fielding),
            fontSize = 12.sp,
            color = if (fielding.status == "pending") ProductAmber else MaterialTheme.colorScheme.onSurfaceVariant
        )
        fielding.errorPosition?.let { position ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "失误责任：${productFielderName(game, position)}",
                    Modifier.weight(1f),
                    fontSize = 12.sp,
                    color = ProductRed
                )
                // Clears only the error position; the route and status stay as they are.
                TextButton(
                    onClick = { change { it.copy(errorPosition = null) } },
                    modifier = Modifier.testTag("clear-fielding-error"),
                    content = { Text("清除") })
            }
        }
        // allowNone gates the no-fielding action, which replaces the whole Fielding.
        if (allowNone) ProductAuxiliaryAction(
            "越过围墙，无人处理",
            "situation-no-fielding"
        ) { change { Fielding(status = "noFielding") } }
        // Marks the record pending while keeping any route already entered.
        ProductAuxiliaryAction("没看清处理，标记待补", "choice-守备处理-pending") {
            change { it.copy(status = "pending") }
        }
    }
}

@Composable
private fun ProductRouteStrip(
    game: Game,
    fielding: Fielding,
    outcome: Outcome?,
    change: (Fielding) -> Unit
) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        // Shortcuts show only while the route is empty and the outcome is a ground out or a double
        // play. A null outcome never matches the list.
        if (fielding.route.isEmpty() && listOf(Outcome.groundOut, Outcome.doublePlay).contains(outcome)) {
            val shortcuts =
                if (outcome == Outcome.groundOut) listOf(
                    listOf(6, 3),
                    listOf(4, 3),
                    listOf(5, 3)
                ) else listOf(listOf(6, 4, 3), listOf(4, 6, 3), listOf(5, 4, 3))
            Row(
                Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A shortcut is kept only if every position in it has an entry in
                // game.fieldingPositions. Tapping one replaces the route and marks it recorded.
                shortcuts.filter { route -> route.all { game.fieldingPositions.containsKey(it) } }
                    .forEach { route ->
                        TextButton(
                            onClick = { change(fielding.copy(route = route, status = "recorded")) },
                            Modifier
                                .weight(1f)
                                .testTag("situation-route-${route.joinToString("-")}"),
                            contentPadding = PaddingValues(horizontal = 3.dp, vertical = 4.dp)
                        ) {
                            Text(
                                route.joinToString("-"),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
            }
        } else Text(
            if (fielding.route.isEmpty()) "按实际传接顺序点选守备员" else fielding.route.joinToString(" → ") { position ->
                game.fieldingTeam.players.firstOrNull { it.id == game.fieldingPositions[position] }?.name
                    ?: ScoringOptions.positions.getOrElse(position - 1) { "" }
            }, Modifier
                .weight(1f)
                .testTag("situation-route"), fontSize = 12.sp, fontWeight = FontWeight.Medium
        )
        // Undo drops the last touch and recomputes the status from the old length. For example,
        // [6,4,3] becomes [6,4] with "recorded", and [6] becomes [] with a blank status. A pending
        // status is overwritten either way.
        TextButton(
            onClick = {
                change(
                    fielding.copy(
                        route = fielding.route.dropLast(1),
                        status = if (fielding.route.size <= 1) "" else "recorded"
                    )
                )
            },
            Modifier.testTag("situation-undo-route"),
            enabled = fielding.route.isNotEmpty(),
            contentPadding = PaddingValues(horizontal = 6.dp, vertical = 4.dp)
        ) { Text("撤销") }
    }
}

@Composable
internal fun ProductAuxiliaryAction(label: String, tag: String, action: () -> Unit) {
    OutlinedButton(
        action,
        Modifier
            .fillMaxWidth()
            .heightIn(min = 43.dp)
            .testTag(tag),
        shape = RoundedCornerShape(11.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.primary
        ),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Text(
            label,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * A tap on the same fielder as the last touch is ignored, but non-adjacent repeats are allowed.
 * For example, [6,4]+4 stays [6,4] and [6,4]+6 becomes [6,4,6]. take(50) keeps the first 50
 * touches, so taps past 50 are lost.
 */
private fun appendProductTouch(route: List<Int>, position: Int) =
    if (route.lastOrNull() == position) route else (route + position).take(50)

/**
 * Positions are 1-based against ScoringOptions.positions, and the player is found by matching an
 * id to fieldingPositions[position]. With no player the result is "<position> <label>"; otherwise
 * it is "<label> <name> #<number>".
 */
fun productFielderName(game: Game, position: Int): String {
    val label = ScoringOptions.positions.getOrElse(position - 1) { "" }
    val player =
        game.fieldingTeam.players.firstOrNull { it.id == game.fieldingPositions[position] }
    return if (player == null) "$position $label" else "$label ${player.name} #${player.number}"
}

/**
 * The result is the numeric route, then the names, then a state suffix. noFielding short-circuits.
 * Pending is checked before route length, so a pending single touch gets the pending suffix. For
 * example, route [6,3], not pending, gives "6-3 · <name6> → <name3>".
 */
fun productFieldingSummary(game: Game, fielding: Fielding): String {
    if (fielding.status == "noFielding") return "越过围墙，无人处理"
    val route = fielding.route.joinToString(" → ") { productFielderName(game, it) }
    val state = when {
        fielding.status == "pending" -> if (route.isBlank()) "守备待补" else "；后续待补"
        fielding.route.size == 1 -> " · 处理后未传球"
        // The joined names are blank only when the route is empty, so this prompt is returned
        // alone.
        route.isBlank() -> "请点第一位处理球的守备员"
        else -> ""
    }
    return if (route.isBlank()) state else "${fielding.route.joinToString("-")} · $route$state"
}

/**
 * A "point" with either coordinate missing still prompts for a tap. A region with no match in
 * ScoringOptions.regions shows an empty label. Any other precision prompts for a point or a
 * region.
 */
fun productLocationSummary(observation: Observation): String =
    when (observation.precision) {
        "point" -> if (observation.x == null || observation.y == null) "请在球场点选落点" else {
            "已点选落点 · 可重新点选"
        }

        "region" -> "大致区域：${observation.region?.let { ScoringOptions.regions[it] }.orEmpty()}"
        else -> "请在球场点选落点，或展开区域选择"
    }
