/*
 * Shows a Compose screen where the user starts, shares and closes a public live text view of one
 * game. All live state comes from AndroidLive: the game's binding and share URL are looked up by
 * game id, and every action is handed to a method on live. With no binding it shows a start
 * button; with one it shows the last sync time, a QR code and share button, retry and close
 * controls. Closing goes through a confirmation dialog driven by the local confirmClose flag.
 */
package cc.soldera.scorekeeper

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cc.soldera.core.Game
import cc.soldera.core.liveViewQr
import java.text.DateFormat
import java.util.Date

@Composable internal fun StandaloneLiveScreen(game: Game, live: AndroidLive, dismiss: () -> Unit) {
  val context = LocalContext.current
  // singleOrNull gives null when zero or several bindings match this game, so duplicate bindings
  // also fall through to the start button.
  val binding = live.bindings.singleOrNull { it.gameID == game.id }
  val url = live.urls[game.id]
  var confirmClose by remember { mutableStateOf(false) }
  // Keyed on game.id, so a sync is requested when the screen opens or the shown game changes, not
  // on every recomposition.
  LaunchedEffect(game.id) { live.requestSync() }
  FormPage("文字直播", live.busy, false, "unused", "", dismiss, {}) {
    Text("让亲友跟上每一个打席", style = MaterialTheme.typography.titleLarge)
    Text("网页每 10 秒自动刷新比分、垒况和打席过程，打开分享链接即可观看。")
    live.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    live.messages[game.id]?.let { Text(it) }
    // Start stays disabled while live is busy, has an error, or the game is final, scheduled or
    // practice.
    if (binding == null) {
      Button(
        onClick = { live.start(game) },
        enabled = !live.busy && live.error == null && !game.isFinal && !game.isScheduled && !game.practice,
        shape = RoundedCornerShape(15.dp),
        content = StandaloneLiveLabels.startLiveLabel,
      )
      // Only final or scheduled games get this hint; practice games just see a disabled button.
      if (game.isFinal || game.isScheduled)
        Text("进行中的正式比赛可以开启直播。")
    } else {
      binding.lastSync?.let { Text("最近同步：" + DateFormat.getTimeInstance().format(Date(it))) }
      url?.let {
        // Remembered per URL, so the QR bitmap is rebuilt only when the link changes; qr.pixels
        // must hold width times height ARGB values.
        val bitmap = remember(it) {
          val qr = liveViewQr(it)
          Bitmap.createBitmap(qr.pixels, qr.width, qr.height, Bitmap.Config.ARGB_8888).asImageBitmap()
        }
        // FilterQuality.None keeps the QR modules hard-edged when scaled up to 208dp.
        Image(bitmap, "观赛链接二维码", Modifier.size(208.dp), filterQuality = FilterQuality.None)
        Text(it)
        Button(
          onClick = {
            runCatching {
              context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                // The shared text is "away vs home", a label, then the link on its own line.
                putExtra(Intent.EXTRA_TEXT, game.away.name + " vs " + game.home.name + "｜文字直播\n$it")
              }, "分享观赛链接"))
            }.onFailure { _ ->
              // No share target could be launched, so copy the link instead.
              SharingClipboard.copy(context, "观赛链接", it)
            }
          },
          shape = RoundedCornerShape(15.dp),
          content = StandaloneLiveLabels.shareWatchLinkLabel,
        )
      }
      // Retry is hidden once the binding is blocked or already closing.
      if (!binding.blocked && !binding.closing) {
        TextButton(onClick = { live.retry(game.id) }, enabled = !live.busy, content = StandaloneLiveLabels.retrySyncLabel)
      }
      TextButton(onClick = { confirmClose = true }, enabled = !live.busy) {
        // When a close is already in progress the label changes, but it still opens the same
        // confirmation dialog.
        Text(if (binding.closing) "重试关闭直播" else "关闭直播并删除云端资料")
      }
    }
    HorizontalDivider()
    Text("分享与保留说明", style = MaterialTheme.typography.titleMedium)
    Text("开启后公开本场球队名称、当前双方阵容与守位、球员姓名及背号、投打表现、比分、规则、计时和比赛过程。任何持有链接的人都能观看，请确认适合分享。")
    Text("终场一小时后，链接和云端记录自动删除，不保留回放；连续一小时未同步也会关闭。本地比赛记录和备份不受影响。")
    Text("记分时请保持 App 在前台并联网。断网不影响本地记分，恢复后自动补传。终场请等待“终场已同步”；关闭后重新开播需要分享新链接。")
    Text("服务中断可能使链接提前失效。请勿公开未经授权的球员资料，未成年人资料尤其需要适当授权。")
  }
  if (confirmClose)
    AlertDialog(
      onDismissRequest = { confirmClose = false },
      confirmButton = {
        TextButton(
          onClick = { confirmClose = false; live.close(game.id) },
          content = StandaloneLiveLabels.closeLiveLabel,
        )
      },
      dismissButton = { TextButton(onClick = { confirmClose = false }, content = StandaloneLiveLabels.cancelLabel) },
      title = StandaloneLiveLabels.closeLiveTitle,
      text = StandaloneLiveLabels.closeLiveText,
    )
}
