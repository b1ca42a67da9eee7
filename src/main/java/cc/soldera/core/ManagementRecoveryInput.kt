/*
 * Holds a team ID and a token taken from recovery-card text. The init block checks both with
 * appleUUID and TeamSecrets.validate before an instance exists.
 */
package cc.soldera.core

data class ManagementRecoveryInput(val teamID: String, val token: String) {
    init {
        appleUUID(teamID)
        TeamSecrets.validate(token)
    }

    // Leaves the token out of the text form.
    override fun toString(): String = "ManagementRecoveryInput(teamID=$teamID)"

    companion object {
        fun parse(text: String): ManagementRecoveryInput {
            require(text.length <= 65_536) { "恢复卡文本过长" }
            // Matches a 36-character hex-and-dash ID and a 43-character token that is not followed
            // by another token character.
            val matches = Regex("""BMREC1\.([A-Fa-f0-9-]{36})\.([A-Za-z0-9_-]{43})(?![A-Za-z0-9_-])""").findAll(text).toList()
            require(matches.size == 1) { "请提供一份完整的管理恢复卡" }
            val match = matches.single()
            return ManagementRecoveryInput(
                appleUUID(match.groupValues[1]),
                TeamSecrets.validate(match.groupValues[2])
            )
        }
    }
}
