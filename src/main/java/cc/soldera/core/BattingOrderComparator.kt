/*
 * Orders JSON objects ascending by battingOrder, using AppleReplayPrototype's int helper.
 */
package cc.soldera.core

import kotlinx.serialization.json.JsonObject

private class BattingOrderComparator : Comparator<JsonObject> {
    override fun compare(a: JsonObject, b: JsonObject): Int = with(AppleReplayPrototype) {
        a.int("battingOrder").compareTo(b.int("battingOrder"))
    }
}
