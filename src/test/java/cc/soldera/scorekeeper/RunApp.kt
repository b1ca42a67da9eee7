/*
 * Runs MainActivity once under Robolectric on a phone-sized screen, with a team service, a live
 * service and a launch-screen service running. The app's settings point at their URLs before the
 * launch. After the launch screen, the app's screen is drawn to target/app-home.png. The services
 * are nested use blocks, so all three close when start returns or throws. main runs this class
 * through JUnitCore, prints each failure's trace, and exits with 0 or 1.
 */
package cc.soldera.scorekeeper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cc.soldera.stubs.LaunchScreenStub
import cc.soldera.stubs.LiveServiceStub
import cc.soldera.stubs.TeamServiceStub
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (mvn -B test-compile exec:exec@run-app): MainActivity under
 * Robolectric on a phone-sized screen, with the stand-ins from stubs/ running and the launch-screen
 * and live service address settings pointing at their stand-ins; past the launch screen, the screen shown goes to
 * target/app-home.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h852dp-xxhdpi")
class RunApp {
    /**
     * An empty compose rule, because ActivityScenario launches the activity rather than the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start(): Unit = TeamServiceStub().use { team -> LiveServiceStub().use { live -> LaunchScreenStub().use { stub -> started(stub, team, live) } } }

    private fun started(stub: LaunchScreenStub, team: TeamServiceStub, live: LiveServiceStub) {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // commit writes the addresses synchronously, so they are stored before MainActivity starts
        // and reads them.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("launchScreenAddress", stub.url)
            .putString("teamServiceAddress", team.url).putString("liveServiceAddress", live.url).commit()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.mainClock.advanceTimeBy(3_000)
            // Waiting for configuration.json ensures the launch-screen service has answered and
            // its configuration is saved before the screenshot.
            compose.waitUntil(10_000) { File(context.filesDir, "launch-screen/configuration.json").exists() }
            compose.waitForIdle()
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // Relative to the working directory, made absolute so the printed path can be
                // opened directly.
                val file = File("target/app-home.png").absoluteFile
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("App started; screenshot: $file")
            }
        }
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(RunApp::class.java)
            result.failures.forEach { println(it.trace) }
            // The exit code gives the outcome to whatever ran main.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
