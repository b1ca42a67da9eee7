package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * These text lambdas for panel slots capture nothing, so each is created once at load and shared
 * by every caller through its getter.
 */
object `ComposableSingletons$AdvancedPanelsKt` {
    /**
     * Passing false leaves the instance untracked; the body reads no changing value, so nothing
     * outside it needs to trigger a rerun.
     */
    private val `lambda$1908640337`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1908640337,
        false,
        @Composable {
            // The Function2 entries take no receiver and fit plain content slots; the RowScope
            // entries fit only slots whose content runs in a RowScope.
            Text("备注内容")
        }
    ) as Function2<Composer, Int, Unit>

    private val `lambda$1431850410`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1431850410,
        false,
        @Composable { _: RowScope ->
            Text("人工局面修正")
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    private val `lambda$1440648147`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1440648147,
        false,
        @Composable { _: RowScope ->
            Text("双重换人")
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The underscore in the name stands for the minus sign of the key -1069214673; the other
     * negative keys follow the same pattern.
     */
    private val `lambda$_1069214673`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1069214673,
        false,
        @Composable { _: RowScope ->
            Text("普通延长赛")
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    private val `lambda$_1925811432`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1925811432,
        false,
        @Composable { _: RowScope ->
            Text("延长赛并启用 TB")
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    private val `lambda$_1255006426`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1255006426,
        false,
        @Composable { _: RowScope ->
            Text("从本局启用 TB")
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    private val `lambda$_1196178152`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1196178152,
        false,
        @Composable { _: RowScope ->
            Text("本半局不放人，标记待确认")
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    private val `lambda$_1354558235`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1354558235,
        false,
        @Composable { _: RowScope ->
            Text("比赛备注")
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    private val `lambda$_1714184018`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1714184018,
        false,
        @Composable { _: RowScope ->
            Text("复核记录")
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    private val `lambda$1934890001`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1934890001,
        false,
        @Composable {
            Text("确认后的中文记录")
        }
    ) as Function2<Composer, Int, Unit>

    private val `lambda$_2026892870`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -2026892870,
        false,
        @Composable {
            Text("复核说明")
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * Each getter returns the stored instance, never a fresh one. Its declared type has to stay
     * the same as the field's, or callers expecting a Function3 or Function2 slot would no longer
     * compile.
     */
    internal fun `getLambda$_1069214673`(): Function3<RowScope, Composer, Int, Unit> = `lambda$_1069214673`

    internal fun `getLambda$_1196178152`(): Function3<RowScope, Composer, Int, Unit> = `lambda$_1196178152`

    internal fun `getLambda$_1255006426`(): Function3<RowScope, Composer, Int, Unit> = `lambda$_1255006426`

    internal fun `getLambda$_1354558235`(): Function3<RowScope, Composer, Int, Unit> = `lambda$_1354558235`

    internal fun `getLambda$_1714184018`(): Function3<RowScope, Composer, Int, Unit> = `lambda$_1714184018`

    internal fun `getLambda$_1925811432`(): Function3<RowScope, Composer, Int, Unit> = `lambda$_1925811432`

    internal fun `getLambda$_2026892870`(): Function2<Composer, Int, Unit> = `lambda$_2026892870`

    internal fun `getLambda$1431850410`(): Function3<RowScope, Composer, Int, Unit> = `lambda$1431850410`

    internal fun `getLambda$1440648147`(): Function3<RowScope, Composer, Int, Unit> = `lambda$1440648147`

    internal fun `getLambda$1908640337`(): Function2<Composer, Int, Unit> = `lambda$1908640337`

    internal fun `getLambda$1934890001`(): Function2<Composer, Int, Unit> = `lambda$1934890001`
}
