package cc.soldera.scorekeeper

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import cc.soldera.core.Game

/** The scoring workbench of the open game: the top bar with the game's actions, and its panels below. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun GameWorkbench(model: ScorekeeperViewModel, game: Game) {
    BackHandler(onBack = model::closeGame)
    var showRules by rememberSaveable { mutableStateOf(false) }
    Scaffold(
        topBar = {
            TopAppBar(
                navigationIcon = {
                    IconButton(onClick = model::closeGame, modifier = Modifier.testTag("workbench-back"), content = MainActivityComposableSingletons.lambda1134880249)
                },
                title = { Text("${game.away.name} ${game.awayRuns} : ${game.homeRuns} ${game.home.name}", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                actions = {
                    IconButton(onClick = { showRules = true }, content = MainActivityComposableSingletons.lambda1762878867)
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).testTag("workbench")) {
        }
    }
    if (showRules) RulesScreen(model.showRuleExamples) { showRules = false }
}
