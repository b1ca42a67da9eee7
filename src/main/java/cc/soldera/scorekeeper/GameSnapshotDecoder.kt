package cc.soldera.scorekeeper

import cc.soldera.core.Game

/**
 * Decodes game rows, reusing earlier results for rows whose content is unchanged.
 */
class GameSnapshotDecoder(private val decode: (GameEntity) -> Game = GameRepository::decode) {
    private val cache = LinkedHashMap<String, Pair<GameEntity, Game>>()

    fun decode(rows: List<GameEntity>): List<Game> {
        // Drop entries for rows no longer present, so the cache holds only current ids.
        cache.keys.retainAll(rows.mapTo(mutableSetOf(), GameEntity::id))
        // Reuse a result only when the stored row equals the new one.
        return rows.map { entity ->
            cache[entity.id]?.takeIf { it.first == entity }?.second
                ?: decode(entity).also { cache[entity.id] = entity to it }
        }
    }
}
