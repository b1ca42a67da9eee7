/*
 * Draws the header row of a runner card and rewrites one runner's Decision when the user changes
 * its destination, cause or fielding record. Each decision change goes through modifyDecision with
 * the caller's updateDecisions and replaces only destination, cause or fielding in a copy. The
 * selection helpers share a MutableState holding the player ID whose editor is open, where null
 * means none is open.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.soldera.core.Decision
import cc.soldera.core.Fielding

@Composable
internal fun ProductRunnerCardBody(
  decision: Decision,
  expanded: Boolean,
  name: String
) {
  Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    // The weight takes all leftover width, so the destination title and the arrow stay packed at
    // the right end.
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
      // Origin 0 is the batter; any other origin is shown as a base number, so origin 2 reads "2
      // 垒跑者".
      Text(
        if (decision.origin == 0) "打者" else "${decision.origin} 垒跑者",
        fontSize = 11.sp,
        color = MaterialTheme.colorScheme.onSurfaceVariant
      )
      Text(name, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
    // A destination of -1 is drawn in ProductRed; every other destination uses the theme's primary
    // colour.
    Text(
      productDestinationTitle(decision.destination),
      fontSize = 14.sp,
      color = if (decision.destination == -1) ProductRed else MaterialTheme.colorScheme.primary,
      fontWeight = FontWeight.Bold
    )
    Icon(
      imageVector = if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
      contentDescription = null,
      modifier = Modifier.size(20.dp),
      tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
  }
}

/**
 * raw must hold an integer, since toInt throws NumberFormatException on any other text.
 */
internal fun destinationChanged(
  showCause: Boolean,
  updateDecisions: ((List<Decision>) -> List<Decision>) -> Unit,
  decision: Decision,
  raw: String
) {
  modifyDecision(updateDecisions, decision) { current ->
    val destination = raw.toInt()
    // In product mode the cause and fielding follow the new destination
    val nextCause = when {
      // With showCause off, the cause is kept and the fielding falls through to the else branch,
      // so neither changes.
      !showCause -> current.cause
      destination == 0 -> "hit"
      destination == -1 && current.cause == "hit" -> "tag"
      // Leaving -1 reverts "tag" or "appeal" to "hit", but the fielding record is kept.
      destination != -1 && current.cause in listOf("tag", "appeal") -> "hit"
      else -> current.cause
    }
    // The 0 case must come first, so a runner sent to 0 loses the fielding record whatever the old
    // cause was.
    val nextFielding = when {
      showCause && destination == 0 -> null
      showCause && destination == -1 && current.cause == "hit" ->
        current.fielding ?: Fielding(status = "")
      else -> current.fielding
    }
    current.copy(destination = destination, cause = nextCause, fielding = nextFielding)
  }
}

/**
 * Causes "relay", "error", "tag" and "appeal" keep the runner's fielding or add a blank one;
 * "hit", "award", "pending" or any other cause sets fielding to null.
 */
internal fun causeChanged(
  updateDecisions: ((List<Decision>) -> List<Decision>) -> Unit,
  decision: Decision,
  cause: String
) {
  modifyDecision(updateDecisions, decision) { current ->
    val fielding = if (cause in listOf("relay", "error", "tag", "appeal")) {
      current.fielding ?: Fielding(status = "")
    } else {
      null
    }
    current.copy(cause = cause, fielding = fielding)
  }
}

private fun togglePlayerSelection(
  decision: Decision,
  selectedPlayerId: MutableState<String?>
) {
  // Tapping the already selected player clears the selection, so the same row toggles open and
  // closed.
  val next = if (selectedPlayerId.value == decision.playerID) null else decision.playerID
  selectedPlayerId.value = next
}

/**
 * A null fielding or an empty route shows the plain label; only a non-empty route adds the "已记录"
 * suffix.
 */
@Composable
private fun RowScope.supplementButtonLabel(decision: Decision) {
  Text(
    "补充跑垒处理" + if (decision.fielding?.route.isNullOrEmpty()) "" else " · 已记录",
    fontSize = 12.sp,
    fontWeight = FontWeight.Bold
  )
}

/**
 * A null fielding removes the stored record instead of keeping the old one.
 */
private fun saveFielding(
  fielding: Fielding?,
  updateDecisions: ((List<Decision>) -> List<Decision>) -> Unit,
  decision: Decision,
  selectedPlayerId: MutableState<String?>
) {
  modifyDecision(updateDecisions, decision) { current -> current.copy(fielding = fielding) }
  // Saving also closes the editor.
  selectedPlayerId.value = null
}

/**
 * transform always receives a non-null Fielding, a blank one with status "" when the decision has
 * none.
 */
private fun transformFielding(
  updateDecisions: ((List<Decision>) -> List<Decision>) -> Unit,
  decision: Decision,
  transform: (Fielding) -> Fielding
) {
  modifyDecision(updateDecisions, decision) { current ->
    current.copy(fielding = transform(current.fielding ?: Fielding(status = "")))
  }
}

private fun clearSelection(selectedPlayerId: MutableState<String?>) {
  selectedPlayerId.value = null
}
