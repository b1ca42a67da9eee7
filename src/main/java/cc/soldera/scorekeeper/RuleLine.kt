package cc.soldera.scorekeeper

// A line of text with its position and size on the page.
data class RuleLine(val text: String, val x: Float, val y: Float, val width: Float, val height: Float)
