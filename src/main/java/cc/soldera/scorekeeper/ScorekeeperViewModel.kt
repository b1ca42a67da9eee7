package cc.soldera.scorekeeper

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cc.soldera.core.Command
import cc.soldera.core.CorrectionDraft
import cc.soldera.core.Game
import cc.soldera.core.GameMode
import cc.soldera.core.IncomingTeamLink
import cc.soldera.core.IncomingTeamLinkKind
import cc.soldera.core.LaunchScreenHttpTransport
import cc.soldera.core.LiveHttpTransport
import cc.soldera.core.MatchEngine
import cc.soldera.core.MatchFactory
import cc.soldera.core.Roster
import cc.soldera.core.Rules
import cc.soldera.core.Team
import cc.soldera.core.TeamCredentialProvider
import cc.soldera.core.TeamDeviceReconnector
import cc.soldera.core.TeamDirectoryClient
import cc.soldera.core.TeamDirectorySession
import cc.soldera.core.TeamHttpTransport
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch

/**
 * The app's state for MainActivity and its screens. ViewModelProvider's default factory builds it
 * from the Application; the data pipeline, write paths and launch state live here.
 */
class ScorekeeperViewModel(application: Application) : AndroidViewModel(application) {
    private val settings = application.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * The launch-screen service address setting (for example
     * http://127.0.0.1:8093/api/v3/app/launch-screen); unset means the production host.
     */
    private val launchScreenAddress: String? = settings.getString("launchScreenAddress", null)

    /**
     * The team-service address setting (for example http://127.0.0.1:8091/api/v3); unset means the
     * production host, which also serves the launch screen.
     */
    private val teamServiceAddress: String? = settings.getString("teamServiceAddress", null)

    /**
     * The live service address setting (for example http://127.0.0.1:8092/livestreaming/novideo);
     * unset means the production host.
     */
    private val liveServiceAddress: String? = settings.getString("liveServiceAddress", null)

    var appAppearance by mutableStateOf(settings.getString("appearance", null) ?: "system"); private set
    var showPracticeGuidance by mutableStateOf(settings.getBoolean("practiceGuidance", true)); private set
    var showRuleExamples by mutableStateOf(settings.getBoolean("ruleExamples", true)); private set

    private val database = LocalDatabase.open(application)
    val repository = GameRepository(database)
    internal val live = AndroidLive(
        application, repository, viewModelScope, { recoveryRequired },
        liveServiceAddress?.let { LiveHttpTransport(it, allowLoopbackHttp = true) } ?: LiveHttpTransport(),
    )

    private val vault = CredentialVault(application)
    private val teamCredentials = VaultTeamCredentials(vault, application.noBackupFilesDir)
    private val teamDirectory = TeamDirectoryFile(File(application.noBackupFilesDir, "team-directory"), vault::stableEncryptionSecret)
    private val deviceLabel = Build.MODEL.take(80).ifBlank { "Android" }

    /** The team service at its address setting (unset: the production host), sending [credentials]' token. */
    private fun teamTransport(credentials: TeamCredentialProvider) =
        teamServiceAddress?.let { TeamHttpTransport(it, credentials, allowLoopbackHttp = true) }
            ?: TeamHttpTransport("https://app-host.example/api/v3", credentials)

    val sharing = AndroidTeamSharing(
        repository,
        TeamDirectorySession(
            TeamDirectoryClient(teamTransport(teamCredentials)),
            teamDirectory,
            deviceLabel,
            // A reconnect enrolls with its rotation's new token before the device takes it as its own.
            TeamDeviceReconnector(teamCredentials, teamDirectory, { token -> teamTransport(object : TeamCredentialProvider { override fun token() = token!! }) }, deviceLabel)::reconnect,
            { teamCredentials.pendingReconnect() != null },
        ),
    )

    private var sharedLiveHeartbeat: Job? = null

    var liveForeground = false
        set(value) {
            field = value; live.setForeground(value)
            // While in the foreground, the shared live games this device scores get their heartbeat
            // every minute; the service keeps one open for ten minutes past the last.
            sharedLiveHeartbeat?.cancel()
            sharedLiveHeartbeat = if (value) viewModelScope.launch { while (true) { runCatching { sharing.maintainSharedLive() }; delay(60_000L) } } else null
        }

    val launchRepository = AndroidLaunchRepository(
        application,
        launchScreenAddress?.let { LaunchScreenHttpTransport(it, allowLoopbackHttp = true) }
            ?: LaunchScreenHttpTransport(),
    )
    // The launch screen's time counts from the model's creation, so a recreated activity does not
    // start it over.
    private val launchStartedAt = SystemClock.elapsedRealtime()
    private var launchRefreshed = false
    var launchDismissed by mutableStateOf(false); private set

    var recoveryRequired by mutableStateOf(false)
    var incomingTeamLink by mutableStateOf<IncomingTeamLink?>(null); private set
    var incomingLinkVisible by mutableStateOf(false); private set
    /** The sharing page opened for the incoming join link, kept by the team session until it closes. */
    var incomingSharingVisible by mutableStateOf(false); private set

    var error by mutableStateOf<String?>(null)
    var busy by mutableStateOf(false)
    var loading by mutableStateOf(true)

    var rosters by mutableStateOf<List<Team>>(emptyList())
    var teams by mutableStateOf<List<Team>>(emptyList())
    var games by mutableStateOf<List<Game>>(emptyList())
    var currentTeamID by mutableStateOf(settings.getString("currentTeamID", null)); private set
    private var openGameID by mutableStateOf<String?>(null)

    /** The practice game: kept here in memory only, since Room never holds it and the pipeline replaces [games]. */
    var practiceGame by mutableStateOf<Game?>(null); private set

    init {
        viewModelScope.launch { SecretPreloader(application).preload() }
        viewModelScope.launch {
            combine(repository.teams, repository.games, SnapshotCombiner(GameSnapshotDecoder())::invoke)
                .flowOn(Dispatchers.Default)
                .catch(RecoveryHandler(this@ScorekeeperViewModel)::invoke)
                .collect(StateCollector(this@ScorekeeperViewModel))
        }
    }

    fun refreshLaunchOnce() {
        if (launchRefreshed) return
        launchRefreshed = true
        // A failed fetch keeps the stored or bundled launch screen.
        viewModelScope.launch { runCatching { launchRepository.refresh() } }
    }

    fun dismissLaunch() { launchDismissed = true }

    fun launchDeadline(displayDurationMs: Int): Long = launchStartedAt + displayDurationMs

    fun receiveTeamLink(link: String) {
        runCatching { IncomingTeamLink.parse(link) }
            .onSuccess { incomingTeamLink = it; incomingLinkVisible = true }
            .onFailure { error = it.message ?: "请使用有效的球队邀请或配对链接" }
    }

    internal fun resumeTeamLink() {
        incomingLinkVisible = false
        val link = incomingTeamLink ?: return
        commit { incomingTeamLink = sharing.retainIncomingLink(link); incomingSharingVisible = link.kind == IncomingTeamLinkKind.join }
    }

    fun closeIncomingSharing() {
        val link = incomingTeamLink ?: return
        incomingSharingVisible = false
        incomingTeamLink = null
        commit { sharing.consumeIncomingLink(link.id) }
    }

    fun dismissTeamLink() { incomingLinkVisible = false; incomingTeamLink = null }

    fun dismissError() { error = null }

    fun rememberCurrentTeam(id: String?) {
        currentTeamID = id
        settings.edit().putString("currentTeamID", id).apply()
    }

    fun setAppearance(value: String) { appAppearance = value; settings.edit().putString("appearance", value).apply() }

    fun setPracticeGuidance(value: Boolean) { showPracticeGuidance = value; settings.edit().putBoolean("practiceGuidance", value).apply() }

    fun setRuleExamples(value: Boolean) { showRuleExamples = value; settings.edit().putBoolean("ruleExamples", value).apply() }

    fun importAppleBackup(bytes: ByteArray, done: (AppleImportReceipt) -> Unit) = commit { done(importAppleBackupReceipt(bytes)) }

    fun importRosters(rosters: List<Team>, done: () -> Unit) = commit { repository.importRosters(rosters); done() }

    suspend fun appleBackupSummaries(): List<AppleBackupSummary> = repository.appleBackupSummaries()

    suspend fun appleBackupBytes(id: String, original: Boolean): ByteArray = repository.exportAppleBackup(id, original)

    fun open(gameID: String) { openGameID = gameID }

    /** The game the workbench shows, or null for the home. */
    val openedGame: Game? get() = practiceGame?.takeIf { it.id == openGameID } ?: games.firstOrNull { it.id == openGameID }

    /** Opens a new practice game between two sample rosters; it is never saved. */
    fun startPractice() {
        val game = MatchFactory.create(
            UUID.randomUUID().toString(),
            Team(UUID.randomUUID().toString(), "主队", Roster.parse(sampleRoster)),
            Team(UUID.randomUUID().toString(), "客队", Roster.parse(sampleRoster), isOpponent = true),
            Rules(GameMode.standard),
            practice = true,
        )
        practiceGame = game
        open(game.id)
    }

    fun closeGame() { openGameID = null }

    /** Puts a game the repository or the engine returned in place of the listed copy. */
    fun accept(game: Game) {
        if (game.practice) { practiceGame = game; return }
        games = if (games.any { it.id == game.id }) games.map { if (it.id == game.id) game else it } else listOf(game) + games
    }

    /** Records [command] in the open game; [done] runs once it is saved. */
    fun command(command: Command, baseRevision: Long? = null, done: () -> Unit) =
        commit { CommandRunner(this, openGame(), baseRevision, command, done).run() }

    /** Takes back the open game's last record: the repository's history for saved games, the engine's for practice. */
    fun undo() = commit { openGame().let { accept(if (it.practice) undoGame(it) else repository.undo(it.id, it.revision)) } }

    fun redo() = commit { openGame().let { accept(if (it.practice) redoGame(it) else repository.redo(it.id, it.revision)) } }

    fun correct(index: Int, replacement: Command, reason: String, acceptContext: Boolean, baseRevision: Long? = null, done: () -> Unit) =
        commit { CorrectionRunner(this, openGame(), baseRevision, index, replacement, reason, acceptContext, done).run() }

    fun saveCorrectionDraft(draft: CorrectionDraft) = commit { repository.saveCorrectionDraft(draft) }

    fun discardCorrectionDraft(gameID: String, done: () -> Unit) = commit { repository.discardCorrectionDraft(gameID); done() }

    /** Commits a correction draft of the open game; [done] runs once it is saved. */
    fun saveCorrection(draft: CorrectionDraft, done: () -> Unit) = commit {
        val game = openGame()
        accept(if (game.practice) commitCorrection(game, draft) else repository.saveCorrection(draft))
        done()
    }

    fun deleteGame(game: Game) = commit { repository.deleteGame(game.id, game.revision) }

    fun swapOpeningSides(game: Game) = commit {
        accept(if (game.practice) MatchEngine.apply(game, Command("swap")) else repository.command(game.id, Command("swap"), game.revision))
    }

    fun createTeam(name: String, roster: String, done: () -> Unit) = commit { repository.createTeam(name, roster); done() }

    fun updateRoster(team: Team, done: () -> Unit) = commit { repository.updateRoster(team); done() }

    /** Saves the set-up [game] and opens it (see [createPreparedGame]). */
    fun startPreparedGame(game: Game, done: () -> Unit) = commit { createPreparedGame(game, done) }

    /** Completes the pending scheduled game with the set-up [candidate] and opens it. */
    fun configureScheduledGame(candidate: Game, baseRevision: Long, done: () -> Unit) = commit {
        val configured = repository.configureScheduledGame(candidate, baseRevision)
        accept(configured)
        open(configured.id)
        done()
    }

    private fun openGame() = checkNotNull(openedGame) { "比赛已不存在" }

    private fun commit(block: suspend () -> Unit) {
        busy = true
        viewModelScope.launch { CommitRunner(block, this@ScorekeeperViewModel).run() }
    }

    override fun onCleared() = database.close()
}
