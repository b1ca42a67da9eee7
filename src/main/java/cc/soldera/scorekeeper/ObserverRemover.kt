/*
 * Ties removal of a lifecycle observer to a Compose disposable effect's cleanup.
 */
package cc.soldera.scorekeeper

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Removes the observer from the owner's lifecycle when the effect is disposed.
 */
class ObserverRemover(
    private val owner: LifecycleOwner, private val observer: LifecycleEventObserver
) : DisposableEffectResult { override fun dispose() = owner.lifecycle.removeObserver(observer) }
