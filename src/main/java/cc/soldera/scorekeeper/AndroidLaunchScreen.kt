/*
 * Shows a launch overlay above the app content and falls back to rendering the content itself once
 * the overlay is gone. The overlay ends when a deadline passes, the user skips or presses back, or
 * a recovery or incoming-link condition becomes active. The local presentation state starts from
 * the repository unless the model already reports the launch as dismissed. Each exit path calls
 * model.dismissLaunch and then sets presentation to null, so the overlay stays hidden on later
 * recompositions.
 */
package cc.soldera.scorekeeper

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
fun AndroidLaunchContainer(
    model: ScorekeeperViewModel,
    content: @Composable () -> Unit,
) {
    val repository = model.launchRepository
    // remember keeps the chosen presentation across recompositions; starting at null sends control
    // straight to content().
    var presentation by remember {
        mutableStateOf(if (model.launchDismissed) null else repository.presentation())
    }
    // Keyed on Unit, so the refresh is requested once each time this container enters composition.
    LaunchedEffect(Unit) { model.refreshLaunchOnce() }
    val recoveryActive = model.recoveryRequired || model.incomingLinkVisible || model.incomingTeamLink != null
    // Restarts whenever recoveryActive changes but acts only when it becomes true, which cuts the
    // launch short.
    LaunchedEffect(recoveryActive) {
        if (recoveryActive) {
            model.dismissLaunch()
            presentation = null
        }
    }
    val active = presentation
    // Keyed on active, so clearing presentation restarts this effect; the restart then finds null
    // and calls dismissLaunch once more.
    LaunchedEffect(active) {
        val current = presentation
        if (current == null) {
            model.dismissLaunch()
            return@LaunchedEffect
        }
        val deadline = model.launchDeadline(current.configuration.displayDurationMs)
        // Works from the elapsed-time deadline rather than a fresh delay. For example, a deadline
        // of 5000 with elapsedRealtime at 5200 gives -200, which is coerced to 0, so dismissal
        // happens immediately.
        val remaining = (deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
        delay(remaining)
        model.dismissLaunch()
        presentation = null
    }
    // The early return keeps BackHandler and the overlay out of composition whenever content is
    // shown.
    if (active == null || recoveryActive || model.launchDismissed) {
        content()
        return
    }

    // While the overlay is visible, back dismisses it instead of propagating.
    BackHandler(enabled = true) {
        model.dismissLaunch()
        presentation = null
    }
    // BoxWithConstraints supplies maxHeight for the identity artwork's offset. With maxHeight
    // 800dp, 0.46968 × 800 ≈ 375.7dp minus 111.5dp (half the 223dp height) puts its top near
    // 264.2dp, so its centre sits at about 375.7dp.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Color(0xFF092A2A))
            .testTag("configurable-launch"),
    ) {
        val customImage = active.image
        if (customImage == null) {
            Image(
                painter = painterResource(R.drawable.launch_artwork),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Image(
                customImage.asImageBitmap(),
                null,
                Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // The scrim is drawn only over custom images, at 66% black, so the artwork and message
            // stay readable.
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = .66f)))
        }
        // Centres the identity artwork at a fixed fraction of the available height.
        Image(
            painter = painterResource(R.drawable.launch_identity),
            contentDescription = "SoldeRa \u68d2\u7403\u6bd4\u8d5b\u8bb0\u5f55\u5927\u5e08",
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = maxHeight * 0.46968f - 111.5.dp)
                .size(width = 260.dp, height = 223.dp)
                .testTag("launch-fixed-bm"),
        )
        // The icon occupies 81–125dp above the bottom edge and the message occupies 29–67dp, which
        // leaves a 14dp gap between them.
        Image(
            painter = painterResource(R.drawable.launch_app_icon),
            contentDescription = "\u68d2\u7403\u6bd4\u8d5b\u8bb0\u5f55\u5927\u5e08 App \u56fe\u6807",
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 81.dp)
                .size(44.dp)
                .clip(RoundedCornerShape(10.dp))
                .testTag("launch-fixed-app-icon"),
        )
        // The message is capped at two lines inside a fixed 38dp height and at most 280dp of
        // width.
        Text(
            text = active.configuration.message,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 29.dp)
                .widthIn(max = 280.dp)
                .padding(horizontal = 8.dp)
                .height(38.dp)
                .testTag("launch-message"),
            color = Color(0xFFC6D5CC),
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 2.42.sp,
            textAlign = TextAlign.Center,
            lineHeight = 15.sp,
            maxLines = 2,
        )
        // Skip uses the same two-step dismissal as back and the deadline.
        TextButton(
            onClick = {
                model.dismissLaunch()
                presentation = null
            },
            modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(end = 20.dp)
                .heightIn(min = 44.dp)
                .background(Color.Black.copy(alpha = .16f), RoundedCornerShape(24.dp))
                .testTag("skip-launch-screen"),
            content = LaunchSkipLabel,
        )
    }
}
