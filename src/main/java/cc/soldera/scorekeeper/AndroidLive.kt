/*
 * Keeps a live-broadcast coordinator in step with locally stored games and exposes its state to
 * Compose. Sync requests from foreground ticks or user actions go through a conflated channel to
 * one loop. That loop and the start, close and retry actions all hold the same mutex, so
 * coordinator calls never overlap. Each call refreshes bindings, messages, URLs and error
 * afterwards.
 */
package cc.soldera.scorekeeper

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cc.soldera.core.Game
import cc.soldera.core.LiveBinding
import cc.soldera.core.LiveHttpTransport
import cc.soldera.core.StandaloneLive
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class AndroidLive(
    context: Context,
    private val local: GameRepository,
    private val scope: CoroutineScope,
    private val recoveryRequired: () -> Boolean,
    transport: LiveHttpTransport,
) {
    private val vault = CredentialVault(context.applicationContext)
    /**
     * Credentials live in a file under the no-backup directory, encrypted with the vault's stable
     * secret.
     */
    private val coordinator = StandaloneLive(
        LiveCredentialFile(
            File(context.noBackupFilesDir, "standalone-live"),
            vault::stableEncryptionSecret
        ),
        transport
    )
    private val mutex = Mutex()
    // Conflated: pending sync requests collapse into a single one.
    private val requests = Channel<Unit>(Channel.CONFLATED)
    private var ticker: Job? = null
    /**
     * Each of these state fields is written only by execute, after the IO work returns.
     */
    var bindings by mutableStateOf<List<LiveBinding>>(emptyList()); private set
    var messages by mutableStateOf<Map<String, String>>(emptyMap()); private set
    var urls by mutableStateOf<Map<String, String>>(emptyMap()); private set
    var error by mutableStateOf<String?>(null); private set
    var busy by mutableStateOf(false); private set

    init {
        scope.launch {
            // One sync runs per received signal; the loop ends only when the channel closes or the
            // scope is cancelled.
            for (ignored in requests) mutex.withLock {
                execute {
                    // Takes a single snapshot of stored games keyed by id; with duplicate ids, the
                    // last one wins.
                    val games = local.games.first().map(GameRepository::decode).associateBy { it.id }
                    coordinator.synchronize(games, recoveryRequired())
                }
            }
        }
    }

    private suspend fun execute(action: suspend () -> Unit) {
        busy = true
        try {
            // URLs are collected only for bound games whose coordinator URL is non-null.
            val result = withContext(Dispatchers.IO) {
                action()
                val currentBindings = coordinator.bindings()
                Triple(
                    currentBindings,
                    coordinator.messages.toMap(),
                    currentBindings.mapNotNull { binding: LiveBinding -> coordinator.url(binding.gameID)?.let { binding.gameID to it } }.toMap()
                )
            }
            bindings = result.first
            messages = result.second
            urls = result.third
            error = coordinator.credentialError
        } catch (failure: CancellationException) {
            throw failure
        } catch (_: Exception) {
            error = "直播状态未能确认，原本机比赛和凭证已保留；请重试或重启 App 核对。"
            urls = emptyMap()
        } finally {
            busy = false
        }
    }

    /**
     * This never suspends; several calls made before the loop picks one up collapse into a single
     * sync.
     */
    fun requestSync() { requests.trySend(Unit) }

    /**
     * Every call syncs once at once; when active, it then syncs every 10 s, so 30 s in the
     * foreground gives about three extra syncs.
     */
    fun setForeground(active: Boolean) {
        ticker?.cancel()
        ticker = null
        requestSync()
        if (active) ticker = scope.launch {
            while (isActive) { delay(10_000L); requestSync() }
        }
    }

    /**
     * The follow-up sync is requested after the lock is released, so the loop can then acquire it.
     */
    fun start(game: Game) { scope.launch { mutex.withLock { execute { coordinator.start(game) } }; requestSync() } }
    fun close(id: String) { scope.launch { mutex.withLock { execute { coordinator.close(id) } }; requestSync() } }
    fun retry(id: String) { scope.launch { mutex.withLock { execute { coordinator.retry(id) } }; requestSync() } }
    suspend fun prepareForRestore() { withContext(Dispatchers.IO) { coordinator.prepareForRestore() } }
}
