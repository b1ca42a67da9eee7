/*
 * Shared Compose building blocks for the scorekeeper screens: a dialog page with a header bar and
 * an optional primary action, tappable rows, dropdown pickers, a bounded number stepper, a team
 * badge and a line score grid. Only the menu picker keeps state of its own, whether its menu is
 * open. Every other value comes in as an argument, and changes go back out through callbacks, so
 * the caller owns the data and must pass the updated value back in. Test tags are built from the
 * tag arguments, often with fixed suffixes.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cc.soldera.core.Game
import cc.soldera.core.Player

/**
 * Uses the Unicode minus sign, not an ASCII hyphen, at the same size as "+".
 */
private val decrementLabel: @Composable (RowScope.() -> Unit) get() = {
    Text("−", fontSize = 22.sp)
}

/**
 * Declared with a getter, so each read builds a new lambda. ProductNumberStepper passes it as the
 * content of its plus button, paired with decrementLabel.
 */
private val incrementLabel: @Composable (RowScope.() -> Unit) get() = {
    Text("+", fontSize = 22.sp)
}

/**
 * A page over the app: back button ([backLabel], tagged [closeTag]), title, and a primary action
 * (hidden when [primaryLabel] is blank) that runs [onPrimary] once [primaryEnabled] and not [busy].
 * The content scrolls when [scrollable], from the top again whenever [contentKey] changes; a page
 * that isn't [fullScreen] keeps the dialog's default width.
 */
@Composable
internal fun ProductPage(
    title: String,
    busy: Boolean = false,
    close: () -> Unit,
    backLabel: String = "返回",
    primaryLabel: String = "",
    primaryEnabled: Boolean = false,
    primaryTag: String = "",
    onPrimary: () -> Unit = {},
    scrollable: Boolean = true,
    contentKey: Any? = null,
    fullScreen: Boolean = false,
    closeTag: String = "page-back",
    content: @Composable ColumnScope.() -> Unit,
) {
    // A back press or a tap outside the dialog calls the same close as the back button. Full
    // screen turns off the platform default width so the page can span the window.
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = !fullScreen)) {
        // Full screen drops the corner radius to 0, so the page meets the window edges square.
        Surface(Modifier.fillMaxSize(), shape = if (fullScreen) RoundedCornerShape(0.dp) else RoundedCornerShape(16.dp)) {
            Column {
                Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The tag defaults to "page-back", so tests can find the back button without
                    // passing one.
                    TextButton(onClick = close, modifier = Modifier.testTag(closeTag)) { Text(backLabel) }
                    // The title takes the leftover width, which pushes the primary action to the
                    // right end of the header.
                    Text(title, Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    // isNotBlank means a label made only of spaces hides the button too, and
                    // primaryTag then goes unused.
                    if (primaryLabel.isNotBlank()) {
                        // While busy the button stays disabled even when primaryEnabled is true.
                        TextButton(onClick = onPrimary, enabled = primaryEnabled && !busy, modifier = Modifier.testTag(primaryTag)) {
                            Text(primaryLabel)
                        }
                    }
                }
                // The bar sits between the header and the content, so the content shifts down
                // while busy.
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                // A new contentKey throws away everything remembered inside, including the scroll
                // state, so new content starts at the top. A key that stays the same, null
                // included, keeps the scroll position across recompositions.
                key(contentKey) {
                    // Padding comes after verticalScroll, so it belongs to the scrolled content
                    // and scrolls with it.
                    Column(
                        Modifier.fillMaxSize().then(if (scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier).padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        content = content,
                    )
                }
            }
        }
    }
}

/** A full-width row that runs [onClick]: [label], an optional [detail] below it, and a chevron. */
@Composable
internal fun ProductActionRow(label: String, detail: String = "", tag: String, enabled: Boolean = true, onClick: () -> Unit) {
    // The whole Surface is the click target. When enabled is false, taps are ignored, and the 48dp
    // minimum height keeps the touch target large.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag(tag),
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Row(Modifier.padding(14.dp, 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(label, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                // A blank detail draws nothing, so a row without one shows only the label.
                if (detail.isNotBlank()) Text(detail, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The chevron is decorative, so it has no content description.
            Icon(Icons.Default.KeyboardArrowRight, contentDescription = null)
        }
    }
}

/** One of [choices] (stored value to label) from a menu; choosing one hands its value to [onSelect]. */
@Composable
internal fun ProductMenuPicker(label: String, selected: String, choices: Map<String, String>, tag: String, onSelect: (String) -> Unit) {
    // Held with remember, not rememberSaveable, so the open or closed menu state is lost when the
    // picker leaves composition.
    var expanded by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Box {
            TextButton(onClick = { expanded = true }, modifier = Modifier.testTag(tag)) {
                // When selected is not a key in choices, for example an empty string before
                // anything is chosen, the placeholder is shown instead.
                Text(choices[selected] ?: "请选择")
                Icon(Icons.Default.ArrowDropDown, contentDescription = null)
            }
            // Dismissing only closes the menu and never calls onSelect.
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // Items follow the map's iteration order. For PlayerChoice, associate builds a
                // LinkedHashMap, so players keep their list order, and a repeated id keeps only
                // its last label.
                choices.forEach { (value, name) ->
                    DropdownMenuItem(
                        text = { Text(name) },
                        onClick = { expanded = false; onSelect(value) },
                        modifier = Modifier.testTag("$tag-$value"),
                    )
                }
            }
        }
    }
}

/** One of [players] by number and name; choosing one hands its id to [onSelect]. */
@Composable
internal fun PlayerChoice(label: String, players: List<Player>, selected: String, onSelect: (String) -> Unit) =
    ProductMenuPicker(label, selected, players.associate { it.id to "#${it.number} ${it.name}" }, "player-$label", onSelect)

/** A whole number between [min] and [max], changed one step at a time by − and +. */
@Composable
internal fun ProductNumberStepper(label: String, value: Int, min: Int, max: Int, tag: String, onChange: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        // The stepper does not clamp values. The buttons are disabled at the bounds and report
        // value ± 1, and the caller must feed that value back. With min 0 and max 5, a value of 5
        // enables only minus, which reports 4.
        TextButton(onClick = { onChange(value - 1) }, enabled = value > min, modifier = Modifier.testTag("$tag-minus"), content = decrementLabel)
        // The bare tag sits on the number so tests can read it, while the buttons use the -minus
        // and -plus suffixes.
        Text("$value", Modifier.width(48.dp).testTag(tag), fontSize = 18.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        TextButton(onClick = { onChange(value + 1) }, enabled = value < max, modifier = Modifier.testTag("$tag-plus"), content = incrementLabel)
    }
}

/** A team's mark: a plain round badge of [size] dp with the first letter of [name]. */
@Composable
internal fun TeamMark(name: String, size: Int) {
    Box(Modifier.size(size.dp).background(MaterialTheme.colorScheme.primary, CircleShape), contentAlignment = Alignment.Center) {
        // The font is 45% of the badge size, so a 40dp badge gets 18sp. An empty name leaves the
        // badge blank.
        Text(name.take(1), color = Color.White, fontSize = (size * 0.45f).sp, fontWeight = FontWeight.Bold)
    }
}

/** Runs by inning for both teams, then runs, hits and errors; innings not played yet stay blank. */
@Composable
internal fun WorkbenchLineScore(game: Game, tag: String) {
    // The column count is the largest of regulation innings (0 when null), both teams' recorded
    // innings and the current inning. With 7 regulation innings, 3 away entries and a current
    // inning of 9, there are 9 columns.
    val innings = maxOf(game.rules.regulationInnings ?: 0, game.awayRunsByInning.size, game.homeRunsByInning.size, game.inning)
    // There are three rows: the header, then away, then home. Each holds one cell per inning
    // followed by R, H and E. getOrNull with orEmpty turns innings not yet batted into blanks, so
    // home with 2 entries out of 7 shows cells 3 to 7 empty.
    val rows = listOf(
        "" to (1..innings).map { "$it" } + listOf("R", "H", "E"),
        game.away.shortName to (1..innings).map { game.awayRunsByInning.getOrNull(it - 1)?.toString().orEmpty() } +
            listOf("${game.awayRuns}", "${game.awayHits}", "${game.awayErrors}"),
        game.home.shortName to (1..innings).map { game.homeRunsByInning.getOrNull(it - 1)?.toString().orEmpty() } +
            listOf("${game.homeRuns}", "${game.homeHits}", "${game.homeErrors}"),
    )
    Column(Modifier.fillMaxWidth().padding(10.dp).testTag(tag), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Row 0 is the header. Its team cell is an empty string, and its cells use the muted
        // colour.
        rows.forEachIndexed { index, (team, cells) ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The team column has a fixed 56dp width and one line, so every row lines up with
                // the header.
                Text(team, Modifier.width(56.dp), fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                // Indexes at or past innings are the R, H and E totals, which are drawn bold. With
                // 7 innings, cells 7, 8 and 9 are bold.
                cells.forEachIndexed { cell, text ->
                    Text(
                        text,
                        Modifier.weight(1f),
                        color = if (index == 0) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                        fontSize = 12.sp,
                        fontWeight = if (cell >= innings) FontWeight.Bold else FontWeight.Normal,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}
