/*
 * Draws a fixed 1080 by 1440 match-day poster for a Game onto a bitmap and can save it as a PNG in
 * the app cache. render paints the background and then a fixed sequence of rectangles and text
 * boxes at hard-coded pixel positions: the header, the away and home club names around a VS mark,
 * the kickoff date and time, the venue, the note and a rules footer. Every text box goes through
 * text, which shrinks the font until the wrapped text fits the box height and clips drawing to the
 * box. write calls render, compresses the result and recycles the bitmap, so the returned File is
 * the only output left.
 */
package cc.soldera.scorekeeper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import cc.soldera.core.Game
import cc.soldera.core.GameMode
import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

object GamePoster {
    private const val W = 1080
    private const val H = 1440
    private const val PAD = 72

    private val ink = Color.rgb(26, 28, 26)
    private val red = Color.rgb(199, 41, 31)
    private val paper = Color.rgb(245, 242, 232)

    /**
     * headline and note are drawn as given, while a blank venue is replaced by a placeholder. One
     * Paint is shared by all rect calls, and each call resets its color.
     */
    fun render(game: Game, headline: String, venue: String, note: String): Bitmap {
        val bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val c = Canvas(bitmap)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        c.drawColor(paper)

        rect(p, c, 0f, 0f, 18f, H.toFloat(), red)
        val contentRight = W - PAD
        text(c, "BASEBALL MASTER  /  MATCH DAY", PAD, 54, 730, 40, 24f, ink, bold = true)

        val badgeW = 178f
        val badgeH = 62f
        // The badge spans from 830 to 1008 (1008 minus 178), so its right edge meets contentRight.
        val badgeX = contentRight - badgeW.toInt()
        rect(p, c, badgeX.toFloat(), 48f, badgeW, badgeH, red)
        text(c, "赛事预告", badgeX + 8, 61, badgeW.toInt() - 16, 44, 29f, paper, bold = true, centerText = true)

        text(c, headline, PAD, 143, contentRight - PAD, 80, 35f, ink)
        rect(p, c, PAD.toFloat(), 247f, (contentRight - PAD).toFloat(), 5f, ink)

        val clubLeft = PAD + 4
        val clubWidth = contentRight - PAD - 16
        text(c, "AWAY  ／  客队", clubLeft, 278, clubWidth, 42, 26f, red, bold = true)
        text(c, game.away.name, clubLeft - 12, 322, clubWidth + 32, 198, 174f, ink, bold = true)
        rect(p, c, PAD.toFloat(), 552f, (contentRight - PAD).toFloat(), 2f, ink)

        // (1080 - 160) / 2 = 460 centres the 160-wide VS box horizontally. Its rows 523 to 585
        // straddle the divider at 552.
        val mark = (W - 160) / 2
        rect(p, c, mark.toFloat(), 523f, 160f, 62f, red)
        text(c, "VS", mark, 531, 160, 54, 40f, paper, bold = true, centerText = true)
        text(c, "HOME  ／  主队", clubLeft, 599, clubWidth, 42, 26f, red, bold = true)
        text(c, game.home.name, clubLeft - 12, 643, clubWidth + 32, 198, 174f, ink, bold = true)
        rect(p, c, PAD.toFloat(), 869f, (contentRight - PAD).toFloat(), 5f, ink)

        // A scheduled game uses scheduledAt, and any other game walks playedAt, startedAt and
        // scheduledAt in that order. createdAt counts only when it is positive, so a zero leaves
        // keyDate null.
        val keyDate = if (game.isScheduled) {
            game.scheduledAt ?: game.createdAt.takeIf { it > 0L }
        } else {
            game.playedAt ?: game.startedAt ?: game.scheduledAt ?: game.createdAt.takeIf { it > 0L }
        }
        val zonedDate = keyDate?.let {
            // An invalid zone ID yields null instead of throwing, so every date and time field
            // then shows the placeholder from fmt.
            runCatching { Instant.ofEpochMilli(it).atZone(ZoneId.of(game.playedTimeZoneID)) }.getOrNull()
        }

        val dateTimeWidth = 592
        text(c, zonedDate.fmt("yyyy / MM.dd"), PAD, 907, dateTimeWidth, 85, 67f, ink, bold = true)
        text(c, zonedDate.fmt("EEEE"), PAD + 2, 997, dateTimeWidth - 72, 42, 28f, ink)

        // With PAD 72, timeLeft = 72 + 592 + 58 = 722, the divider below sits at 687, and
        // timeWidth = 1008 - 722 = 286.
        val timeLeft = PAD + dateTimeWidth + 58
        rect(p, c, PAD + dateTimeWidth + 23f, 907f, 2f, 123f, ink)
        val timeWidth = contentRight - timeLeft
        text(c, zonedDate.fmt("HH:mm"), timeLeft, 907, timeWidth, 85, 67f, red, bold = true)
        text(c, "开赛 · 当地时间", timeLeft + 3, 997, timeWidth - 3, 42, 25f, ink)

        rect(p, c, PAD.toFloat(), 1059f, (contentRight - PAD).toFloat(), 2f, ink)
        text(c, "球场  /  VENUE", clubLeft - 2, 1085, clubWidth + 6, 36, 22f, red, bold = true)
        text(c, venue.ifBlank { "场地待通知" }, PAD, 1127, contentRight - PAD, 82, 39f, ink, bold = true)
        text(c, note, clubLeft - 2, 1231, clubWidth + 6, 98, 29f, ink)

        rect(p, c, PAD.toFloat(), 1350f, (contentRight - PAD).toFloat(), 2f, ink)
        // Slow pitch always prints 10 fielders and shows either the time limit, or a placeholder
        // when none is set, or the innings count. Other modes print innings and fielders, and add
        // the limit only when it is non-null.
        val rules = if (game.rules.mode == GameMode.slowPitch) {
            val duration = if (game.rules.timed) "时间赛 ${game.rules.timeLimitMinutes ?: "待定"} 分钟" else "${game.rules.innings} 局"
            "成人慢垒 / $duration / 10 人守备"
        } else {
            "${game.rules.innings} 局制  /  ${game.rules.fielders} 人守备" +
                (game.rules.timeLimitMinutes?.let { "  /  限时 $it 分钟" } ?: "")
        }
        text(c, rules, clubLeft - 2, 1373, 492, 40, 21f, ink)
        text(c, "棒球大师 · 以组织方最新通知为准", clubLeft + 500, 1373, contentRight - clubLeft - 500, 40, 21f, ink)
        return bitmap
    }

    fun write(context: Context, game: Game, headline: String, venue: String, note: String): File {
        // check throws IllegalStateException when the folder is missing and cannot be created. The
        // random UUID in the file name keeps earlier posters from being overwritten.
        val directory = File(context.cacheDir, "reports").also { check(it.isDirectory || it.mkdirs()) }
        val file = File(directory, "SoldeRa-poster-${UUID.randomUUID()}.png")
        val bitmap = render(game, headline, venue, note)
        // The finally block recycles the bitmap even when compress fails or the stream throws, so
        // the bitmap must not be touched after this point.
        try {
            FileOutputStream(file).use { output -> check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) }
        } finally {
            bitmap.recycle()
        }
        return file
    }

    private fun rect(paint: Paint, canvas: Canvas, left: Float, top: Float, width: Float, height: Float, color: Int) {
        paint.color = color
        canvas.drawRect(left, top, left + width, top + height, paint)
    }

    private fun text(
        canvas: Canvas, value: String, left: Int, top: Int, width: Int, height: Int,
        textSize: Float, color: Int, bold: Boolean = false, centerText: Boolean = false,
    ) {
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            typeface = if (bold) Typeface.create(Typeface.DEFAULT, Typeface.BOLD) else Typeface.DEFAULT
        }
        var size = textSize
        var layout = layout(paint, size, value, width, centerText)
        // Shrink the text one step at a time until it fits the box height, but not below 12.
        while (size > 12f && layout.height > height) {
            size -= 1f
            layout = layout(paint, size, value, width, centerText)
        }
        canvas.save()
        // When the size reaches 12 and the text is still too tall, the clip cuts off the overflow
        // at the box edge.
        canvas.clipRect(left, top, left + width, top + height)
        canvas.translate(left.toFloat(), top.toFloat())
        layout.draw(canvas)
        canvas.restore()
    }

    /**
     * This sets textSize on the caller's paint, so the shrink loop can reuse one TextPaint. Lines
     * wrap at width pixels, and without padding the height covers only the line bounds.
     */
    private fun layout(paint: TextPaint, size: Float, value: String, width: Int, centerText: Boolean): StaticLayout {
        paint.textSize = size
        return StaticLayout.Builder.obtain(value, 0, value.length, paint, width)
            .setAlignment(if (centerText) Layout.Alignment.ALIGN_CENTER else Layout.Alignment.ALIGN_NORMAL)
            .setIncludePad(false)
            .build()
    }

    /**
     * Locale.CHINA makes the EEEE pattern print the Chinese weekday name. A null date prints the
     * placeholder.
     */
    private fun ZonedDateTime?.fmt(pattern: String): String {
        return this?.format(DateTimeFormatter.ofPattern(pattern, Locale.CHINA)) ?: "待定"
    }
}
