/*
 * Stores a team recovery card, checks it on construction, and rebuilds the recovery code and
 * display text from its fields on each access.
 */
package cc.soldera.core

import kotlinx.serialization.Serializable

/**
 * 球队管理恢复卡：保存恢复票据，并生成恢复码与可展示的文本。
 * toString 不输出票据。
 */
@Serializable
data class SavedManagementCard(
    val teamID: String,
    val teamName: String,
    val token: String,
    val version: Long,
    val confirmedSaved: Boolean = false,
) {
    init {
        appleUUID(teamID)
        TeamSecrets.validate(token)
        require(version > 0L)
    }

    /**
     * Joins a fixed prefix, appleUUID(teamID) and the token with dots.
     */
    val code: String get() = "BMREC1.${appleUUID(teamID)}.$token"
    val text: String get() =
        "SoldeRa 球队管理恢复卡\n球队：$teamName\n版本：$version\n\n$code\n\n" +
            "请离线妥善保存，勿发到球队群。持此卡可恢复管理权，原设备、邀请与观看授权将失效，比赛保留。更换恢复码后旧卡失效。"

    override fun toString(): String = "SavedManagementCard(teamID=$teamID, version=$version)"
}
