/*
 * Holds the sharing editor's form state and its save step. One composable creates a state holder
 * for every field of all four kinds and passes the same holders to SharingEditorContent, which
 * reads and edits them. On save, it reads their current values and passes them to
 * submitTeamSharing inside ui.mutate, which calls dismiss once the work completes. sharingMessage
 * turns a failed invitation preview into the text that SharingEditorContent shows.
 */
package cc.soldera.scorekeeper

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import cc.soldera.core.SharedRosterPlayer
import cc.soldera.core.Team
import cc.soldera.core.TeamInvitationPreview
import cc.soldera.core.TeamServiceFault
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.SerializationException

/**
 * The sharing editor of [kind] "create", "join", "profile" or "player": its fields are
 * SharingEditorContent's, and saving prepares the request (submitTeamSharing), sends it and closes.
 */
@Composable
internal fun SharingEditor(
    api: AndroidTeamSharing,
    ui: SharingUi,
    scope: CoroutineScope,
    kind: String,
    localTeams: List<Team>,
    player: SharedRosterPlayer?,
    initialLink: String,
    dismiss: () -> Unit,
) {
    // The team profile, if there is one, seeds the short name and city fields for every kind.
    val profile = ui.roster
    val selectedTeamId = remember { mutableStateOf("") }
    val rosterExpanded = remember { mutableStateOf(false) }
    // The name starts from the profile only for "profile"; in "create" it starts empty.
    val profileName = remember { mutableStateOf(if (kind == "profile") profile?.name.orEmpty() else "") }
    val displayName = remember { mutableStateOf("") }
    val joinCode = remember { mutableStateOf(initialLink) }
    val joinPreview = remember { mutableStateOf<TeamInvitationPreview?>(null) }
    // Records which code text the current joinPreview was fetched for; both are passed to
    // submitTeamSharing.
    val previewedCode = remember { mutableStateOf("") }
    val shortName = remember { mutableStateOf(profile?.shortName.orEmpty()) }
    val city = remember { mutableStateOf(profile?.city.orEmpty()) }
    val chinese = remember { mutableStateOf(player?.chineseName.orEmpty()) }
    // Jersey numbers are joined with "/", so [7, 12] becomes "7/12".
    val numbers = remember { mutableStateOf(player?.numbers?.joinToString("/").orEmpty()) }
    val english = remember { mutableStateOf(player?.englishName.orEmpty()) }
    val archived = remember { mutableStateOf(player?.archived == true) }
    // Any kind other than the three listed gets the player title, which depends on whether a
    // player is being edited.
    val title = when (kind) {
        "create" -> "新建共享球队"
        "join" -> "通过邀请加入"
        "profile" -> "编辑球队资料"
        else -> if (player == null) "新增球员" else "编辑"
    }
    FormPage(title, ui.busy, ui.canPrepare, "sharing-save", if (kind == "create") "创建并共享" else "确认", dismiss, {
        ui.mutate(scope, completed = dismiss) {
            // Text fields are trimmed here, at save time, not as the user types; numbers and the
            // join code go in unchanged.
            submitTeamSharing(
                kind, selectedTeamId.value, api, profileName.value.trim(), displayName.value.trim(),
                joinPreview.value, previewedCode.value, joinCode.value, profile, shortName.value.trim(), city.value.trim(),
                numbers.value, player, chinese.value.trim(), english.value.trim(), archived.value,
            )
        }
    }) {
        SharingEditorContent(
            ui, scope, dismiss, kind, localTeams, api, player, selectedTeamId, rosterExpanded, profileName, displayName,
            joinCode, joinPreview, previewedCode, shortName, city, chinese, numbers, english, archived,
        )
    }
}

/** The message a failed preview shows: SharingUi.call's reading of the same failures. */
internal fun sharingMessage(error: Throwable): String? = when (error) {
    is SerializationException -> "共享资料暂时无法读取，原资料已保留"
    is TeamServiceFault, is IllegalArgumentException, is IllegalStateException -> error.message
    else -> "共享操作未确认，原资料已保留，请刷新或续取"
}
