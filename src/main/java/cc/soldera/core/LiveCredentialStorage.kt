/*
 * Loads and saves the whole list of bindings as one unit.
 */
package cc.soldera.core

interface LiveCredentialStorage {
    val monitor: Any
    fun load(): List<LiveBinding>

    fun save(bindings: List<LiveBinding>)
}
