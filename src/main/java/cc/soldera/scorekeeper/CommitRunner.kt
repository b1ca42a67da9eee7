/*
 * Runs a suspend block, rethrowing cancellation, turning other failures into a view-model error
 * and always clearing busy.
 */
package cc.soldera.scorekeeper

import kotlin.coroutines.cancellation.CancellationException

internal class CommitRunner(
    private val block: suspend () -> Unit,
    private val viewModel: ScorekeeperViewModel,
) {
    suspend fun run() {
        try {
            block()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (failure: Exception) {
            // check and require failures show their own message; other exceptions get a fixed
            // save-failure text.
            viewModel.error = if (failure is IllegalArgumentException || failure is IllegalStateException) {
                failure.message
            } else {
                "保存未完成，原有资料已保留。请检查设备空间后重试。"
            }
        } finally {
            viewModel.busy = false
        }
    }
}
