/*
 * Shows an editable poster for a saved game: a live preview image, three text fields for the
 * poster text, and a button that shares the poster as a PNG image. The preview is rendered again
 * whenever the game or any field changes, and each replaced bitmap is recycled once it leaves
 * composition. Sharing writes a file from the field values only when the button is used.
 */
@file:JvmName("GamePosterKt")

package cc.soldera.scorekeeper

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import cc.soldera.core.Game

/** 比赛宣传海报的编辑与分享界面。 */
@Composable
fun GamePosterScreen(game: Game, dismiss: () -> Unit) {
    // 海报文案（headline/venue/note）由用户在本地编辑；比赛时间与对阵双方取自已保存的比赛。
    var headline by remember { mutableStateOf("一起到场，为球队加油") }
    // Venue starts empty, while headline and note start with default text.
    var venue by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("欢迎队员、家长和朋友们到场观赛") }
    // 文案或比赛变化时重新渲染预览
    val poster = remember(game, headline, venue, note) { GamePoster.render(game, headline, venue, note) }
    // 旧的预览位图被替换或界面离开时回收
    DisposableEffect(poster) { onDispose { poster.recycle() } }
    FormPage("比赛宣传海报", false, true, "poster-close", "完成", dismiss, dismiss) {
        Image(
            poster.asImageBitmap(),
            contentDescription = "比赛海报，${game.away.name}对${game.home.name}",
            modifier = Modifier.fillMaxWidth().testTag("game-poster-preview"),
        )
        Text("海报信息", fontWeight = FontWeight.Bold)
        // Each field cuts its input to a fixed length: a 45-character headline keeps its first 40,
        // venue keeps 80 and note keeps 120.
        OutlinedTextField(headline, { headline = it.take(40) }, label = { Text("标题") }, modifier = Modifier.fillMaxWidth().testTag("poster-headline"))
        OutlinedTextField(venue, { venue = it.take(80) }, label = { Text("球场 / 现场信息") }, modifier = Modifier.fillMaxWidth().testTag("poster-venue"))
        OutlinedTextField(note, { note = it.take(120) }, label = { Text("备注") }, modifier = Modifier.fillMaxWidth().testTag("poster-note"))
        Text("仅用于这张海报；比赛时间和双方取自已保存的比赛。")
        // The build lambda reads the state-backed fields when it runs, so the shared file uses the
        // text shown at that moment.
        ReportShareButton(
            label = "分享比赛宣传图片",
            tag = "share-game-poster",
            mimeType = "image/png",
            // 分享时才把海报写入文件
            build = { GamePoster.write(it, game, headline, venue, note) },
        )
    }
}
