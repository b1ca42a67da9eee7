/*
 * Wraps ScorekeeperViewModel.dismissError as a bound no-argument function, matching
 * DismissErrorReference; invoking it dismisses the error on the captured view model.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package cc.soldera.scorekeeper

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SecondDismissErrorReference(screenModel: ScorekeeperViewModel) :
    FunctionReferenceImpl(0, screenModel, ScorekeeperViewModel::class.java, "dismissError", "dismissError()V", 0),
    () -> Unit {
    override fun invoke() {
        (receiver as ScorekeeperViewModel).dismissError()
    }
}
