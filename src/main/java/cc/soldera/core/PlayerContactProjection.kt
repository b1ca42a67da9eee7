/*
 * Builds one player's batting-contact view from chosen games by keeping qualifying games and
 * collecting that player's entries. Each kept entry becomes a record that carries a checked field
 * point or a known region.
 */
package cc.soldera.core

object PlayerContactProjection {
    fun calculate(playerID: String, selectedGames: List<Game>): PlayerContactSelection {
        // Only final, non-practice, non-scheduled games where the player is on either roster
        // count; their number becomes gameCount.
        val games = selectedGames.filter { game ->
            !game.practice &&
                !game.isScheduled &&
                game.isFinal &&
                (game.home.players + game.away.players).any { it.id == playerID }
        }
        // An entry is kept if its kind is "play", or if its kind is "illegal" and it has an
        // outcome; records follow game order, then entry order.
        val records = games.flatMap { game ->
            game.entries
                .filter { entry -> entry.batterID == playerID && (entry.kind == "play" || (entry.kind == "illegal" && entry.outcome != null)) }
                .map { entry ->
                    val point = entry.observation?.let { observation ->
                        val x = observation.x
                        val y = observation.y
                        // A point counts only with point precision and both coordinates finite and
                        // within 0 to 1, so x = 1.2 gives a null point.
                        val isReviewable = observation.precision == "point" &&
                            x != null &&
                            y != null &&
                            x.isFinite() &&
                            y.isFinite() &&
                            x in 0.0..1.0 &&
                            y in 0.0..1.0
                        if (isReviewable) FieldPoint(x = x, y = y) else null
                    }
                    val region = entry.observation
                        ?.takeIf { observation -> observation.precision == "region" && observation.region in ScoringOptions.regions.keys }
                        ?.region
                    // The record id joins game and entry ids, so game g1 and entry e5 give
                    // "g1/e5". The result falls back from the outcome title to the notation, then
                    // to a fixed placeholder.
                    PlayerContactRecord(
                        id = "${game.id}/${entry.id}",
                        gameID = game.id,
                        entryID = entry.id,
                        inning = entry.inning,
                        isTop = entry.isTop,
                        outcome = entry.outcome,
                        result = entry.outcome?.title ?: entry.notation.ifBlank { "结果未注明" },
                        originalText = entry.text,
                        observation = entry.observation,
                        point = point,
                        region = region,
                    )
                }
        }
        return PlayerContactSelection(gameCount = games.size, contacts = records)
    }
}
