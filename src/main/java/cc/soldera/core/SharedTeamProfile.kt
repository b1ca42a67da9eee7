/*
 * Checks a serialized shared team roster as soon as it is built and turns it into a game Team. The
 * init block validates the text fields, ID formats, revision and roster size. gameTeam then drops
 * archived players and builds Players whose names and numbers have already been checked.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

@Serializable
data class SharedTeamProfile(
    val id: String,
    val name: String,
    val revision: Long,
    val shortName: String,
    val city: String,
    val players: List<SharedRosterPlayer>
) {
    init {
        appleUUID(id)
        teamText(name, nonempty = true)
        teamText(shortName, nonempty = true)
        teamText(city)
        // A null archived flag counts as active. Up to 2,000 players may be stored, but at most
        // 200 may be active, and both id and sourceID must be unique.
        require(revision > 0 && players.size <= 2_000 && players.count { it.archived != true } <= 200 &&
            players.map { appleUUID(it.id) }.distinct().size == players.size &&
            players.map { appleUUID(it.sourceID) }.distinct().size == players.size)
    }

    fun gameTeam(): Team = Team(appleUUID(id), name, players.filter { it.archived != true }.map {
        require(it.numbers.isNotEmpty() && (it.chineseName.isNotBlank() || it.englishName.isNotBlank())) {
            "共享名册存在空姓名或空背号，暂不能用于安卓新比赛；原名册已保留"
        }
        // The first listed number becomes the primary number, and the full list is kept as
        // jerseyNumbers.
        val safeNumber = it.numbers.first()
        Player(
            appleUUID(it.sourceID),
            it.chineseName.ifBlank { it.englishName },
            safeNumber,
            it.englishName,
            jerseyNumbers = it.numbers.toList(),
            chineseName = it.chineseName
        ).also { player -> Roster.validate(player) }
    }, shortName = shortName, city = city, source = "shared")
}
