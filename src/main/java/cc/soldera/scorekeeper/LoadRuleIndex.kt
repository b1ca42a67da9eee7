/*
 * Suspending entry point that returns whatever readRuleIndex produces for the context.
 */
package cc.soldera.scorekeeper

import android.content.Context

suspend fun loadRuleIndex(context: Context) = readRuleIndex(context)
