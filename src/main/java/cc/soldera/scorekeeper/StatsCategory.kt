/*
 * Three stat groups, each with a Chinese display label used by StatsMetric.
 */
package cc.soldera.scorekeeper

enum class StatsCategory(val label: String) { BATTING("打击"), PITCHING("投手"), FIELDING("守备") }
