/*
 * Renders one page of the rule PDF, found by the index's sha256, into a 1200-pixel-wide bitmap
 * keeping the page's aspect ratio.
 */
package cc.soldera.scorekeeper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

suspend fun loadRulePdfBitmap(
    context: Context,
    current: RuleIndex,
    pageIndex: Int,
): Bitmap = ParcelFileDescriptor.open(
    rulePDFFile(context, current.sha256),
    ParcelFileDescriptor.MODE_READ_ONLY,
).use { descriptor ->
    PdfRenderer(descriptor).use { renderer ->
        check(renderer.pageCount == current.pages.size)
        // The check throws if the PDF's page count differs from the index; out-of-range indexes
        // clamp, so 9 on five pages opens page 4.
        renderer.openPage(pageIndex.coerceIn(0, renderer.pageCount - 1)).use { page ->
            val width = 1_200
            // A 612x792 page gives height 1200*792/612 = 1552.9, truncated to 1552.
            Bitmap.createBitmap(
                width,
                (width.toFloat() * page.height / page.width).toInt(),
                Bitmap.Config.ARGB_8888,
            ).apply {
                eraseColor(Color.WHITE)
                page.render(this, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            }
        }
    }
}
