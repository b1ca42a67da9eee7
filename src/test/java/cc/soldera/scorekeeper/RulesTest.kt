/*
 * Opens a new game's rules help and checks the glossary, the PDF search, and the cached copy of
 * the bundled PDF. openRules seeds a game, opens it and taps 规则帮助, then hands the model to the
 * test. openPdf opens the bundled PDF and waits until its three-page count is shown. rulePDFFile
 * is also called directly, to see it refuse a copy whose hash doesn't match the expected one.
 */
package cc.soldera.scorekeeper

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cc.soldera.core.GameMode
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules reader, opened with 规则帮助 from a game's workbench: glossary, PDF search, the PDF's checked copy. */
@RunWith(RobolectricTestRunner::class)
class RulesTest : AppTest() {
    private fun openRules(then: (ScorekeeperViewModel) -> Unit) = start { model, _ ->
        val roster = (1..9).joinToString("\n") { "球员$it,$it" }
        // The game is created with runBlocking so it exists before the home list is searched for
        // game-<id>.
        val id = runBlocking { model.repository.createGame(model.repository.createTeam("猎鹰", roster), "海鸥", roster, GameMode.standard, true).id }
        waitForTag("game-$id")
        compose.onNodeWithTag("game-$id").performClick()
        compose.onNodeWithContentDescription("规则帮助").performClick()
        then(model)
    }

    private fun openPdf() {
        compose.onNodeWithTag("open-rule-pdf").performClick()
        // The 3 页 label appears only once the PDF's page count is known, so the reader is ready
        // after this wait.
        waitUntil(10_000) { compose.onAllNodesWithText("3 页").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun theGlossaryListsItsEntriesAndTheSettingHidesTheirExamples() = openRules { model ->
        waitForText("常用规则与术语 · 2 项")
        compose.onNodeWithText("局").assertExists()
        compose.onNodeWithText("例如：两好球后打成界外球，仍记两好球。").assertExists()
        compose.onNodeWithTag("rule-category-投手").performClick()
        compose.onNodeWithText("三振").assertExists()
        // Turning the setting off must remove every line that starts with 例如：.
        model.setRuleExamples(false)
        compose.onNodeWithText("例如：", substring = true).assertDoesNotExist()
    }

    @Test fun aSearchFindsTheWordsPageAndSelectsIt() = openRules {
        openPdf()
        compose.onNodeWithTag("rule-pdf-search-field").performTextInput("INFIELD")
        compose.onNodeWithTag("rule-pdf-search-button").performClick()
        // The search finds exactly one match for INFIELD.
        compose.onNodeWithTag("rule-pdf-search-status").assertTextEquals("第 1 / 1 处")
        // The reader moves to the page of that match, the third of three.
        compose.onNodeWithTag("rule-pdf-current-page").assertTextEquals("3 / 3")
    }

    /**
     * Robolectric's PdfRenderer (SDK 35) can't open a file: it needs the pdfium library and libcore's
     * file descriptor internals, so the reader shows its failure text. This goes as far as the file
     * the reader hands to the renderer: rulePDFFile's copy of the bundled PDF.
     */
    @Test fun theReaderHandsTheRendererTheBundledPdf() = openRules {
        openPdf()
        // The loading text must be gone before the cached file is read, so the copy is complete.
        waitUntil(10_000) { compose.onAllNodesWithText("正在加载…").fetchSemanticsNodes().isEmpty() }
        val bundled = context.resources.openRawResource(R.raw.baseball_rules_2022).use { it.readBytes() }
        // The cached copy must be byte-for-byte the raw resource baseball_rules_2022.
        assertArrayEquals(bundled, File(context.cacheDir, "baseball-rules-2022.pdf").readBytes())
    }

    @Test fun aCopyWhoseHashDiffersIsRefusedAndNotKept() {
        // An expected hash that doesn't match the bundled PDF must make rulePDFFile throw
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { rulePDFFile(context, "0".repeat(64)) }
        // After the refusal, no .pdf file may be left in cacheDir.
        assertEquals(emptyList<String>(), context.cacheDir.list()!!.filter { it.endsWith(".pdf") })
    }
}
