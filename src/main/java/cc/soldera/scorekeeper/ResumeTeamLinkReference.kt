/*
 * Wraps ScorekeeperViewModel.resumeTeamLink as a bound no-argument function, so invoking it
 * resumes the team link on the captured view model.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package cc.soldera.scorekeeper

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ResumeTeamLinkReference(screenModel: ScorekeeperViewModel) :
    FunctionReferenceImpl(0, screenModel, ScorekeeperViewModel::class.java, "resumeTeamLink", "resumeTeamLink\$app()V", 0),
    () -> Unit {
    override fun invoke() {
        (receiver as ScorekeeperViewModel).resumeTeamLink()
    }
}
