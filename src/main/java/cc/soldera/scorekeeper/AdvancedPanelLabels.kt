/*
 * Holds fixed Chinese text labels for panel slots, each wrapped by composableLambdaInstance and
 * cast to the raw function shape a slot expects. The plain shape is Function2 of Composer and Int,
 * and row slots take Function3 with a leading RowScope. Each entry has its own integer key,
 * different from every other key here, and renders one Text with default styling. Callers only
 * read these values as properties, and nothing here holds or changes state.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * These text lambdas for panel slots capture nothing, so each is created once at load and shared
 * by every caller.
 */
object AdvancedPanelLabels {
    /**
     * Passing false leaves the instance untracked; the body reads no changing value, so nothing
     * outside it needs to trigger a rerun.
     */
    internal val noteContentLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1908640337,
        false,
        @Composable {
            // The Function2 entries take no receiver and fit plain content slots; the RowScope
            // entries fit only slots whose content runs in a RowScope.
            Text("备注内容")
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * The RowScope argument is bound to _ and ignored; it exists only so the lambda matches the
     * Function3 shape of a row slot.
     */
    internal val manualStateCorrectionLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1431850410,
        false,
        @Composable { _: RowScope ->
            Text("人工局面修正")
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val doubleSwitchLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1440648147,
        false,
        @Composable { _: RowScope ->
            Text("双重换人")
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val regularExtraInningsLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1069214673,
        false,
        @Composable { _: RowScope ->
            Text("普通延长赛")
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This label and tiebreakerFromThisInningLabel both mention TB; this one pairs it with extra
     * innings, while the other starts it from the current inning.
     */
    internal val extraInningsWithTiebreakerLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1925811432,
        false,
        @Composable { _: RowScope ->
            Text("延长赛并启用 TB")
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val tiebreakerFromThisInningLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1255006426,
        false,
        @Composable { _: RowScope ->
            Text("从本局启用 TB")
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val noRunnerPendingLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1196178152,
        false,
        @Composable { _: RowScope ->
            Text("本半局不放人，标记待确认")
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val gameNotesLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1354558235,
        false,
        @Composable { _: RowScope ->
            Text("比赛备注")
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val reviewRecordLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1714184018,
        false,
        @Composable { _: RowScope ->
            Text("复核记录")
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * From here on the entries drop the RowScope parameter, so they cannot be passed where row
     * content with a RowScope receiver is required.
     */
    internal val confirmedRecordLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1934890001,
        false,
        @Composable {
            // No style is given, so Text takes the ambient text style, and this label's size and
            // colour come from the slot that shows it.
            Text("确认后的中文记录")
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * At run time only the Function2 interface is checked by the cast; its type arguments are
     * erased.
     */
    internal val reviewNoteLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -2026892870,
        false,
        @Composable {
            Text("复核说明")
        }
    ) as Function2<Composer, Int, Unit>
}
