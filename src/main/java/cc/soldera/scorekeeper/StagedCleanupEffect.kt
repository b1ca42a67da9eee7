/*
 * Compose DisposableEffect result that tears down archive staging when the effect leaves
 * composition.
 */
package cc.soldera.scorekeeper

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class StagedCleanupEffect(
    private val stagedForCleanup: State<TeamArchiveStore.Pending?>,
    private val store: TeamArchiveRoomStore,
    private val active: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        active.value = false
        // Discard runs before close; a null value means nothing is staged, so only close runs.
        stagedForCleanup.value?.let(store::discard)
        store.close()
    }
}
