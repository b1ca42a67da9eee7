package cc.soldera.scorekeeper

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cc.soldera.stubs.LaunchScreenStub
import org.junit.After
import org.junit.Before
import org.junit.Rule
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.ContinuationInterceptor

/**
 * What every test of the app shares: MainActivity started past its launch screen, whose address
 * setting points at a stand-in (never the production host), and a fresh view-model factory.
 */
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    protected val context: Context get() = ApplicationProvider.getApplicationContext()
    protected val settings get() = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    protected val launchStub = LaunchScreenStub()

    // ViewModelProvider's default factory keeps the first Application it saw; each test has its own.
    @Before fun forgetEarlierApplications() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }
        settings.edit().putString("launchScreenAddress", launchStub.url).commit()
    }

    /**
     * Robolectric empties the main looper before each test. A state written after a test's end (a request of that
     * test still running, resumed on a worker thread) has Compose's AndroidUiDispatcher.Main post its dispatch there;
     * the dispatch is lost, and the dispatcher, which counts it still pending, never posts again: in every later test
     * of this JVM no state change reaches the screen ("Compose did not get idle", clicks whose button never enables).
     * Post it again.
     */
    @Before fun repostLostComposeDispatch() {
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        fun field(name: String) = main.javaClass.getDeclaredField(name).apply { isAccessible = true }
        if (field("scheduledTrampolineDispatch").getBoolean(main)) (field("handler").get(main) as Handler).post(field("dispatchCallback").get(main) as Runnable)
    }

    /**
     * Compose's test dispatcher resumes a page's call on the worker thread that ran it, and Compose's recomposer goes
     * on there to match the state changes it wrote against what compositions read. A dialog composed on the main
     * thread in the meantime hasn't recorded its reads yet: that change is lost to it, and it keeps the old value for
     * good (a button that never enables). Each wait hands the changes seen since its last poll to the snapshot's apply
     * observers again, on the main thread, as a device's main-thread write would have reached them.
     */
    private val changed = ConcurrentHashMap.newKeySet<Any>()
    private val recordChanges: (Set<Any>, Snapshot) -> Unit = { set, _ -> if (Looper.myLooper() != Looper.getMainLooper()) changed.addAll(set) }
    private var changeWatch: ObserverHandle? = null

    @Before fun watchChanges() { changeWatch = Snapshot.registerApplyObserver(recordChanges) }

    private fun redeliverChanges() {
        val set = changed.toSet().ifEmpty { return }.also { changed.removeAll(it) }
        @Suppress("UNCHECKED_CAST") val observers = Class.forName("androidx.compose.runtime.snapshots.SnapshotKt")
            .getDeclaredField("applyObservers").apply { isAccessible = true }.get(null) as List<(Set<Any>, Snapshot) -> Unit>
        observers.filter { it !== recordChanges }.forEach { it(set, Snapshot.current) }
    }

    /** [compose]'s waitUntil, handing the lost changes on at each poll. */
    protected fun waitUntil(timeout: Long = patience, condition: () -> Boolean) = compose.waitUntil(timeout) { redeliverChanges(); condition() }

    @After fun stopLaunchStub() { changeWatch?.dispose(); launchStub.stop() }

    /** Starts MainActivity, waits out its launch screen and hands over the model and the scenario. */
    protected fun start(then: (ScorekeeperViewModel, ActivityScenario<MainActivity>) -> Unit) =
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.mainClock.autoAdvance = false
            compose.mainClock.advanceTimeBy(2_500)
            compose.mainClock.autoAdvance = true
            lateinit var model: ScorekeeperViewModel
            scenario.onActivity { model = ViewModelProvider(it)[ScorekeeperViewModel::class.java] }
            then(model, scenario)
        }

    /** How long a wait lasts: a JVM's first team-service call (enrolment, keys, HTTP) can take most of ten seconds on a busy machine. */
    protected val patience = 30_000L

    protected fun waitForText(text: String, substring: Boolean = false) =
        waitUntil(patience) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Clicks [text] once it's enabled (the page is idle), in the front-most window that shows it (a page over
     * the home); buttons in its scrolling column scroll into view first.
     */
    protected fun click(text: String) = click(hasText(text))

    protected fun click(matcher: SemanticsMatcher) {
        val node = matcher and isEnabled()
        waitUntil(patience) { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(node).onLast().apply { runCatching { performScrollTo() } }.performClick()
    }

    /** The 球队 tab's shared-team page. */
    protected fun openSharing() {
        compose.onNodeWithTag("tab-球队").performClick()
        compose.onNodeWithTag("team-sharing").performClick()
    }

    /**
     * Waits until no page has a call running (no disabled refresh, no progress bar): a device's writes end before its
     * data is set aside, and no request of a closing activity resumes into the next one.
     */
    protected fun settle() = waitUntil(patience) {
        compose.onAllNodes((hasTestTag("refresh-team-security") or hasTestTag("shared-refresh") or hasTestTag("shared-matches-refresh")) and isNotEnabled()).fetchSemanticsNodes().isEmpty() &&
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNodes().isEmpty()
    }

    private var currentDevice = "first"

    /** Sets this device's data aside and goes on as [name]: its data kept earlier, or a fresh install. */
    protected fun device(name: String) {
        val kept = File(context.cacheDir, "devices")
        File(kept, currentDevice).run { deleteRecursively(); context.noBackupFilesDir.copyRecursively(this) }
        context.noBackupFilesDir.deleteRecursively()
        File(kept, name).takeIf { it.exists() }?.copyRecursively(context.noBackupFilesDir)
        context.databaseList().forEach { context.deleteDatabase(it) }
        context.filesDir.deleteRecursively()
        val addresses = listOf("launchScreenAddress", "teamServiceAddress").associateWith { settings.getString(it, null) }
        settings.edit().clear().apply { addresses.forEach { (key, value) -> putString(key, value) } }.commit()
        currentDevice = name
    }

    protected fun waitForTag(tag: String) =
        waitUntil(patience) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
}
