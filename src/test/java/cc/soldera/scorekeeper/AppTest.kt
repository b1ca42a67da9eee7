package cc.soldera.scorekeeper

import android.content.Context
import android.os.Handler
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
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

    @After fun stopLaunchStub() = launchStub.stop()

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
        compose.waitUntil(patience) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Clicks [text] once it's enabled (the page is idle), in the front-most window that shows it (a page over
     * the home); buttons in its scrolling column scroll into view first.
     */
    protected fun click(text: String) = click(hasText(text))

    protected fun click(matcher: SemanticsMatcher) {
        val node = matcher and isEnabled()
        compose.waitUntil(patience) { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(node).onLast().apply { runCatching { performScrollTo() } }.performClick()
    }

    /** The 球队 tab's shared-team page. */
    protected fun openSharing() {
        compose.onNodeWithTag("tab-球队").performClick()
        compose.onNodeWithTag("team-sharing").performClick()
    }

    protected fun waitForTag(tag: String) =
        compose.waitUntil(patience) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
}
