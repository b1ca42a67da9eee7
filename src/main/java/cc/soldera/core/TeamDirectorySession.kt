/*
 * Keeps a locally stored team directory state in step with a remote directory service, and lets
 * the device queue and send changes to shared teams. Every public entry point takes
 * storage.monitor, loads the state, talks to the client and saves a new state. A refresh enrolls
 * the device if needed, fetches the team list, and prunes every team-scoped cache by comparing the
 * recovery epoch and each team's member ID and access epoch with the previous directory. Changes
 * go in two steps: a prepare call stores exactly one pending request, then sendPending refreshes,
 * rechecks epochs, sends the request and folds the response into the state. A failed send leaves
 * the request pending with a recorded failure, until it is retried or archived by
 * keepRejectedAsDraft or archiveRejectedOperation.
 */
package cc.soldera.core

import java.util.UUID
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Holds no directory data of its own apart from expiredInMemory; every read and write goes through
 * storage.load and storage.save while holding storage.monitor.
 */
class TeamDirectorySession(
    internal val client: TeamDirectoryClient,
    internal val storage: TeamDirectoryStorage,
    private val deviceLabel: String,
    /** Replaces the device enrollment; null when this session cannot reconnect on its own. */
    private val reconnectDevice: ((Boolean) -> String)? = null,
    /** Reports a reconnect that has started but not yet completed. */
    private val hasPendingReconnect: () -> Boolean = { false },
) {
    /** Set when the client reports expired authorization; cleared by a successful refresh or reconnect. */
    private var expiredInMemory = false

    init {
        // Assigning the callback replaces any handler already set on this client, so only the most
        // recently built session for a client hears about expiry.
        client.authorizationExpired = { onAuthorizationExpired() }
    }

    // Sets the flag and also saves the expired marker, so the expiry shows in snapshots both now
    // and after the state is reloaded from storage.
    private fun onAuthorizationExpired() {
        synchronized(storage.monitor) {
            expiredInMemory = true
            val state = storage.load()
            storage.save(state.withExpiredAuthorization())
        }
    }

    // Read-only view that never saves. For example, if hasPendingReconnect() is true and the
    // stored state has credentialExpired false, the caller gets withExpiredAuthorization() applied
    // while storage stays unchanged.
    fun snapshot(): TeamDirectoryState = synchronized(storage.monitor) {
        val state = storage.load()
        if ((expiredInMemory || hasPendingReconnect()) && !state.credentialExpired) {
            state.withExpiredAuthorization()
        } else state
    }

    fun reconnect(confirmed: Boolean): String = synchronized(storage.monitor) {
        // Throws IllegalArgumentException when the session was built without a reconnect function.
        val replacement = requireNotNull(reconnectDevice) {
            "当前设备暂不支持重新接入"
        }
        // The flag is cleared only after the replacement returns normally; if it throws, the
        // session still reports expiry.
        replacement(confirmed).also { expiredInMemory = false }
    }

    fun refresh(): TeamDirectory = synchronized(storage.monitor) { refreshLocked() }

    // Callers must already hold storage.monitor. Returns the directory as fetched, not the pruned
    // state, and throws IllegalStateException while a reconnect is unfinished, before any network
    // call.
    private fun refreshLocked(): TeamDirectory {
        check(!hasPendingReconnect()) {
            "设备重新接入尚未完成，请续接；不会发送其他操作"
        }
        var state = storage.load()
        if (state.deviceID == null) {
            // The enrolled device ID is saved before teams() is called, so a failing fetch does
            // not cause a second enrollment on the next attempt.
            state = state.copy(deviceID = client.enroll(deviceLabel))
            storage.save(state)
        }
        val fetched = client.teams()
        // Cleared only after teams() returned, so a fetch that fails with expired authorization
        // leaves the flag set.
        expiredInMemory = false
        state = applyDirectory(state, fetched)
        storage.save(state)
        return fetched
    }

    // Computes the next state from the stored one without touching storage. The state counts as
    // revoked only when a previous directory exists and its recovery epoch differs from the remote
    // one; with no previous directory it is false. For example, stored epoch 3 and remote epoch 4
    // make it revoked, every team lookup then returns null, and all team-scoped caches, recovery
    // cards and pairings are dropped.
    private fun applyDirectory(
        state: TeamDirectoryState,
        remote: TeamDirectory,
    ): TeamDirectoryState {
        val revoked = state.directory?.recoveryEpoch?.let { it != remote.recoveryEpoch } ?: false
        // Saved recovery cards plus those carried by completed create requests, keeping the
        // highest version per team.
        val recoveries = (state.recoveryCards + state.retainedSecrets.mapNotNull { completion ->
            if (completion.request.kind != DirectoryRequestKind.create) return@mapNotNull null
            // A completion that lacks any of these keys, or whose recoveryVersion is not a long,
            // is skipped instead of failing the refresh. After grouping, a saved card at version 2
            // and a completion at version 3 for the same team leave only version 3.
            runCatching {
                SavedManagementCard(
                    teamID = completion.response.getValue("teamID").jsonPrimitive.content,
                    teamName = completion.request.body.getValue("name").jsonPrimitive.content,
                    token = completion.request.body.getValue("recoveryToken").jsonPrimitive.content,
                    version = completion.response.getValue("recoveryVersion").jsonPrimitive.long,
                )
            }.getOrNull()
        }).groupBy { it.teamID.appleUUID() }.map { (_, versions) -> versions.maxBy { it.version } }
        // The archive predicate is true only for teams that are still accessible with a role other
        // than member.
        val recovered = if (revoked) {
            state.preservingRecoveryWork(remote.recoveryEpoch)
        } else {
            state
        }.isolateFinalArchives(remote.recoveryEpoch) { teamID ->
            val role = findAccessibleTeam(remote, revoked, state, teamID)?.role
            role != null && role != TeamRole.member
        }
        // requiresRecoveryReview can only be set here, never cleared, so once a recovery epoch
        // change is seen it stays set across later refreshes.
        return recovered.copy(
            directory = remote,
            // The last failure is left untouched here.
            requiresRecoveryReview = state.requiresRecoveryReview || revoked,
            retainedSecrets = state.retainedSecrets.filter { completion ->
                isUsableSecret(remote, revoked, state, completion)
            },
            profiles = state.profiles.filter { (teamID, cached) ->
                val current = findAccessibleTeam(remote, revoked, state, teamID)
                // Member IDs are compared ignoring case; a cached roster survives only if member,
                // access epoch and recovery epoch all still match.
                current != null && cached.memberID.equals(current.memberID, true) &&
                    cached.accessEpoch == current.accessEpoch &&
                    cached.recoveryEpoch == remote.recoveryEpoch
            },
            bindings = state.bindings.filter { binding ->
                findAccessibleTeam(remote, revoked, state, binding.cloudTeamID) != null
            },
            matches = state.matches.filter { (_, cached) ->
                val current = findAccessibleTeam(remote, revoked, state, cached.document.teamID)
                current != null && cached.memberID.equals(current.memberID, true) &&
                    cached.accessEpoch == current.accessEpoch &&
                    cached.recoveryEpoch == remote.recoveryEpoch
            },
            matchCursors = state.matchCursors.filter { (teamID, _) ->
                findAccessibleTeam(remote, revoked, state, teamID) != null
            },
            matchReceipts = state.matchReceipts.filter { (_, receipt) ->
                findAccessibleTeam(remote, revoked, state, receipt.request.teamID) != null
            },
            watchReceipts = state.watchReceipts.filter { (_, receipt) ->
                findAccessibleTeam(remote, revoked, state, receipt.request.teamID) != null
            },
            watchLinks = state.watchLinks.filter { (matchID, _) ->
                state.matches[matchID]?.document?.teamID?.let { teamID ->
                    findAccessibleTeam(remote, revoked, state, teamID) != null
                } == true
            },
            // An accepted pairing is dropped once its team is no longer accessible.
            pairing = state.pairing?.takeUnless { pairing ->
                revoked || (
                    pairing.request.status == "accepted" &&
                        pairing.request.teamID?.let { teamID ->
                            findAccessibleTeam(remote, revoked, state, teamID) == null
                        } == true
                    )
            },
            outgoingPairing = state.outgoingPairing?.takeIf {
                // Unlike the incoming pairing, an outgoing pairing with a null teamID is dropped,
                // because the comparison with true fails.
                !revoked && it.teamID?.let { teamID ->
                    findAccessibleTeam(remote, revoked, state, teamID) != null
                } == true
            },
            recoveryCards = if (revoked) {
                // A recovery epoch change discards every recovery card, including those just
                // rebuilt from completions.
                emptyList()
            } else {
                // A card is kept only for a team where this device is admin and whose remote
                // recovery version is either unknown or equal to the card's version.
                recoveries.filter { card ->
                    remote.teams.any { team ->
                        team.id.equals(card.teamID, true) && team.role == TeamRole.admin &&
                            (team.recoveryVersion == null || team.recoveryVersion == card.version)
                    }
                }
            },
            fixedInvitations = state.fixedInvitations.filter { (teamID, _) ->
                findAccessibleTeam(remote, revoked, state, teamID)?.role == TeamRole.admin
            },
            lastCompletion = state.lastCompletion?.takeIf {
                // Secret-bearing kinds follow the admin and version rules of isUsableSecret. Other
                // kinds are kept when they are teamless and not revoked, or when their team is
                // still accessible.
                when (it.request.kind) {
                    DirectoryRequestKind.create, DirectoryRequestKind.invite, DirectoryRequestKind.fixedInvite -> {
                        isUsableSecret(remote, revoked, state, it)
                    }
                    else -> (!revoked && it.request.teamID == null) || it.request.teamID?.let { teamID ->
                        findAccessibleTeam(remote, revoked, state, teamID)
                    } != null
                }
            },
        )
    }

    // Returns null when revoked, when the team is missing or listed more than once remotely, or
    // when the previous directory knew it with another member ID or access epoch. For example, a
    // stored access epoch of 5 against a remote 6 yields null. Teams absent from the previous
    // directory pass.
    private fun findAccessibleTeam(
        remote: TeamDirectory,
        revoked: Boolean,
        state: TeamDirectoryState,
        teamID: String,
    ): RemoteTeam? {
        val current = remote.teams
            .singleOrNull { it.id.equals(teamID, true) }
            ?.takeIf { !revoked } ?: return null
        // If the previous directory lists the team more than once, singleOrNull gives null and the
        // team is treated as newly seen.
        val known = state.directory?.teams?.singleOrNull { it.id.equals(teamID, true) }
        if (known != null && (
                !known.memberID.equals(current.memberID, true) ||
                    known.accessEpoch != current.accessEpoch
                )
        ) {
            // Member identity or access epoch changed since the previous directory.
            return null
        }
        return current
    }

    // Create requests carry no teamID, so the team comes from the response instead. Without either
    // source the completion is unusable.
    private fun isUsableSecret(
        remote: TeamDirectory,
        revoked: Boolean,
        state: TeamDirectoryState,
        completion: DirectoryCompletion,
    ): Boolean {
        val teamID = completion.request.teamID
            ?: completion.response["teamID"]?.jsonPrimitive?.content
            ?: return false
        val current = findAccessibleTeam(remote, revoked, state, teamID) ?: return false
        // Only admins may keep secret-bearing completions.
        if (current.role != TeamRole.admin) return false
        return when (completion.request.kind) {
            // An invite secret is kept only while the team's access epoch is the one captured when
            // the request was prepared.
            DirectoryRequestKind.invite -> completion.request.accessEpoch == current.accessEpoch
            DirectoryRequestKind.create -> current.recoveryVersion == null ||
                completion.response["recoveryVersion"]?.jsonPrimitive?.longOrNull == current
                    .recoveryVersion
            else -> true
        }
    }

    // Always refreshes first. It then returns the cached roster when its revision equals the
    // team's listed revision and force is false. For example, cached revision 7 with listed
    // revision 7 needs no detail call, while listed revision 8 or force fetches the detail.
    fun roster(teamID: String, force: Boolean = false): SharedTeamProfile =
        synchronized(storage.monitor) {
            val normalizedTeamID = teamID.appleUUID()
            val freshDirectory = refreshLocked()
            val checked = storage.load()
            check(!checked.requiresRecoveryReview) {
                "请先核对恢复后的球队资料"
            }
            val team = freshDirectory.teams.singleOrNull {
                it.id.equals(normalizedTeamID, true)
            } ?: error("当前设备无权访问这支球队")
            val cached = checked.profiles[normalizedTeamID]
            if (force || cached == null || cached.profile.revision != team.revision) {
                val detail = try {
                    client.detail(normalizedTeamID)
                } catch (failure: TeamServiceFault) {
                    // A 403 or 404 removes this team's cached roster and bindings before
                    // rethrowing; other failures leave the state untouched.
                    if (failure.status == 403 || failure.status == 404) {
                        storage.save(
                            checked.copy(
                                profiles = checked.profiles - normalizedTeamID,
                                bindings = checked.bindings.filterNot {
                                    it.cloudTeamID.equals(normalizedTeamID, true)
                                },
                            ),
                        )
                    }
                    throw failure
                }
                // Refresh again; the fetched detail is kept only if nothing changed meanwhile.
                val finalDirectory = refreshLocked()
                val finalChecked = storage.load()
                val finalTeam = finalDirectory.teams.singleOrNull {
                    it.id.equals(normalizedTeamID, true)
                }
                // Every condition must hold or nothing is saved. For example, if the listed
                // revision moved from 7 to 8 between the two refreshes, finalTeam no longer equals
                // team and the call fails with IllegalStateException.
                check(!finalChecked.requiresRecoveryReview &&
                    finalDirectory.recoveryEpoch == freshDirectory.recoveryEpoch &&
                    finalTeam == team &&
                    detail.team.id.equals(normalizedTeamID, true) &&
                    detail.memberID.equals(team.memberID, true) &&
                    detail.role == team.role &&
                    detail.team.revision == team.revision
                ) {
                    "名单或权限仍在变化，请重新核对"
                }
                // A detail older than the cache, such as revision 6 against a cached 7, fails here
                // and the cached roster stays in storage.
                check(
                    cached == null || detail.team.revision >= cached.profile.revision,
                ) {
                    "名单修订倒退，原缓存已保留，请核对服务恢复情况"
                }
                val authenticated = detail.team
                // The member ID and access epoch come from the first refresh; the check above has
                // already proved they equal the final listing.
                storage.save(
                    finalChecked.copy(
                        profiles = finalChecked.profiles + (
                            normalizedTeamID to CachedTeamRoster(
                                profile = authenticated,
                                memberID = team.memberID,
                                accessEpoch = team.accessEpoch,
                                recoveryEpoch = finalDirectory.recoveryEpoch,
                            )
                            ),
                    ),
                )
                authenticated
            } else cached.profile
        }

    // The member list is fetched fresh and never cached; only the admin check guards it.
    fun members(teamID: String): List<SharedTeamMember> = synchronized(storage.monitor) {
        requireAdmin(refreshLocked(), teamID)
        client.members(teamID)
    }

    // Besides returning the server list, it forgets the cached fixed invitation of this team if
    // the server no longer lists that invitation ID.
    fun invitations(teamID: String): List<TeamInvitation> = synchronized(storage.monitor) {
        requireAdmin(refreshLocked(), teamID)
        val fetched = client.invitations(teamID)
        val state = storage.load()
        val normalizedTeamID = teamID.appleUUID()
        val cached = state.fixedInvitations[normalizedTeamID]
        // An empty fetched list also drops the cached invitation.
        if (cached != null && fetched.none {
                it.invitationID.equals(cached.invitation.invitationID, true)
            }
        ) {
            storage.save(state.copy(fixedInvitations = state.fixedInvitations - normalizedTeamID))
        }
        fetched
    }

    // Reloads storage for the review flag and throws IllegalStateException if a review is needed.
    // It throws IllegalArgumentException unless this device holds admin on the team, matching IDs
    // without regard to case.
    private fun requireAdmin(directory: TeamDirectory, teamID: String) {
        check(!storage.load().requiresRecoveryReview) { "请先核对恢复后的球队资料" }
        require(directory.teams.any { it.id.equals(teamID, true) && it.role == TeamRole.admin }) {
            "当前角色不能管理成员或邀请"
        }
    }

    // The fields lambda runs inside prepare after its checks, so a label that fails validation
    // throws before anything is saved. The random recovery token stays in the pending body and
    // sendPending later turns it into a recovery card.
    fun prepareCreate(name: String, nickname: String): String = prepare(
        DirectoryRequestKind.create,
        teamID = null,
        fields = {
            label(name)
            label(nickname)
            put("name", name)
            put("nickname", nickname)
            put("recoveryToken", TeamSecrets.random())
        },
    )

    /** Creates a shared team seeded from a local team, which is normalized through gameJson first. */
    fun prepareCreate(localTeam: Team, nickname: String): String {
        // The roster seed, the binding key and the sent name all come from this round-tripped
        // copy, not from the caller's object.
        val normalized = gameJson.decodeFromJsonElement<Team>(gameJson.encodeToJsonElement(localTeam))
        val seed = TeamRosterSeed.fromLocal(normalized)
        // Passing localTeamID makes a successful send record a binding between the local team and
        // the new shared team.
        return prepare(
            DirectoryRequestKind.create,
            teamID = null,
            localTeamID = normalized.id.appleUUID(),
            fields = {
                val bindings = storage.load().bindings
                check(bindings.none { it.localTeamID.equals(normalized.id, true) }) {
                    "本机球队已绑定共享球队，不会重复创建"
                }
                teamText(normalized.name, true)
                label(nickname)
                put("name", normalized.name)
                put("nickname", nickname)
                put("profile", TeamDirectoryJson.format.encodeToJsonElement(seed))
                put("recoveryToken", TeamSecrets.random())
            },
        )
    }

    // The body carries whatever TeamSecrets.validate returns for the token, and an invalid token
    // throws before the request is stored.
    fun prepareJoin(token: String, nickname: String): String = prepare(
        DirectoryRequestKind.join,
        teamID = null,
        fields = {
            label(nickname)
            put("token", TeamSecrets.validate(token))
            put("nickname", nickname)
        },
    )

    // prepare separately requires the caller to be admin for invites, so both the inviter and the
    // invited role are constrained.
    fun prepareInvite(teamID: String, role: TeamRole): String = prepare(
        DirectoryRequestKind.invite,
        teamID = teamID.appleUUID(),
        fields = {
            require(role != TeamRole.admin) { "邀请只允许记录员或成员" }
            put("token", TeamSecrets.random())
            put("role", role.name)
        },
    )

    // Sends only the operationID; the team and access epoch travel in the pending request fields.
    fun prepareLeave(teamID: String): String = prepare(
        DirectoryRequestKind.leave,
        teamID = teamID.appleUUID(),
        fields = {},
    )

    /** Creates or, with [rotate], replaces the team's fixed invitation; admins only. */
    fun prepareFixedInvite(teamID: String, rotate: Boolean = false): String = prepare(
        DirectoryRequestKind.fixedInvite,
        teamID = teamID.appleUUID(),
        fields = {
            requireAdmin(requireNotNull(storage.load().directory), teamID)
            put("rotate", rotate)
        },
    )

    // Requires a roster read through roster() first, and the edit must start from exactly the
    // cached revision.
    fun prepareProfile(teamID: String, baseRevision: Long, name: String, shortName: String, city: String): String = prepare(
        DirectoryRequestKind.roster,
        teamID = teamID.appleUUID(),
        fields = {
            requireAdmin(requireNotNull(storage.load().directory), teamID)
            checkedProfile(teamID, baseRevision)
            teamText(name, true)
            teamText(shortName, true)
            teamText(city)
            put("kind", "profile")
            put("baseRevision", baseRevision)
            put("name", name)
            put("shortName", shortName)
            put("city", city)
        },
    )

    // prepare has already confirmed a non-null directory and a single matching team before this
    // lambda runs. Admins and scorers may edit, but only an admin may change a player's archived
    // flag. For example, a scorer sending archived true for a player currently false is refused. A
    // new player cannot start archived, and no two players may share a sourceID.
    fun preparePlayer(
        teamID: String,
        baseRevision: Long,
        player: SharedRosterPlayer,
    ): String = prepare(
        DirectoryRequestKind.roster,
        teamID = teamID.appleUUID(),
        fields = {
            val directory = storage.load().directory!!
            val resolvedTeam = directory.teams.single { it.id.equals(teamID, true) }
            require(resolvedTeam.role in setOf(TeamRole.admin, TeamRole.scorer)) {
                "当前角色不能修改名单"
            }
            val current = checkedProfile(teamID, baseRevision)
            val existing = current.players.singleOrNull {
                it.id.equals(player.id, true)
            }
            require(existing == null || existing.sourceID.equals(player.sourceID, true)) {
                "球员来源身份不能更换"
            }
            require(
                current.players.none {
                    !it.id.equals(player.id, true) && it.sourceID.equals(player.sourceID, true)
                },
            ) {
                "该来源球员已有档案，请修改原档案"
            }
            require(existing != null || player.archived != true) {
                "新球员不能直接停用"
            }
            require(
                (existing?.archived == true) ==
                    (player.archived == true) ||
                    resolvedTeam.role == TeamRole.admin,
            ) {
                "只有管理员可以停用或恢复球员"
            }
            put("kind", "player")
            put("baseRevision", baseRevision)
            put(
                "player",
                TeamDirectoryJson.format.encodeToJsonElement(
                    player.copy(
                        id = player.id.appleUUID(),
                        sourceID = player.sourceID.appleUUID(),
                        archived = player.archived == true,
                    ),
                ),
            )
        },
    )

    /** Cached roster of the team; its revision must match the edit's base revision. */
    private fun checkedProfile(teamID: String, baseRevision: Long): SharedTeamProfile {
        // Throws IllegalStateException when the roster was never read. For example, cached
        // revision 7 with baseRevision 6 throws IllegalArgumentException.
        val cached = storage.load().profiles[teamID.appleUUID()]?.profile
            ?: error("请先读取共享名单")
        require(cached.revision == baseRevision) {
            "本机名单预览已更新，请核对后再保存"
        }
        return cached
    }

    // The member's own revision serves as the base revision; removing adds active false and still
    // sends the role.
    fun prepareMember(
        teamID: String,
        member: SharedTeamMember,
        role: TeamRole,
        remove: Boolean = false,
    ): String = prepare(
        DirectoryRequestKind.member,
        teamID = teamID.appleUUID(),
        targetID = member.id.appleUUID(),
        fields = {
            requireAdmin(requireNotNull(storage.load().directory), teamID)
            put("baseRevision", member.revision)
            put("role", role.name)
            if (remove) put("active", false)
        },
    )

    // The invitation ID becomes targetID, which sendPending later uses to drop a matching cached
    // fixed invitation.
    fun prepareRevoke(teamID: String, invitationID: String): String = prepare(
        DirectoryRequestKind.revoke,
        teamID = teamID.appleUUID(),
        targetID = invitationID.appleUUID(),
        fields = { requireAdmin(requireNotNull(storage.load().directory), teamID) },
    )

    /** Stores a new pending request and returns its operation ID; only one may be pending at a time. */
    internal fun prepare(
        kind: DirectoryRequestKind,
        teamID: String?,
        targetID: String? = null,
        localTeamID: String? = null,
        securityAction: TeamSecurityAction? = null,
        fields: JsonObjectBuilder.() -> Unit,
    ): String = synchronized(storage.monitor) {
        // The checks run in a fixed order: no pending request, readiness, team lookup, invite
        // role. The body is then built and saved last, so any exception from fields leaves the
        // stored state unchanged.
        val checked = storage.load()
        check(checked.pending == null) {
            "上一笔操作结果尚未确认，请先续取；不能换内容重试"
        }
        check(
            !checked.requiresRecoveryReview &&
                checked.deviceID != null &&
                checked.directory != null,
        ) {
            "请先刷新并核对球队资料"
        }
        val directory = requireNotNull(checked.directory)
        val team = teamID?.let { id ->
            directory.teams.singleOrNull { it.id.equals(id, true) }
                ?: error("请先核对球队成员关系")
        }
        // A teamless invite has a null team, so this require fails as well.
        if (kind == DirectoryRequestKind.invite) require(team?.role == TeamRole.admin) {
            "当前角色不能邀请成员"
        }
        // Each prepared request gets a fresh random ID. Retries of the same request through
        // sendPending reuse it, since the pending request is stored unchanged.
        val operationID = UUID.randomUUID().toString()
        val body = buildJsonObject {
            put("operationID", operationID)
            fields()
        }
        // The captured recovery epoch and team access epoch are what sendPending compares after
        // its own refresh, and any earlier failure is cleared.
        storage.save(
            checked.copy(
                pending = PendingDirectoryRequest(
                    kind = kind,
                    body = body,
                    recoveryEpoch = directory.recoveryEpoch,
                    teamID = teamID,
                    accessEpoch = team?.accessEpoch,
                    targetID = targetID,
                    localTeamID = localTeamID,
                    securityAction = securityAction,
                ),
                lastFailure = null,
            ),
        )
        operationID
    }

    // Throws IllegalStateException when nothing is pending. A refresh or epoch check that fails
    // leaves the pending request in place for a later retry.
    fun sendPending(): DirectoryCompletion = synchronized(storage.monitor) {
        val pending = checkNotNull(storage.load().pending) { "没有待处理操作" }
        val freshDirectory = refreshLocked()
        val refreshed = storage.load()
        check(
            !refreshed.requiresRecoveryReview &&
                pending.recoveryEpoch == freshDirectory.recoveryEpoch,
        ) {
            "服务恢复代次已变化，旧操作已保留，请先核对"
        }
        // A teamless request, or a team no longer listed, yields null and skips the access epoch
        // comparison.
        val priorTeam = freshDirectory.teams.singleOrNull {
            it.id.equals(pending.teamID, true)
        }
        check(
            priorTeam == null ||
                priorTeam.accessEpoch == pending.accessEpoch,
        ) {
            "球队访问代次已变化，旧操作已保留，请先核对"
        }
        // Clearing an old failure before sending means lastFailure afterwards describes only this
        // attempt.
        if (refreshed.lastFailure != null) {
            storage.save(refreshed.copy(lastFailure = null))
        }
        val response = try {
            client.send(pending)
        } catch (failure: TeamServiceFault) {
            // Reloads instead of reusing refreshed, then records the failure against this
            // operation ID. The request stays pending, so it can only be resent or archived.
            val current = storage.load()
            storage.save(
                current.copy(
                    requiresRecoveryReview = current.requiresRecoveryReview ||
                        failure.requiresRecoveryReview,
                    lastFailure = DirectoryFailure(
                        operationID = pending.id,
                        status = failure.status,
                        code = failure.code,
                    ),
                ),
            )
            throw failure
        }
        val completion = DirectoryCompletion(pending, response)
        // Create and invite completions are retained as secrets; fixed invitations are tracked
        // separately below.
        val keepSecret = pending.kind == DirectoryRequestKind.create ||
            pending.kind == DirectoryRequestKind.invite
        var nextProfiles = refreshed.profiles
        if (pending.kind == DirectoryRequestKind.roster) {
            val detail = TeamDirectoryJson.format.decodeFromJsonElement<SharedTeamDetail>(response)
            val teamID = detail.team.id.appleUUID()
            val cached = refreshed.profiles[teamID]
            // A roster response older than the cache is ignored, although the send still
            // completes.
            if (cached == null || detail.team.revision >= cached.profile.revision) {
                nextProfiles = refreshed.profiles + (
                    teamID to CachedTeamRoster(
                        profile = detail.team,
                        memberID = detail.memberID,
                        accessEpoch = pending.accessEpoch,
                        recoveryEpoch = pending.recoveryEpoch,
                    )
                    )
            }
        }
        // The success state is built in stages and saved once at the end, so all of these changes
        // land together.
        val completed = refreshed.copy(
            pending = null,
            lastCompletion = completion,
            retainedSecrets = if (keepSecret) {
                refreshed.retainedSecrets + completion
            } else {
                refreshed.retainedSecrets
            },
            profiles = nextProfiles,
            bindings = if (pending.kind == DirectoryRequestKind.create && pending.localTeamID != null) {
                refreshed.bindings + SharedTeamBinding(
                    localTeamID = pending.localTeamID,
                    cloudTeamID = response.getValue("teamID").jsonPrimitive.content.appleUUID(),
                )
            } else {
                refreshed.bindings
            },
            lastFailure = null,
        )
        val recoverable = if (pending.kind == DirectoryRequestKind.create) {
            val recoveryToken = pending.body["recoveryToken"]?.jsonPrimitive?.content
            val recoveryVersion = response["recoveryVersion"]?.jsonPrimitive?.longOrNull
            // A recovery card is added only when both values are present and the version is
            // positive. The team name is trimmed here, while applyDirectory builds cards from the
            // untrimmed name.
            if (recoveryToken != null && recoveryVersion != null && recoveryVersion > 0) {
                completed.copy(
                    recoveryCards = completed.recoveryCards + SavedManagementCard(
                    teamID = response.getValue("teamID").jsonPrimitive.content.appleUUID(),
                    teamName = pending.body.getValue("name").jsonPrimitive.content.trim(),
                    token = recoveryToken,
                    version = recoveryVersion,
                ),
                )
            } else completed
        } else completed
        val finalized = if (pending.kind == DirectoryRequestKind.security) {
            recoverable.applyingSecurity(pending, response)
        } else recoverable
        val afterFixedShell = if (pending.kind == DirectoryRequestKind.fixedInvite) {
            // Keyed by team, so a rotated fixed invitation replaces the earlier one for that team.
            val invitation = TeamDirectoryJson.format.decodeFromJsonElement<FixedTeamInvitation>(response)
            finalized.copy(
                fixedInvitations = finalized.fixedInvitations + (invitation.teamID.appleUUID() to invitation),
            )
        } else finalized
        val afterRevoke = if (pending.kind == DirectoryRequestKind.revoke) {
            // Removes any team's cached fixed invitation whose ID matches the revoked target,
            // ignoring case.
            afterFixedShell.copy(
                fixedInvitations = afterFixedShell.fixedInvitations.filterNot { (_, latest) ->
                    latest.invitation.invitationID.equals(pending.targetID, true)
                },
            )
        } else {
            afterFixedShell
        }
        storage.save(afterRevoke)
        completion
    }

    /**
     * Moves the pending request into the reviewed requests after a definite 409 conflict for
     * the same operation, so a new operation can be prepared.
     */
    fun keepRejectedAsDraft(operationID: String) {
        synchronized(storage.monitor) {
            val state = storage.load()
            val pending = requireNotNull(state.pending)
            val failure = requireNotNull(state.lastFailure)
            require(
                pending.id == operationID &&
                    failure.operationID == operationID &&
                    failure.status == 409 &&
                    failure.code in setOf(
                        "roster_conflict",
                        "revision_conflict",
                        "identity_conflict",
                        "admin_limit",
                        "last_admin",
                        "last_admin_device",
                        "capacity",
                    ),
            ) { "这笔操作结果尚未明确，不能更换编号" }
            storage.save(
                state.copy(
                    pending = null,
                    lastFailure = null,
                    reviewedRequests = state.reviewedRequests + ReviewedDirectoryRequest(pending, failure),
                ),
            )
        }
    }

    /**
     * Archives a confirmed, definitely rejected pending request into the reviewed requests;
     * refused while a recovery review is required.
     */
    fun archiveRejectedOperation(operationID: String, confirmed: Boolean) {
        // Needs explicit confirmation and one of the listed statuses, such as 410. The failure
        // code is not checked, and a required recovery review refuses the archive.
        synchronized(storage.monitor) {
            val state = storage.load()
            val pending = requireNotNull(state.pending)
            val failure = requireNotNull(state.lastFailure)
            require(
                confirmed &&
                    pending.id == operationID &&
                    failure.operationID == operationID &&
                    !state.requiresRecoveryReview &&
                    failure.status in setOf(400, 403, 404, 409, 410, 413, 426),
            ) { "操作结果不明或需恢复核对，不能归档重做" }
            storage.save(
                state.copy(
                    pending = null,
                    lastFailure = null,
                    reviewedRequests = state.reviewedRequests + ReviewedDirectoryRequest(pending, failure),
                ),
            )
        }
    }

    // Length counts UTF-16 chars, so 80 is the most allowed. Any control character below code 32,
    // or DEL, fails the check.
    private fun label(value: String) {
        require(value.isNotBlank() && value.length <= 80 && value.none { it.code < 32 || it.code == 127 }) {
            "请核对名称或成员称呼"
        }
    }
}
