/*
 * Hosts the Compose scorekeeper UI around the activity-scoped ScorekeeperViewModel. VIEW intents
 * that carry data, whether from launch or from a later onNewIntent, hand their link string to
 * receiveTeamLink. onStart and onStop keep the view model's liveForeground flag in step with
 * visibility.
 */
package cc.soldera.scorekeeper

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.ViewModelProvider

class MainActivity : ComponentActivity() {
    /**
     * Looked up on every access, but ViewModelProvider returns the same instance for this
     * activity, so all callers share one view model.
     */
    private val screenModel: ScorekeeperViewModel
        get() = ViewModelProvider(this)[ScorekeeperViewModel::class.java]

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        receiveServiceIntent(intent)
        setContent {
                BaseballTheme(screenModel.appAppearance) {
                    PortraitViewport("portrait-app") {
                        AndroidLaunchContainer(screenModel) {
                            ScorekeeperApp(screenModel)
                        }
                    }
                }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes getIntent return the newest intent rather than the launch one.
        setIntent(intent)
        receiveServiceIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        screenModel.liveForeground = true
    }

    override fun onStop() {
        // Cleared before super.onStop, mirroring onStart, which sets it after super.onStart.
        screenModel.liveForeground = false
        super.onStop()
    }

    private fun receiveServiceIntent(source: Intent) {
        val link = source.dataString
        // Removes the link from this intent object, so later reads of it see no data.
        source.data = null
        if (source.action == Intent.ACTION_VIEW && link != null) {
            screenModel.receiveTeamLink(link)
        }
    }
}
