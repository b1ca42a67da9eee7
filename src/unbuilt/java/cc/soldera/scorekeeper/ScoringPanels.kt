/*
 * Holds prebuilt Compose lambdas, each of which draws one fixed Chinese label through Material3
 * Text, so a caller can pass the same instance to a slot on every composition instead of building
 * a new lambda each time. They are fields of a Kotlin object, so all of them are created together
 * the first time the object is touched and are then reused. Every body runs the same steps in the
 * same order: record source metadata, ask the composer whether the body must run, open an optional
 * trace section, emit the Text, close the trace, or else skip to the end of its group. The lambdas
 * come in three shapes: RowScope receiver, ColumnScope receiver and no receiver. The only state
 * any of them touches is the Composer passed in, plus the theme colour that one of them reads.
 */
package cc.soldera.scorekeeper

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.unit.TextUnitKt

// Shared text-only composable lambdas used by the scoring panels (button labels, dialog titles and texts).
internal object `ComposableSingletons$ScoringPanelsKt` {
    /**
     * Label "补充这球" (roughly "add to this pitch") at 12 sp, wrapped by composableLambdaInstance so
     * Compose can treat the block as a restartable composable. The first argument, 15040133, is
     * the lambda's composition key and is passed again to traceEventStart. Every field in this
     * object uses the number from its own name as that key, with an underscore in the name
     * standing for a minus sign. The RowScope receiver is accepted and ignored, so the label lays
     * out the same in any row.
     */
    internal val `lambda$15040133`: Function3<RowScope, Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(
        15040133,
        false,
        { _: RowScope, composer: Composer, changed: Int ->
            ComposerKt.sourceInformation(composer, "C79@4963L30:ScoringPanels.kt#3dq31m")
            // The first argument is true whenever bit 0 or bit 4 of changed differs from the
            // pattern 16. Worked values: changed = 16 gives 16 and 17 = 16, so false and the
            // composer may skip the body; changed = 17 gives 17, so true and the body runs;
            // changed = 0 gives 0, which is not 16, so it runs. The low bit alone is passed as the
            // second argument.
            if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                // The trace start and end are each guarded by the same isTraceInProgress check, so
                // with tracing off neither runs. With tracing on, the event opened here is closed
                // just after the Text call.
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(
                        15040133,
                        changed,
                        -1,
                        "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$15040133.<anonymous> (ScoringPanels.kt:79)"
                    )
                }
                // Text takes positional arguments: the label, then modifier, colour, and in the
                // fifth slot fontSize, here getSp(12). The nulls, zeros and false leave the other
                // Text parameters unset. The integers after composer travel with the argument
                // list: each sized call in this object uses 24582 with 262126 or 262122, and each
                // plain label uses 6 with 262142. If you change which arguments are supplied,
                // revisit these integers as well.
                TextKt.Text_Nvy7gAk(
                    "补充这球", null, 0, null, TextUnitKt.getSp(12), null, null,
                    null, 0, null, null, 0, 0, false, 0, 0, null, null, composer, 24582, 0, 262126
                )
                // Closes the trace section opened above. It is reached only on the executing
                // branch, so a skipped pass emits no trace events at all.
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd()
                }
            } else {
                // Skipping path: the composer moves past this group and keeps what the body
                // emitted on an earlier pass instead of running it again. The label is a constant,
                // so skipping cannot leave stale text behind.
                composer.skipToGroupEnd()
            }
        }
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Label "结束半局" ("end half-inning") at 13 sp, one size larger than the 12 sp labels on either
     * side of it in this object. Apart from the size and the key 1518177408, it has the same shape
     * as the lambda above: an ignored RowScope receiver and a single Text.
     */
    internal val `lambda$1518177408`: Function3<RowScope, Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(
        1518177408,
        false,
        { _: RowScope, composer: Composer, changed: Int ->
            ComposerKt.sourceInformation(composer, "C82@5294L30:ScoringPanels.kt#3dq31m")
            // Same gate as the first lambda: changed = 16 lets the composer skip, while 17 or 0
            // forces the Text to be emitted again.
            if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(
                        1518177408,
                        changed,
                        -1,
                        "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$1518177408.<anonymous> (ScoringPanels.kt:82)"
                    )
                }
                TextKt.Text_Nvy7gAk(
                    "结束半局", null, 0, null, TextUnitKt.getSp(13), null, null, null,
                    0, null, null, 0, 0, false, 0, 0, null, null, composer, 24582, 0, 262126
                )
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        }
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Label "触击界外出局" ("bunt foul, out") at 12 sp. It uses the same sized Text call as the first
     * lambda, so the same trailing integers 24582, 0 and 262126 appear in it.
     */
    internal val `lambda$1629898565`: Function3<RowScope, Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(
        1629898565,
        false,
        { _: RowScope, composer: Composer, changed: Int ->
            ComposerKt.sourceInformation(composer, "C84@5562L32:ScoringPanels.kt#3dq31m")
            if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(
                        1629898565,
                        changed,
                        -1,
                        "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$1629898565.<anonymous> (ScoringPanels.kt:84)"
                    )
                }
                // The fontSize slot holds getSp(12), the same size as the "补充这球" label. If you
                // change the size here, the other 12 sp labels stay as they are, because each
                // lambda builds its own TextUnit.
                TextKt.Text_Nvy7gAk(
                    "触击界外出局", null, 0, null, TextUnitKt.getSp(12), null, null,
                    null, 0, null, null, 0, 0, false, 0, 0, null, null, composer, 24582, 0, 262126
                )
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        }
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Label "结束比赛" ("end game") at 13 sp. The same words also appear in lambda$_1928902216 at
     * default size. The two are independent instances with different keys, so editing one label or
     * its size does not change the other.
     */
    internal val `lambda$864871401`: Function3<RowScope, Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(
        864871401,
        false,
        { _: RowScope, composer: Composer, changed: Int ->
            ComposerKt.sourceInformation(composer, "C85@5724L30:ScoringPanels.kt#3dq31m")
            if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(
                        864871401,
                        changed,
                        -1,
                        "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$864871401.<anonymous> (ScoringPanels.kt:85)"
                    )
                }
                // Of the sized labels, only this one and "结束半局" use 13 sp. Both are end-of-play
                // actions, while the 12 sp labels record a pitch or an out.
                TextKt.Text_Nvy7gAk(
                    "结束比赛", null, 0, null, TextUnitKt.getSp(13), null, null, null,
                    0, null, null, 0, 0, false, 0, 0, null, null, composer, 24582, 0, 262126
                )
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        }
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Label "确认交换攻守" ("confirm switching offence and defence") at default size. It is the first of
     * the plain labels, which pass only the text and leave colour, size and every other Text
     * parameter at their defaults.
     */
    internal val `lambda$638343077`: Function3<RowScope, Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(
        638343077,
        false,
        { _: RowScope, composer: Composer, changed: Int ->
            ComposerKt.sourceInformation(composer, "C90@6150L14:ScoringPanels.kt#3dq31m")
            if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(
                        638343077,
                        changed,
                        -1,
                        "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$638343077.<anonymous> (ScoringPanels.kt:90)"
                    )
                }
                // The fontSize slot holds a 0 placeholder rather than a getSp value. The trailing
                // 6, 0 and 262142 form the pattern shared by every plain label in this object.
                TextKt.Text_Nvy7gAk(
                    "确认交换攻守", null, 0, null, 0, null, null, null,
                    0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                )
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        }
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Label "取消" ("cancel"). lambda$746065102 near the end of the object draws the same word.
     * Because each has its own key and instance, a caller that needs one Cancel wording everywhere
     * has to keep both in step by hand.
     */
    internal val `lambda$_82576345`: Function3<RowScope, Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(
        -82576345,
        false,
        { _: RowScope, composer: Composer, changed: Int ->
            ComposerKt.sourceInformation(composer, "C91@6237L10:ScoringPanels.kt#3dq31m")
            // A RowScope lambda, so it uses the 17 mask. changed = 16 skips; changed = 1 gives 1
            // and 17 = 1, not 16, so the body runs.
            if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(
                        -82576345,
                        changed,
                        -1,
                        "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$-82576345.<anonymous> (ScoringPanels.kt:91)"
                    )
                }
                TextKt.Text_Nvy7gAk(
                    "取消", null, 0, null, 0, null, null, null,
                    0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                )
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        }
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Question "结束本半局？" ("end this half-inning?"). It has no receiver, so it is a Function2 of
     * just Composer and changed. Because there is no scope parameter, the check below tests bits 0
     * and 1 (mask 3) instead of bits 0 and 4 (mask 17).
     */
    internal val `lambda$_816143380`: Function2<Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(
        -816143380,
        false,
        { composer: Composer, changed: Int ->
            ComposerKt.sourceInformation(composer, "C88@5929L14:ScoringPanels.kt#3dq31m")
            // Worked values for the mask-3 gate: changed = 2 gives 2, so false and skippable;
            // changed = 3 gives 3, so true; changed = 6 gives 6 and 3 = 2, so false again; changed
            // = 0 gives 0, so true.
            if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(
                        -816143380,
                        changed,
                        -1,
                        "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$-816143380.<anonymous> (ScoringPanels.kt:88)"
                    )
                }
                TextKt.Text_Nvy7gAk(
                    "结束本半局？", null, 0, null, 0, null, null, null,
                    0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                )
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        }
    ) as Function2<Composer, Int, Unit>
    /**
     * Long explanatory sentence "请按现场情况确认交换攻守，保留当前比分和记录。", meaning roughly "confirm the switch of
     * sides according to the situation on the field; the current score and records are kept". It
     * has no receiver, like the question above. It is drawn at default size with no width or line
     * limits supplied, so wrapping follows the defaults of Text.
     */
    internal val `lambda$_1176603091`: Function2<Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(
        -1176603091,
        false,
        { composer: Composer, changed: Int ->
            ComposerKt.sourceInformation(composer, "C89@5964L31:ScoringPanels.kt#3dq31m")
            if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(
                        -1176603091,
                        changed,
                        -1,
                        "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$-1176603091.<anonymous> (ScoringPanels.kt:89)"
                    )
                }
                // The whole sentence is one literal, so changing its wording means editing only
                // this call. No formatting or score value is inserted into it.
                TextKt.Text_Nvy7gAk(
                    "请按现场情况确认交换攻守，保留当前比分和记录。", null, 0, null, 0, null, null, null,
                    0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                )
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        }
    ) as Function2<Composer, Int, Unit>
    /**
     * Label "确认开赛" ("confirm game start") at default size, with an ignored RowScope receiver and
     * key -344650300, which the field name spells with a leading underscore.
     */
    internal val `lambda$_344650300`: Function3<RowScope, Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(
        -344650300,
        false,
        { _: RowScope, composer: Composer, changed: Int ->
            ComposerKt.sourceInformation(composer, "C94@6643L12:ScoringPanels.kt#3dq31m")
            if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(
                        -344650300,
                        changed,
                        -1,
                        "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$-344650300.<anonymous> (ScoringPanels.kt:94)"
                    )
                }
                TextKt.Text_Nvy7gAk(
                    "确认开赛", null, 0, null, 0, null, null, null,
                    0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                )
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        }
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Label "继续设置阵容" ("continue setting the lineup"). It is a plain label with the same structure
     * as "确认开赛" above, so the two can be edited independently without affecting each other's
     * composition groups.
     */
    internal val `lambda$_1065569722`: Function3<RowScope, Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(
        -1065569722,
        false,
        { _: RowScope, composer: Composer, changed: Int ->
            ComposerKt.sourceInformation(composer, "C95@6741L14:ScoringPanels.kt#3dq31m")
            if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(
                        -1065569722,
                        changed,
                        -1,
                        "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$-1065569722.<anonymous> (ScoringPanels.kt:95)"
                    )
                }
                TextKt.Text_Nvy7gAk(
                    "继续设置阵容", null, 0, null, 0, null, null, null,
                    0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                )
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        }
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Receiver-less heading "确认双方先发阵容" ("confirm both starting lineups"). Because it is a
     * Function2, its skip gate uses mask 3, like the other receiver-less lambdas.
     */
    internal val `lambda$_1799136757`: Function2<Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(
        -1799136757,
        false,
        { composer: Composer, changed: Int ->
            ComposerKt.sourceInformation(composer, "C92@6403L16:ScoringPanels.kt#3dq31m")
            // As with the other receiver-less lambdas, changed = 2 allows a skip and any value
            // whose low two bits are not exactly 2 forces the Text to run.
            if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(
                        -1799136757,
                        changed,
                        -1,
                        "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$-1799136757.<anonymous> (ScoringPanels.kt:92)"
                    )
                }
                TextKt.Text_Nvy7gAk(
                    "确认双方先发阵容", null, 0, null, 0, null, null, null,
                    0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                )
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        }
    ) as Function2<Composer, Int, Unit>
    /**
     * Label "重置练习" ("reset practice"). It is a plain RowScope label, drawn with the default Text
     * style.
     */
    internal val `lambda$_1430802723`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            -1430802723,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C103@7104L12:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            -1430802723,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$-1430802723.<anonymous> (ScoringPanels.kt:103)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "重置练习", null, 0, null, 0, null, null, null,
                        0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Label "处理比赛决定" ("handle game decision"), plain RowScope label at default size.
     */
    internal val `lambda$1261361623`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            1261361623,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C122@8143L14:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            1261361623,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$1261361623.<anonymous> (ScoringPanels.kt:122)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "处理比赛决定", null, 0, null, 0, null, null, null,
                        0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Label "进入比赛" ("enter game"), plain RowScope label with key 1769740137.
     */
    internal val `lambda$1769740137`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            1769740137,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C128@8499L12:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            1769740137,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$1769740137.<anonymous> (ScoringPanels.kt:128)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "进入比赛", null, 0, null, 0, null, null, null,
                        0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Label "恢复比赛" ("resume game"). It differs from "继续比赛" further down only by its text and key;
     * each draws its own constant.
     */
    internal val `lambda$46116216`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            46116216,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C139@8923L12:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            46116216,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$46116216.<anonymous> (ScoringPanels.kt:139)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "恢复比赛", null, 0, null, 0, null, null, null,
                        0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Label "继续比赛" ("continue game"), plain RowScope label with key -1689399284.
     */
    internal val `lambda$_1689399284`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            -1689399284,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C174@10138L12:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            -1689399284,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$-1689399284.<anonymous> (ScoringPanels.kt:174)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "继续比赛", null, 0, null, 0, null, null, null,
                        0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Label "三振未接住" ("uncaught third strike"). It is a plain RowScope label, so it is drawn in the
     * default Text style rather than at the 12 sp used by the earlier pitch-result labels.
     */
    internal val `lambda$1690104763`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            1690104763,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C253@15161L13:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            1690104763,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$1690104763.<anonymous> (ScoringPanels.kt:253)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "三振未接住", null, 0, null, 0, null, null, null,
                        0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Label "Illegal 宣告" ("illegal declaration"). It mixes an English word with Chinese inside one
     * literal, so both parts are drawn in one Text with one style and cannot be styled separately
     * without splitting the call.
     */
    internal val `lambda$_1363343708`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            -1363343708,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C256@15343L18:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            -1363343708,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$-1363343708.<anonymous> (ScoringPanels.kt:256)"
                        )
                    }
                    // The arguments are one per line here, but they are the same values as the
                    // compact plain-label calls: text, then defaults, then 6, 0 and 262142.
                    TextKt.Text_Nvy7gAk(
                        "Illegal 宣告",
                        null,
                        0,
                        null,
                        0,
                        null,
                        null,
                        null,
                        0,
                        null,
                        null,
                        0,
                        0,
                        false,
                        0,
                        0,
                        null,
                        null,
                        composer,
                        6,
                        0,
                        262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Label "换人／换投／守位" ("substitution / pitching change / positions"). The separators are
     * full-width slashes inside the literal. The same text is drawn again by lambda$1975548663
     * under a different key.
     */
    internal val `lambda$2147341110`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            2147341110,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C257@15444L16:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            2147341110,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$2147341110.<anonymous> (ScoringPanels.kt:257)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "换人／换投／守位",
                        null,
                        0,
                        null,
                        0,
                        null,
                        null,
                        null,
                        0,
                        null,
                        null,
                        0,
                        0,
                        false,
                        0,
                        0,
                        null,
                        null,
                        composer,
                        6,
                        0,
                        262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Label "双方阵容与打序" ("both lineups and batting order"), plain RowScope label.
     */
    internal val `lambda$_45878433`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            -45878433,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C258@15584L15:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            -45878433,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$-45878433.<anonymous> (ScoringPanels.kt:258)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "双方阵容与打序",
                        null,
                        0,
                        null,
                        0,
                        null,
                        null,
                        null,
                        0,
                        null,
                        null,
                        0,
                        0,
                        false,
                        0,
                        0,
                        null,
                        null,
                        composer,
                        6,
                        0,
                        262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Label "裁判判罚" ("umpire rulings"), plain RowScope label with key 298684926.
     */
    internal val `lambda$298684926`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            298684926,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C259@15679L12:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            298684926,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$298684926.<anonymous> (ScoringPanels.kt:259)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "裁判判罚", null, 0, null, 0, null, null, null,
                        0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Label "比赛时间／预告" ("game time / announcement"), plain RowScope label, again with a full-width
     * slash.
     */
    internal val `lambda$643248285`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            643248285,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C260@15747L15:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            643248285,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$643248285.<anonymous> (ScoringPanels.kt:260)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "比赛时间／预告", null, 0, null, 0, null, null, null,
                        0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Label "本场比赛规则" ("rules for this game"), plain RowScope label.
     */
    internal val `lambda$987811644`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            987811644,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C261@15819L14:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            987811644,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$987811644.<anonymous> (ScoringPanels.kt:261)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "本场比赛规则", null, 0, null, 0, null, null, null,
                        0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Label "打击表现／击球图" ("batting performance / hit chart"), plain RowScope label.
     */
    internal val `lambda$1332375003`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            1332375003,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C263@15960L16:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            1332375003,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$1332375003.<anonymous> (ScoringPanels.kt:263)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "打击表现／击球图", null, 0, null, 0, null, null, null,
                        0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Label "局面／复核／延长赛" ("situation / review / extra innings"). At nine characters it is one of
     * the longer button labels here. No maxLines or overflow is supplied, so the defaults of Text
     * decide how it fits a narrow row.
     */
    internal val `lambda$1676938362`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            1676938362,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C266@16116L17:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            1676938362,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$1676938362.<anonymous> (ScoringPanels.kt:266)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "局面／复核／延长赛", null, 0, null, 0, null, null, null,
                        0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Label "比赛计时" ("game timer"), plain RowScope label. It is separate from "暂停计时" further down,
     * which has its own key.
     */
    internal val `lambda$2021501721`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            2021501721,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C268@16210L12:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            2021501721,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$2021501721.<anonymous> (ScoringPanels.kt:268)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "比赛计时", null, 0, null, 0, null, null, null,
                        0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Label "文字直播" ("text live commentary"), plain RowScope label with key -1018780349.
     */
    internal val `lambda$_1018780349`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            -1018780349,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C270@16354L12:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            -1018780349,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$-1018780349.<anonymous> (ScoringPanels.kt:270)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "文字直播", null, 0, null, 0, null, null, null,
                        0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Label "比赛宣传海报" ("game promotional poster"), plain RowScope label.
     */
    internal val `lambda$458805228`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            458805228,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C271@16460L14:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            458805228,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$458805228.<anonymous> (ScoringPanels.kt:271)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "比赛宣传海报", null, 0, null, 0, null, null, null,
                        0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Label "导出单打席 PDF" ("export single plate-appearance PDF"). The ASCII space before PDF is part
     * of the literal and is drawn as is.
     */
    internal val `lambda$_1413056501`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            -1413056501,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C281@17169L17:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            -1413056501,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$-1413056501.<anonymous> (ScoringPanels.kt:281)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "导出单打席 PDF", null, 0, null, 0, null, null, null,
                        0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Label "结束比赛" ("end game") at default size. It is the unsized twin of lambda$864871401, which
     * draws the same words at 13 sp.
     */
    internal val `lambda$_1928902216`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            -1928902216,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C288@17490L12:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            -1928902216,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$-1928902216.<anonymous> (ScoringPanels.kt:288)"
                        )
                    }
                    // Unlike its 13 sp twin, this call leaves the fontSize slot at 0 and uses the
                    // plain trailing integers 6, 0 and 262142.
                    TextKt.Text_Nvy7gAk(
                        "结束比赛", null, 0, null, 0, null, null, null,
                        0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Label "手动结束本半局" ("manually end this half-inning"). It is a RowScope label, separate from
     * both the 13 sp "结束半局" button and the receiver-less "结束本半局？" question.
     */
    internal val `lambda$_1584338857`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            -1584338857,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C290@17607L15:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            -1584338857,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$-1584338857.<anonymous> (ScoringPanels.kt:290)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "手动结束本半局", null, 0, null, 0, null, null, null,
                        0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Label "首球前互换先攻／后攻" ("swap batting first / second before the first pitch"), plain RowScope
     * label with a full-width slash.
     */
    internal val `lambda$_1211339883`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            -1211339883,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C295@17827L18:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            -1211339883,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$-1211339883.<anonymous> (ScoringPanels.kt:295)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "首球前互换先攻／后攻", null, 0, null, 0, null, null, null,
                        0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Label "暂停计时" ("pause timer"), plain RowScope label with key 338588215.
     */
    internal val `lambda$338588215`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            338588215,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C523@28126L12:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            338588215,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$338588215.<anonymous> (ScoringPanels.kt:523)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "暂停计时", null, 0, null, 0, null, null, null,
                        0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Label "记录击球与跑者" ("record batted ball and runners"), plain RowScope label.
     */
    internal val `lambda$_50347044`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            -50347044,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C586@30338L15:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            -50347044,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$-50347044.<anonymous> (ScoringPanels.kt:586)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "记录击球与跑者", null, 0, null, 0, null, null, null,
                        0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Label "记录默认判罚" ("record default ruling"), plain RowScope label with key 2043013454.
     */
    internal val `lambda$2043013454`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            2043013454,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C664@33334L14:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            2043013454,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$2043013454.<anonymous> (ScoringPanels.kt:664)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "记录默认判罚", null, 0, null, 0, null, null, null,
                        0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Receiver-less caption "本次打点" ("RBIs this time"). It is a Function2, so its gate uses mask 3;
     * changed = 2 skips and changed = 3 runs.
     */
    internal val `lambda$1756071414`: Function2<Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(
        1756071414,
        false,
        { composer: Composer, changed: Int ->
            ComposerKt.sourceInformation(composer, "C711@34836L12:ScoringPanels.kt#3dq31m")
            if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(
                        1756071414,
                        changed,
                        -1,
                        "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$1756071414.<anonymous> (ScoringPanels.kt:711)"
                    )
                }
                TextKt.Text_Nvy7gAk(
                    "本次打点", null, 0, null, 0, null, null, null,
                    0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                )
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        }
    ) as Function2<Composer, Int, Unit>
    /**
     * Receiver-less caption "本次自责分" ("earned runs this time"). It has the same shape as the RBI
     * caption above but a separate key and text.
     */
    internal val `lambda$311628781`: Function2<Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(
        311628781,
        false,
        { composer: Composer, changed: Int ->
            ComposerKt.sourceInformation(composer, "C712@34932L13:ScoringPanels.kt#3dq31m")
            // This receiver-less gate runs the body for changed = 0 (0 and 3 = 0, which is not 2)
            // and allows a skip only when the low two bits equal 2.
            if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(
                        311628781,
                        changed,
                        -1,
                        "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$311628781.<anonymous> (ScoringPanels.kt:712)"
                    )
                }
                TextKt.Text_Nvy7gAk(
                    "本次自责分", null, 0, null, 0, null, null, null,
                    0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                )
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        }
    ) as Function2<Composer, Int, Unit>
    /**
     * Label "放弃草稿" ("discard draft"), plain RowScope label. It is distinct from the longer
     * "放弃纠错草稿" label further down.
     */
    internal val `lambda$396462279`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            396462279,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C776@37274L12:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            396462279,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$396462279.<anonymous> (ScoringPanels.kt:776)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "放弃草稿", null, 0, null, 0, null, null, null,
                        0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Label "继续核对" ("continue checking"), plain RowScope label with key 823016777.
     */
    internal val `lambda$823016777`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            823016777,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C779@37384L12:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            823016777,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$823016777.<anonymous> (ScoringPanels.kt:779)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "继续核对", null, 0, null, 0, null, null, null,
                        0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Receiver-less question "放弃纠错草稿？" ("discard the correction draft?"). The full-width question
     * mark is part of the literal. The RowScope label "放弃纠错草稿" further down is a separate string
     * without it.
     */
    internal val `lambda$_755659506`: Function2<Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(
        -755659506,
        false,
        { composer: Composer, changed: Int ->
            ComposerKt.sourceInformation(composer, "C767@36961L15:ScoringPanels.kt#3dq31m")
            if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(
                        -755659506,
                        changed,
                        -1,
                        "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$-755659506.<anonymous> (ScoringPanels.kt:767)"
                    )
                }
                TextKt.Text_Nvy7gAk(
                    "放弃纠错草稿？", null, 0, null, 0, null, null, null,
                    0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                )
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        }
    ) as Function2<Composer, Int, Unit>
    /**
     * Receiver-less sentence "比赛正式记录不会改变。" ("the official game record will not change"). It is a
     * fixed statement, and nothing in this lambda checks whether it holds.
     */
    internal val `lambda$1605101391`: Function2<Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            1605101391,
            false,
            { composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C768@37001L19:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            1605101391,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$1605101391.<anonymous> (ScoringPanels.kt:768)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "比赛正式记录不会改变。", null, 0, null, 0, null, null, null,
                        0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function2<Composer, Int, Unit>
    /**
     * Sentence "可在草稿中删除此操作，或在前后补记并核对重放结果。" ("this action can be deleted in the draft, or records
     * can be added before or after it and the replay result checked"). It is one of two lambdas
     * here with a ColumnScope receiver. The receiver is still a single parameter, so the gate uses
     * the same 17 mask as the RowScope lambdas.
     */
    internal val `lambda$1126765713`: Function3<ColumnScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            1126765713,
            false,
            { _: ColumnScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C795@38207L33:ScoringPanels.kt#3dq31m")
                // With a ColumnScope receiver the worked values match the row labels: changed = 16
                // allows a skip, and 17 forces the Text to run again.
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            1126765713,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$1126765713.<anonymous> (ScoringPanels.kt:795)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "可在草稿中删除此操作，或在前后补记并核对重放结果。", null, 0,
                        null, 0, null, null, null, 0, null, null, 0, 0, false, 0, 0, null, null,
                        composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<ColumnScope, Composer, Int, Unit>
    /**
     * Label "补正历史局面" ("correct a past game situation"), plain RowScope label.
     */
    internal val `lambda$482935758`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            482935758,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C831@39780L14:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            482935758,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$482935758.<anonymous> (ScoringPanels.kt:831)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "补正历史局面", null, 0, null, 0, null, null, null,
                        0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Label "换人／换投／守位", the same text as lambda$2147341110 but with key 1975548663. Editing either
     * literal leaves the other unchanged.
     */
    internal val `lambda$1975548663`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            1975548663,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C834@39930L16:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            1975548663,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$1975548663.<anonymous> (ScoringPanels.kt:834)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "换人／换投／守位", null, 0, null, 0, null, null, null,
                        0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Label "漏记投球" ("missed pitch"). It is one of three plain "漏记" labels, for pitch, batted ball
     * and base running. Each has its own instance.
     */
    internal val `lambda$1738930838`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            1738930838,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C837@40077L12:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            1738930838,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$1738930838.<anonymous> (ScoringPanels.kt:837)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "漏记投球", null, 0, null, 0, null, null, null,
                        0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Label "漏记击球" ("missed batted ball"), plain RowScope label with key 1502313013.
     */
    internal val `lambda$1502313013`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            1502313013,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C840@40218L12:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            1502313013,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$1502313013.<anonymous> (ScoringPanels.kt:840)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "漏记击球", null, 0, null, 0, null, null, null,
                        0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Label "漏记跑垒" ("missed base running"), plain RowScope label with key 1265695188.
     */
    internal val `lambda$1265695188`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            1265695188,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C846@40430L12:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            1265695188,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$1265695188.<anonymous> (ScoringPanels.kt:846)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "漏记跑垒", null, 0, null, 0, null, null, null,
                        0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Receiver-less caption "纠错原因" ("correction reason"), with the mask-3 gate. It is separate
     * from "更正原因" further down, which uses a different word for correction.
     */
    internal val `lambda$_1333144364`: Function2<Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            -1333144364,
            false,
            { composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C875@41275L12:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            -1333144364,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$-1333144364.<anonymous> (ScoringPanels.kt:875)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "纠错原因", null, 0, null, 0, null, null, null,
                        0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function2<Composer, Int, Unit>
    /**
     * Label "在此记录之前补记" ("add a record before this one"). It pairs with the "之后" label next,
     * differing only in that word and the key.
     */
    internal val `lambda$_783617455`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            -783617455,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C880@41543L16:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            -783617455,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$-783617455.<anonymous> (ScoringPanels.kt:880)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "在此记录之前补记", null, 0, null, 0, null, null, null,
                        0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Label "在此记录之后补记" ("add a record after this one"), plain RowScope label.
     */
    internal val `lambda$_1610833286`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            -1610833286,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C886@41693L16:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            -1610833286,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$-1610833286.<anonymous> (ScoringPanels.kt:886)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "在此记录之后补记", null, 0, null, 0, null, null, null,
                        0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Label "补记失误／复核统计责任" ("add an error / review statistical responsibility"), plain RowScope
     * label with a full-width slash.
     */
    internal val `lambda$2010067225`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            2010067225,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C889@41822L19:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            2010067225,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$2010067225.<anonymous> (ScoringPanels.kt:889)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "补记失误／复核统计责任", null, 0, null, 0, null, null, null,
                        0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Label "确认此记录归属重放后的局次与棒次" ("confirm this record belongs to the replayed inning and batting
     * slot"). It is the longest button-style label in the object and relies on the default
     * wrapping of Text.
     */
    internal val `lambda$1336000440`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            1336000440,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C899@42171L24:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            1336000440,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$1336000440.<anonymous> (ScoringPanels.kt:899)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "确认此记录归属重放后的局次与棒次", null, 0, null, 0, null, null, null,
                        0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Label "从草稿删除此操作" ("delete this action from the draft"), plain RowScope label with key
     * 661933655.
     */
    internal val `lambda$661933655`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            661933655,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C910@42545L16:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            661933655,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$661933655.<anonymous> (ScoringPanels.kt:910)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "从草稿删除此操作", null, 0, null, 0, null, null, null,
                        0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Receiver-less caption "更正原因" ("reason for correction"). It is a Function2 like "纠错原因" but
     * with different text and key.
     */
    internal val `lambda$648017715`: Function2<Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            648017715,
            false,
            { composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C929@43156L12:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            648017715,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$648017715.<anonymous> (ScoringPanels.kt:929)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "更正原因", null, 0, null, 0, null, null, null,
                        0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function2<Composer, Int, Unit>
    /**
     * Label "核对冲突记录" ("check conflicting records"), plain RowScope label.
     */
    internal val `lambda$_849476732`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            -849476732,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C951@44157L14:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            -849476732,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$-849476732.<anonymous> (ScoringPanels.kt:951)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "核对冲突记录", null, 0, null, 0, null, null, null,
                        0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Label "核对／编辑" ("check / edit"), plain RowScope label with a full-width slash.
     */
    internal val `lambda$1662387653`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            1662387653,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C977@45228L13:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            1662387653,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$1662387653.<anonymous> (ScoringPanels.kt:977)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "核对／编辑", null, 0, null, 0, null, null, null, 0,
                        null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Label "在末尾补记" ("add a record at the end"). It complements the before and after labels above
     * and is also a plain RowScope lambda.
     */
    internal val `lambda$1197544624`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            1197544624,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C988@45529L13:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            1197544624,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$1197544624.<anonymous> (ScoringPanels.kt:988)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "在末尾补记", null, 0, null, 0, null, null, null, 0,
                        null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Label "放弃纠错草稿" ("discard correction draft"). It has no question mark, which separates it
     * from the receiver-less confirmation text "放弃纠错草稿？" above.
     */
    internal val `lambda$370328793`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            370328793,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C991@45661L14:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            370328793,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$370328793.<anonymous> (ScoringPanels.kt:991)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "放弃纠错草稿", null, 0, null, 0, null, null, null,
                        0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Label "继续上次纠错草稿" ("continue the previous correction draft"), plain RowScope label with key
     * -69879837.
     */
    internal val `lambda$_69879837`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            -69879837,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C1000@45997L16:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            -69879837,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$-69879837.<anonymous> (ScoringPanels.kt:1000)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "继续上次纠错草稿", null, 0, null, 0, null, null, null,
                        0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Label "撤回最近一次更正" ("undo the most recent correction"), plain RowScope label.
     */
    internal val `lambda$_970743308`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            -970743308,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C1063@48978L16:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            -970743308,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$-970743308.<anonymous> (ScoringPanels.kt:1063)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "撤回最近一次更正", null, 0, null, 0, null, null, null,
                        0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Receiver-less caption "本事件打点" ("RBIs for this event"). It is a separate instance from "本次打点"
     * above, although both are receiver-less captions with the mask-3 gate.
     */
    internal val `lambda$210995039`: Function2<Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            210995039,
            false,
            { composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C1166@52631L13:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            210995039,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$210995039.<anonymous> (ScoringPanels.kt:1166)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "本事件打点", null, 0, null, 0, null, null, null,
                        0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function2<Composer, Int, Unit>
    /**
     * Note "时间、球数和投手局数限制只负责提醒，请按现场裁判或赛事规定选择结束原因。" ("time, pitch-count and pitcher-inning limits
     * only serve as reminders; choose the ending reason according to the umpire or event rules").
     * It is the second ColumnScope lambda and the only one that sets a colour. Its source metadata
     * therefore lists two entries, one for the theme read and one for the Text.
     */
    internal val `lambda$_1901764850`: Function3<ColumnScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            -1901764850,
            false,
            { _: ColumnScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C1216@55308L11,1215@55207L130:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            -1901764850,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$-1901764850.<anonymous> (ScoringPanels.kt:1215)"
                        )
                    }
                    // Besides the 12 sp size, the colour slot is filled with onSurfaceVariant from
                    // MaterialTheme.colorScheme, read through this composer while the body runs.
                    // This is the one Text here whose appearance follows the theme rather than
                    // only the default text style. It passes the trailing integers 24582, 0 and
                    // 262122, not the 262126 used by the size-only labels.
                    TextKt.Text_Nvy7gAk(
                        "时间、球数和投手局数限制只负责提醒，请按现场裁判或赛事规定选择结束原因。",
                        null,
                        MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.`$stable`)
                            .getOnSurfaceVariant_0d7_KjU(),
                        null,
                        TextUnitKt.getSp(12),
                        null,
                        null,
                        null,
                        0,
                        null,
                        null,
                        0,
                        0,
                        false,
                        0,
                        0,
                        null,
                        null,
                        composer,
                        24582,
                        0,
                        262122
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<ColumnScope, Composer, Int, Unit>
    /**
     * Label "确认保存" ("confirm save"), plain RowScope label with key -777697520.
     */
    internal val `lambda$_777697520`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            -777697520,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C1229@56227L12:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            -777697520,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$-777697520.<anonymous> (ScoringPanels.kt:1229)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "确认保存", null, 0, null, 0, null, null, null,
                        0, null, null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Label "取消" ("cancel"), the second instance of this word in the object. Its key 746065102
     * differs from lambda$_82576345, so the two composition groups stay distinct even where both
     * appear on one screen.
     */
    internal val `lambda$746065102`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            746065102,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C1230@56326L10:ScoringPanels.kt#3dq31m")
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            746065102,
                            changed,
                            -1,
                            "cc.soldera.scorekeeper.ComposableSingletons\$ScoringPanelsKt.lambda\$746065102.<anonymous> (ScoringPanels.kt:1230)"
                        )
                    }
                    // Same plain call as the first "取消": only the text is supplied, followed by 6,
                    // 0 and 262142.
                    TextKt.Text_Nvy7gAk(
                        "取消", null, 0, null, 0, null, null, null, 0, null,
                        null, 0, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<RowScope, Composer, Int, Unit>
}
