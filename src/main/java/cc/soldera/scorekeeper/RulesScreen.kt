/*
 * Shows a glossary of simplified baseball rules, filtered by category, and opens a full-screen
 * reader for the bundled rules PDF with search, paging and zoom. Glossary entries come from a raw
 * JSON resource read once when the screen enters composition. The reader loads a JSON index of
 * each page's text lines off the main thread and searches it without regard to case. A search hit
 * records its page and line, so stepping through hits changes the page and draws the line's box
 * over the page bitmap. rulePDFFile copies the PDF into the cache and keeps the copy only when its
 * SHA-256 equals the expected hex string.
 */
package cc.soldera.scorekeeper

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses the raw glossary resource, a JSON array of objects, into RuleItem values in array order.
 * Every object must have all five string keys; org.json's getString throws JSONException on a
 * missing key, so one incomplete entry fails the whole read.
 */
private fun readGlossary(context: Context): List<RuleItem> {
    val text = context.resources.openRawResource(R.raw.baseball_rule_glossary)
        .bufferedReader()
        .use { it.readText() }
    val array = JSONArray(text)
    // Walks the indices 0 until length instead of iterating, because JSONArray is not a Kotlin
    // Iterable.
    return (0 until array.length()).map { index ->
        array.getJSONObject(index).run {
            RuleItem(
                getString("category"),
                getString("term"),
                getString("abbreviation"),
                getString("explanation"),
                getString("example")
            )
        }
    }
}

/**
 * Builds the search index: the expected PDF hash plus, for each page, its size and positioned text
 * lines. JSON numbers arrive as Double and are narrowed to Float. A missing key throws
 * JSONException. RulePDFReader calls this on the IO dispatcher.
 */
internal fun readRuleIndex(context: Context): RuleIndex {
    val text = context.resources.openRawResource(R.raw.baseball_rules_index)
        .bufferedReader()
        .use { it.readText() }
    val document = JSONObject(text)
    val pagesJson = document.getJSONArray("pages")
    return RuleIndex(
        document.getString("pdfSHA256"),
        pages = (0 until pagesJson.length()).map { pageIndex ->
            val pageJson = pagesJson.getJSONObject(pageIndex)
            // Each line's x, y, width and height use the same units as the page width and height.
            // The highlight in RulePDFReader depends on this when it divides line values by page
            // values.
            val linesJson = pageJson.getJSONArray("lines")
            RulePage(
                width = pageJson.getDouble("width").toFloat(),
                height = pageJson.getDouble("height").toFloat(),
                lines = (0 until linesJson.length()).map { lineIndex ->
                    linesJson.getJSONObject(lineIndex).run {
                        RuleLine(
                            getString("text"),
                            getDouble("x").toFloat(),
                            getDouble("y").toFloat(),
                            getDouble("width").toFloat(),
                            getDouble("height").toFloat()
                        )
                    }
                }
            )
        }
    )
}

/**
 * Returns one RuleMatch for every occurrence, so a line holding the query twice shows up twice in
 * a row. The result keeps page order, then line order within a page. An empty query returns no
 * matches, which also keeps the loop below from running forever.
 */
private fun findRuleMatches(index: RuleIndex, query: String): List<RuleMatch> {
    if (query.isEmpty()) return emptyList()
    return buildList {
        index.pages.forEachIndexed { pageIndex, page ->
            page.lines.forEach { line ->
                var location = line.text.indexOf(query, ignoreCase = true)
                while (location >= 0) {
                    add(RuleMatch(pageIndex, line))
                    // Restarts the search after the end of the previous hit, so hits never
                    // overlap. With query "aa" in "aaaa", hits are found at 0 and 2, giving two
                    // matches.
                    location = line.text.indexOf(query, location + query.length, ignoreCase = true)
                }
            }
        }
    }
}

@Composable
fun RulesScreen(
    showExamples: Boolean = true,
    dismiss: () -> Unit
) {
    val context = LocalContext.current
    // remember keeps the parsed glossary for as long as this screen stays in composition, so the
    // resource is not parsed again on each recomposition.
    val glossary = remember { readGlossary(context) }
    // Each pair holds a category key matched against RuleItem.category and the chip label shown to
    // the user. The label also forms the chip's test tag.
    val categories = listOf(
        "basics" to "基础", "offense" to "进攻", "defense" to "守备",
        "pitching" to "投手", "violations" to "违规", "scoring" to "记录"
    )
    // rememberSaveable keeps the selected category and the reader's open state across
    // configuration changes. Both start on "basics" with the reader closed.
    var category by rememberSaveable { mutableStateOf("basics") }
    var showPdf by rememberSaveable { mutableStateOf(false) }
    FormPage("棒球规则查询", false, true, "", "", dismiss, {}) {
        CardBlock {
            TextButton(
                onClick = { showPdf = true },
                modifier = Modifier.fillMaxWidth().testTag("open-rule-pdf")
            ) {
                Text("打开《棒球规则》PDF")
            }
        }
        Text("以下为便于现场理解的简化说明；正式比赛以现场裁判、赛事规程和最新规则为准。", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Recomputed on every recomposition. A category with no entries shows a count of 0 and no
        // cards.
        val visibleRules = glossary.filter { it.category == category }
        Text("常用规则与术语 · ${visibleRules.size} 项", fontWeight = FontWeight.Bold)
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            categories.forEach { (value, label) ->
                FilterChip(
                    selected = category == value,
                    onClick = { category = value },
                    label = { Text(label) },
                    modifier = Modifier.testTag("rule-category-$label")
                )
            }
        }
        visibleRules.forEach { rule ->
            CardBlock {
                Row(
                    Modifier.fillMaxWidth(),
                    Arrangement.SpaceBetween,
                    Alignment.Top
                ) {
                    Text(rule.term, fontWeight = FontWeight.Bold)
                    Text(rule.abbreviation, fontSize = 13.sp, color = MaterialTheme.colorScheme.primary)
                }
                Text(rule.explanation, fontSize = 14.sp)
                // showExamples only hides the example line; the term, abbreviation and explanation
                // always show.
                if (showExamples) {
                    Text("例如：${rule.example}", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
    // Placed after FormPage so the Dialog opens over the screen. Its dismiss callback clears
    // showPdf, which removes the reader.
    if (showPdf) RulePDFReader { showPdf = false }
}

@Composable
private fun RulePDFReader(dismiss: () -> Unit) {
    val context = LocalContext.current
    // Page, query, submitted query, match position and zoom are all saveable. A configuration
    // change therefore reopens the reader on the same page and search.
    var pageIndex by rememberSaveable { mutableIntStateOf(0) }
    var queryText by rememberSaveable { mutableStateOf("") }
    var submittedQuery by rememberSaveable { mutableStateOf("") }
    var matchIndex by rememberSaveable { mutableIntStateOf(0) }
    var zoom by rememberSaveable { mutableFloatStateOf(1f) }
    // The index starts as null and is filled once it has been read on the IO dispatcher. Until
    // then, searching, the next-page button and the highlight have no data.
    val indexState = produceState<RuleIndex?>(null) {
        value = withContext(Dispatchers.IO) { readRuleIndex(context) }
    }
    val index = indexState.value
    // Until the index loads, the header shows this fixed fallback count. After that it shows the
    // real number of pages.
    val pageCount = index?.pages?.size ?: 229
    // Matches are recomputed only when the index object or the submitted query changes. Typing in
    // the field alone does not run a search.
    val matches = remember(index, submittedQuery) {
        index?.let { findRuleMatches(it, submittedQuery) } ?: emptyList()
    }
    var failure by remember { mutableStateOf<String?>(null) }
    // Keyed on index and pageIndex, so each page change starts a new load. Setting value to null
    // first shows the loading text instead of the previous page while the new one renders.
    val bitmap = produceState<android.graphics.Bitmap?>(null, index, pageIndex) {
        value = null
        val loadedIndex = indexState.value ?: return@produceState
        try {
            value = withContext(Dispatchers.IO) {
                loadRulePdfBitmap(context, loadedIndex, pageIndex)
            }
            // A successful load clears any message left by an earlier failed page.
            failure = null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // The failure is shown in place of the page. It stays visible through later reloads
            // until one of them succeeds.
            failure = error.localizedMessage ?: "无法打开规则文件"
        }
    }
    // usePlatformDefaultWidth = false lets the dialog fill the screen width.
    // decorFitsSystemWindows = false lets content draw behind the system bars, and the
    // safeDrawingPadding below keeps the controls clear of them.
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        PortraitViewport("portrait-rule-pdf") {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background)
                    .safeDrawingPadding()
                    .semantics { testTagsAsResourceId = true }
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    TextButton(onClick = dismiss) { Text("关闭") }
                    Text("棒球规则 2022", fontWeight = FontWeight.Bold, fontSize = 17.sp, modifier = Modifier.weight(1f))
                    Text("$pageCount 页", fontSize = 12.sp, modifier = Modifier.testTag("rule-pdf-page-count"))
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    OutlinedTextField(
                        value = queryText,
                        onValueChange = { queryText = it },
                        placeholder = { Text("搜索规则") },
                        singleLine = true,
                        modifier = Modifier.weight(1f).testTag("rule-pdf-search-field")
                    )
                    // Jumps straight to the first hit's page by searching the trimmed text itself.
                    // The remembered matches list only updates on the next recomposition, after
                    // submittedQuery changes. Before the index loads, this finds nothing and the
                    // page stays put.
                    TextButton(
                        onClick = {
                            submittedQuery = queryText.trim()
                            matchIndex = 0
                            matchesFor(
                                indexState.value,
                                queryText.trim()
                            ).firstOrNull()?.let { pageIndex = it.page }
                        },
                        enabled = queryText.isNotBlank(),
                        modifier = Modifier.testTag("rule-pdf-search-button")
                    ) {
                        Text("搜索")
                    }
                }
                if (submittedQuery.isNotEmpty()) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // matchIndex is shown 1-based. The first of 5 matches reads as 1 / 5.
                        val status = if (matches.isEmpty()) {
                            "未找到“$submittedQuery”"
                        } else {
                            "第 ${matchIndex + 1} / ${matches.size} 处"
                        }
                        Text(
                            status,
                            fontSize = 12.sp,
                            modifier = Modifier.weight(1f).testTag("rule-pdf-search-status")
                        )
                        TextButton(
                            onClick = {
                                matchIndex = (matchIndex - 1 + matches.size) % matches.size
                                pageIndex = matches[matchIndex].page
                            },
                            enabled = matches.isNotEmpty(),
                            modifier = Modifier.testTag("rule-pdf-previous-match")
                        ) { Text("上一处") }
                        TextButton(
                            onClick = {
                                matchIndex = (matchIndex + 1) % matches.size
                                pageIndex = matches[matchIndex].page
                            },
                            enabled = matches.isNotEmpty(),
                            modifier = Modifier.testTag("rule-pdf-next-match")
                        ) { Text("下一处") }
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    TextButton(
                        onClick = { pageIndex -= 1 },
                        enabled = pageIndex > 0,
                        modifier = Modifier.testTag("rule-pdf-previous-page"),
                        contentPadding = PaddingValues(horizontal = 4.dp)
                    ) { Text("上一页") }
                    Text(
                        "${pageIndex + 1} / $pageCount",
                        fontSize = 12.sp,
                        modifier = Modifier.testTag("rule-pdf-current-page")
                    )
                    TextButton(
                        onClick = { pageIndex += 1 },
                        enabled = pageIndex < (index?.pages?.lastIndex ?: 0),
                        modifier = Modifier.testTag("rule-pdf-next-page"),
                        contentPadding = PaddingValues(horizontal = 4.dp)
                    ) { Text("下一页") }
                    TextButton(
                        onClick = { zoom = (zoom - 0.5f).coerceAtLeast(1f) },
                        enabled = zoom > 1f,
                        modifier = Modifier.testTag("rule-pdf-zoom-out"),
                        contentPadding = PaddingValues(horizontal = 4.dp)
                    ) { Text("缩小") }
                    Text("${(zoom * 100).toInt()}%", fontSize = 12.sp)
                    TextButton(
                        onClick = { zoom = (zoom + 0.5f).coerceAtMost(3f) },
                        enabled = zoom < 3f,
                        modifier = Modifier.testTag("rule-pdf-zoom-in"),
                        contentPadding = PaddingValues(horizontal = 4.dp)
                    ) { Text("放大") }
                }
                BoxWithConstraints(
                    modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp)
                ) {
                    val verticalScroll = rememberScrollState()
                    val horizontalScroll = rememberScrollState()
                    val density = LocalDensity.current
                    val pageLayout = index?.pages?.getOrNull(pageIndex)
                    // Only highlights the current match when it is on the page being shown. After
                    // paging away from a hit, no box is drawn.
                    val activeMatch = matches.getOrNull(matchIndex)?.takeIf { it.page == pageIndex }
                    // The page is drawn maxWidth times zoom wide. At 2x it is twice the viewport
                    // width, and the horizontal scroll reaches the overflow.
                    val pageWidth = maxWidth * zoom
                    // Scrolling runs again whenever the page, the match, the loaded bitmap or the
                    // zoom changes. Waiting for the bitmap key means it runs again once the page
                    // image exists.
                    LaunchedEffect(pageIndex, matchIndex, bitmap.value, zoom, activeMatch) {
                        scrollToRuleMatch(
                            pageImage = bitmap.value,
                            match = activeMatch,
                            page = pageLayout,
                            density = density,
                            verticalScroll = verticalScroll,
                            pageWidth = pageWidth
                        )
                    }
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(verticalScroll)
                            .horizontalScroll(horizontalScroll),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The aspect ratio comes from the bitmap, so the image box height follows
                        // the page at any zoom. When there is no bitmap, the failure message or
                        // the loading text shows instead.
                        bitmap.value?.let { page ->
                        Box(
                            modifier = Modifier
                                .width(pageWidth)
                                .aspectRatio(page.width.toFloat() / page.height)
                                .testTag("rule-pdf-reader"),
                            contentAlignment = Alignment.TopStart
                        ) {
                            Image(
                                bitmap = page.asImageBitmap(),
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize()
                            )
                            if (activeMatch != null && pageLayout != null) {
                                Canvas(Modifier.fillMaxSize()) {
                                    val line = activeMatch.line
                                    // The index's y axis points up from the page's bottom edge, so
                                    // the top of the box is the page height minus y minus the line
                                    // height, scaled to the canvas. On a page 792 high, a line at
                                    // y = 700 with height 12 starts at 80 / 792 of the canvas
                                    // height.
                                    drawRect(
                                        color = Color.Yellow.copy(alpha = 0.36f),
                                        topLeft = Offset(
                                            size.width * line.x / pageLayout.width,
                                            size.height * (
                                                pageLayout.height - line.y - line.height
                                                ) / pageLayout.height
                                        ),
                                        size = Size(
                                            size.width * line.width / pageLayout.width,
                                            size.height * line.height / pageLayout.height
                                        )
                                    )
                                }
                            }
                        }
                    } ?: Text(failure ?: "正在加载…", modifier = Modifier.padding(24.dp))
                    }
                }
            }
        }
    }
}

/** Copies the bundled rules PDF into the cache directory, reusing an existing copy whose SHA-256 matches. */
internal fun rulePDFFile(context: Context, expectedHash: String): File {
    // Uses a fixed name in the cache directory, so a copy that passes the hash check is reused on
    // later calls instead of being copied again.
    val destination = File(context.cacheDir, "baseball-rules-2022.pdf")
    if (destination.exists() && destination.sha256Hex() == expectedHash) return destination
    // Copies into a separate temporary file first. A partial or mismatched copy is never left
    // under the destination name.
    val temporary = File.createTempFile("rules-", ".pdf", context.cacheDir)
    try {
        context.resources.openRawResource(R.raw.baseball_rules_2022).use { input ->
            temporary.outputStream().use { output -> input.copyTo(output) }
        }
        // The resource must hash to expectedHash exactly. sha256Hex returns lowercase hex, so an
        // uppercase expected value never matches and this throws IllegalStateException.
        check(temporary.sha256Hex() == expectedHash) { "规则文件校验失败" }
        check(temporary.renameTo(destination)) { "无法准备规则文件" }
    } finally {
        // Runs on both success and failure. After a failed copy or check it removes the temporary
        // file. After a successful rename that path no longer names a file.
        temporary.delete()
    }
    return destination
}

/**
 * Hashes the file in chunks of DEFAULT_BUFFER_SIZE bytes instead of reading it all into memory.
 */
private fun File.sha256Hex(): String = inputStream().use { input ->
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        val count = input.read(buffer)
        if (count < 0) break
        digest.update(buffer, 0, count)
    }
    // Formats each of the 32 digest bytes as two lowercase hex digits, giving a 64-character
    // string.
    digest.digest().joinToString("") { "%02x".format(it) }
}

/**
 * Returns no matches while the index is still null. Otherwise it behaves the same as
 * findRuleMatches, empty-query rule included.
 */
private fun matchesFor(index: RuleIndex?, query: String): List<RuleMatch> =
    index?.let { findRuleMatches(it, query) } ?: emptyList()
