/*
 * Persists TeamDirectoryState through load and save, and exposes a monitor object.
 */
package cc.soldera.core

interface TeamDirectoryStorage {
    val monitor: Any
    fun load(): TeamDirectoryState
    fun save(state: TeamDirectoryState)
}
