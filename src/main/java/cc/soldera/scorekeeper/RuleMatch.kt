package cc.soldera.scorekeeper

// A search hit: the page it is on and the matching line on that page.
data class RuleMatch(val page: Int, val line: RuleLine)
