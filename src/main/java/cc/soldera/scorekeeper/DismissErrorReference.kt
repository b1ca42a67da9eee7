/*
 * Wraps ScorekeeperViewModel.dismissError as a bound no-argument function, so invoking it calls
 * dismissError on the view model passed to the constructor.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package cc.soldera.scorekeeper

import kotlin.jvm.internal.FunctionReferenceImpl

internal class DismissErrorReference(screenModel: ScorekeeperViewModel) :
    FunctionReferenceImpl(0, screenModel, ScorekeeperViewModel::class.java, "dismissError", "dismissError()V", 0),
    () -> Unit {
    override fun invoke() {
        (receiver as ScorekeeperViewModel).dismissError()
    }
}
