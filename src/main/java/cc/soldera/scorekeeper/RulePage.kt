/*
 * Holds a page's width and height with its positioned text lines.
 */
package cc.soldera.scorekeeper

data class RulePage(val width: Float, val height: Float, val lines: List<RuleLine>)
