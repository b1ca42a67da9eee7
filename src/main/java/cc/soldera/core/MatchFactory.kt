/*
 * Builds validated Game objects: schedule records only teams, rules and start time, while create
 * also derives lineups from roster order. create's helpers use the first rules.fielders players
 * for positions and batting order, choose a designated hitter from the DH and two-way flags, and
 * make the first roster player pitcher. Both paths run Game.validate before returning.
 */
package cc.soldera.core

object MatchFactory {
    /**
     * Passes no lineups or pitchers and always marks the game scheduled.
     */
    fun schedule(
        id: String,
        home: Team,
        away: Team,
        rules: Rules,
        at: Long,
        ourTeamID: String? = null
    ): Game = Game(
        id = id,
        home = home,
        away = away,
        rules = rules,
        scheduledAt = at,
        isScheduled = true,
        ourTeamID = ourTeamID,
        createdAt = System.currentTimeMillis()
    ).apply(Game::validate)

    fun create(
        id: String,
        home: Team,
        away: Team,
        rules: Rules,
        ourTeamID: String? = null,
        scheduledAt: Long? = null,
        practice: Boolean = false
    ): Game {
        // Both rosters must fill every fielding slot; fielders 9 with an 8-player roster throws.
        require(home.players.size >= rules.fielders && away.players.size >= rules.fielders) { "双方至少需要 ${rules.fielders} 名球员" }
        val homeOrder = createOrder(rules, home)
        val awayOrder = createOrder(rules, away)
        val homePositions = createPositions(rules, home)
        val awayPositions = createPositions(rules, away)
        val homePitcher = home.players.first().id
        val awayPitcher = away.players.first().id
        val homeDH = createDh(rules, home)
        val awayDH = createDh(rules, away)
        return Game(
            id = id,
            home = home,
            away = away,
            rules = rules,
            homeOrder = homeOrder,
            awayOrder = awayOrder,
            homePositions = homePositions,
            awayPositions = awayPositions,
            homeDesignatedHitterID = homeDH,
            awayDesignatedHitterID = awayDH,
            homePitcherID = homePitcher,
            awayPitcherID = awayPitcher,
            homeRunsByInning = MutableList(rules.innings) { 0 },
            awayRunsByInning = MutableList(rules.innings) { 0 },
            scheduledAt = scheduledAt,
            isScheduled = scheduledAt != null,
            createdAt = System.currentTimeMillis(),
            practice = practice,
            ourTeamID = ourTeamID
        ).apply(Game::validate)
    }

    // Field positions are numbered from 1 in roster order.
    private fun createPositions(rules: Rules, team: Team): Map<Int, String> =
        team.players.take(rules.fielders).mapIndexed { index, player -> index + 1 to player.id }.toMap()

    /**
     * With DH on and two-way off, the player just past the fielders (tenth of ten when fielders is
     * 9) bats first in place of the pitcher; a shorter roster keeps the order.
     */
    private fun createOrder(rules: Rules, team: Team): MutableList<String> {
        val order = team.players.take(rules.fielders).map(Player::id).toMutableList()
        if (rules.dhEnabled && !rules.twoWayEnabled) {
            team.players.getOrNull(rules.fielders)?.let { order[0] = it.id }
        }
        return order
    }

    /**
     * Two-way makes the pitcher, the first roster player, the DH; otherwise it is the player past
     * the fielders, or null if missing.
     */
    private fun createDh(rules: Rules, team: Team): String? {
        if (!rules.dhEnabled) return null
        return if (rules.twoWayEnabled) {
            team.players.first().id
        } else {
            team.players.getOrNull(rules.fielders)?.id
        }
    }
}
