/*
 * Validation helpers that throw IllegalArgumentException with a user-facing message when a rule
 * fails.
 */
package cc.soldera.core

fun teamText(value: String, nonempty: Boolean = false) =
    require(value.length <= 80 && value.none { it.code < 0x20 || it == '\u007f' } &&
        (!nonempty || value.isNotBlank())) { "请核对球队或球员资料" }

/**
 * Allows up to ten distinct numbers from 0 to 99, or 00. For example, "07" fails the pattern.
 */
internal fun teamNumbers(values: List<String>) =
    require(values.size <= 10 && values.distinct().size == values.size &&
        values.all { it.matches(Regex("00|0|[1-9][0-9]?")) }) { "背号须为 0–99 或 00，不能重复" }
