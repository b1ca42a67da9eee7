/*
 * Orders lists ascending by the integer in their first element. An empty list or a non-integer
 * first element throws.
 */
package cc.soldera.core

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive

private class FirstIntElementComparator : Comparator<List<JsonElement>> {
    override fun compare(a: List<JsonElement>, b: List<JsonElement>): Int = compareValues(
        a[0].jsonPrimitive.int,
        b[0].jsonPrimitive.int,
    )
}
