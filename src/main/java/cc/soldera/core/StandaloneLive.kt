/*
 * Keeps a live text broadcast binding for each game in credential storage and pushes game
 * snapshots to a remote endpoint through the transport. start stores a binding with a random
 * token. synchronize walks the stored bindings: it creates the remote stream on the first POST,
 * then uploads or refreshes snapshots, and deletes bindings marked closing. close and
 * prepareForRestore only mark bindings closing, so the actual deletion happens on a later
 * synchronize. Storage work runs under storage.monitor, and the generation counter lets a restore
 * invalidate a synchronize pass that is already in flight.
 */
package cc.soldera.core

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class StandaloneLive(private val storage: LiveCredentialStorage, private val transport: LiveTransport, private val now: () -> Long = System::currentTimeMillis) {
    /**
     * Set only when a save fails and never reset here; while set, url returns null and start,
     * close and synchronize refuse to proceed.
     */
    var credentialError: String?=null; private set
    /**
     * Latest user-facing status text, keyed by game ID.
     */
    val messages = mutableMapOf<String,String>()
    fun bindings(): List<LiveBinding> = synchronized(storage.monitor){storage.load()}
    /**
     * Incremented by prepareForRestore; synchronize records it before a request and compares
     * afterwards.
     */
    private val generation = AtomicInteger(0)
    /**
     * A link exists only for exactly one open, unexpired binding that already has a server code; a
     * null expiresAt counts as never expiring.
     */
    fun url(id:String): String? = synchronized(storage.monitor){ if(credentialError!=null) null else storage.load().singleOrNull { it.gameID==id && !it.closing && (it.expiresAt?:Long.MAX_VALUE)>now() }?.code?.let { "https://app.example/livestreaming/novideo/$it" } }
    private fun save(next: List<LiveBinding>) { try { storage.save(next) } catch (e: Exception) { credentialError = "直播凭证保存结果未确认，请重启 App 核对；当前不会继续上传"; throw e } }
    /**
     * Replaces any stored binding with the same game ID by filtering it out and appending the new
     * one.
     */
    private fun update(binding: LiveBinding) = save(storage.load().filterNot { it.gameID==binding.gameID } + binding)
    fun start(game: Game) = synchronized(storage.monitor) {
        check(credentialError==null); require(!game.practice&&!game.isScheduled&&!game.isFinal&&game.home.source!="shared"&&game.away.source!="shared"){"仅进行中的独立正式比赛可以开启文字直播"}
        // The projection result is discarded, but if building it throws, no binding is stored.
        check(storage.load().none { it.gameID==game.id }){"本场已有直播状态，请先核对"}; LiveProjection.create(game)
        // 32 random bytes become a 64-character hex token; the binding has no code until
        // synchronize's first POST returns one.
        val token=ByteArray(32).also{SecureRandom().nextBytes(it)}.joinToString(""){"%02x".format(it)}; update(LiveBinding(gameID=game.id, createdAt=now(), token=token)); messages[game.id]="正在开启直播…"
    }
    /**
     * Returns the cleared retry time, or null, so the deletion is attempted on the next pass
     * without waiting for backoff.
     */
    fun close(id:String): Long? = synchronized(storage.monitor) { check(credentialError==null); storage.load().singleOrNull { it.gameID==id }?.let { update(it.copy(closing=true, blocked=false)); retryAt.remove(id) } }
    fun retry(id:String): Long? = synchronized(storage.monitor) { retryAt.remove(id) }
    /**
     * The generation bump happens outside the lock so an in-flight pass sees the restore once its
     * request returns.
     */
    fun prepareForRestore() { generation.incrementAndGet(); synchronized(storage.monitor) { save(storage.load().map { it.copy(closing=true, blocked=false) }); retryAt.clear(); failures.clear() } }
    private val failures=mutableMapOf<String,Int>(); private val retryAt=mutableMapOf<String,Long>()
    fun synchronize(games: Map<String,Game>, recoveryRequired:Boolean=false) { synchronized(storage.monitor) {
        if (credentialError!=null || recoveryRequired) return
        for (seed in storage.load()) {
            if (credentialError!=null) return
            // Reloads each binding because earlier iterations may have changed or removed it.
            var binding = storage.load().singleOrNull { it.gameID==seed.gameID } ?: continue
            // Blocked bindings stay skipped until close clears the flag.
            if(binding.blocked || (retryAt[binding.gameID]?:0L)>now()) continue
            val startedGeneration=generation.get()
            try {
                if ((binding.expiresAt?:Long.MAX_VALUE)<=now()) { save(storage.load().filterNot { it.gameID==binding.gameID }); messages[binding.gameID]="直播已过期，旧链接不再可用"; continue }
                val game = games[binding.gameID]
                if (game==null && !binding.closing) { binding=binding.copy(closing=true); update(binding) }
                // Without a code, the creation requestID identifies the stream to delete.
                if (binding.closing) { transport.send("DELETE", binding.code, binding.token, if (binding.code==null) buildJsonObject{put("requestID",binding.requestID)} else null); save(storage.load().filterNot { it.gameID==binding.gameID }); messages[binding.gameID]="直播已关闭，云端直播资料已删除"; continue }
                // The hex digest detects content changes that keep the same revision.
                val snapshot = LiveProjection.create(requireNotNull(game)); val digest=MessageDigest.getInstance("SHA-256").digest(snapshot.toString().toByteArray()).joinToString(""){"%02x".format(it)}
                if (binding.code==null) {
                    val reply = requireNotNull(transport.send("POST", null, binding.token, buildJsonObject{put("requestID",binding.requestID);put("createdAt",binding.createdAt);put("snapshot",snapshot)}))
                    // If a close or restore happened during the POST, the binding is marked
                    // closing and deleted on a later pass.
                    binding = binding.copy(code=reply.code, closing=isClosingOrStale(binding, startedGeneration)); update(binding)
                    if (binding.closing) continue
                }
                // For example, an acknowledged revision 5 against local revision 4 blocks the
                // binding.
                val recoveredVersionMismatch=(binding.ackRevision!=null && (game.revision<binding.ackRevision || (game.revision==binding.ackRevision && binding.ackDigest!=digest)))
                if (recoveredVersionMismatch) { binding=binding.copy(blocked=true); update(binding); messages[binding.gameID]="本机资料与已发布版本不一致，请关闭直播后重新开启"; continue }
                // An already acknowledged snapshot is only refreshed; anything else is uploaded in full
                val verified = binding.ackRevision==game.revision && binding.ackDigest==digest
                val sent = requireNotNull(transport.send(if(verified)"POST" else "PUT", binding.code, binding.token, if(verified)null else snapshot))
                // Mismatches throw IllegalStateException, which is retried rather than treated as
                // terminal.
                if (sent.code != binding.code || sent.revision != game.revision || sent.expiresAt<sent.serverTime) throw IllegalStateException("直播响应不一致")
                // Lifetime is taken from server times and added to the local clock; serverTime
                // 1000 and expiresAt 3601000 give now()+3600000.
                binding = binding.copy(ackRevision=game.revision, ackDigest=digest, lastSync=now(), expiresAt=now()+(sent.expiresAt-sent.serverTime), closing=isClosingOrStale(binding, startedGeneration)); update(binding); failures.remove(binding.gameID); retryAt.remove(binding.gameID)
                messages[binding.gameID]= if (game.isFinal) "终场已同步 · 一小时后删除" else "已同步 · 网页每 10 秒刷新"
            } catch (e: Exception) {
                if (credentialError!=null) return
                // A close or restore during a failed request turns into a pending close instead of
                // a backoff.
                if (isClosingOrStale(binding, startedGeneration) && !binding.closing) { update(binding.copy(closing=true, blocked=false)); retryAt.remove(binding.gameID); continue }
                if (e is LiveFault && e.status in setOf(404,410)) { save(storage.load().filterNot { it.gameID==binding.gameID }); messages[binding.gameID]="直播已关闭或过期，旧链接不再可用"; continue }
                // Exponential backoff, capped at 60 seconds
                val count=(failures[binding.gameID]?:0)+1; failures[binding.gameID]=count; retryAt[binding.gameID]=now()+(60L.coerceAtMost(1L shl count.coerceAtMost(6))*1000L)
                // requireNotNull failures throw IllegalArgumentException, so a null reply is also
                // terminal.
                val terminal = e is LiveFault && e.status in setOf(400,401,403,409,413,415) || e is IllegalArgumentException
                if (terminal) { binding=binding.copy(blocked=true); update(binding) }
                messages[binding.gameID]= if (terminal) "直播同步未确认，请关闭后重新开启；本机比赛已保留" else "待同步，请联网后重试；本机比赛已保留"
            }
        }
    } }
    // True when the binding is closing, a restore started meanwhile, or the stored binding was marked closing
    private fun isClosingOrStale(binding: LiveBinding, started: Int): Boolean = binding.closing || generation.get()!=started || storage.load().singleOrNull { it.gameID==binding.gameID }?.closing==true
}
