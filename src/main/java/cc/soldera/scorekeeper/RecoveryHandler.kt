/*
 * Handles a failed load of teams and games: marks recovery as required, ends loading, requests a
 * live sync and sets a fixed error message.
 */
package cc.soldera.scorekeeper

import cc.soldera.core.Game
import cc.soldera.core.Team
import kotlinx.coroutines.flow.FlowCollector

internal class RecoveryHandler(private val viewModel: ScorekeeperViewModel) {
    suspend operator fun invoke(collector: FlowCollector<Pair<List<Team>, List<Game>>>, error: Throwable) {
        viewModel.recoveryRequired = true
        viewModel.loading = false
        viewModel.live.requestSync()
        viewModel.error = "本机资料暂时无法读取，原始数据已保留。请保留此设备上的资料并联系支持。"
    }
}
