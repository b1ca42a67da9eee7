/*
 * Runs the live-view client and the launch screen client over HTTP against local stub servers.
 * MemoryLiveStorage keeps the live bindings in memory, so each test starts with none.
 */
package cc.soldera.core

import cc.soldera.stubs.LaunchScreenStub
import cc.soldera.stubs.LiveServiceStub
import java.util.UUID
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Bindings are held only in memory, and each save replaces the whole list.
 */
class MemoryLiveStorage : LiveCredentialStorage {
    override val monitor = Any()
    private var saved = listOf<LiveBinding>()
    override fun load() = saved
    override fun save(bindings: List<LiveBinding>) { saved = bindings }
}

class LiveAndLaunchTest {
    private fun team(id: String) = Team(id, id, (1..9).map { Player("$id$it", "$id$it", "$it") })

    @Test fun aLiveSessionStartsSyncsANewerRevisionAndCloses() = LiveServiceStub().use { stub ->
        val live = StandaloneLive(MemoryLiveStorage(), LiveHttpTransport(stub.url, allowLoopbackHttp = true))
        val game = MatchFactory.create(UUID.randomUUID().toString(), team("h"), team("a"), Rules())
        live.start(game)
        live.synchronize(mapOf(game.id to game))
        // After start and a synchronize, the game has a live URL, whose last path segment is the
        // stub's snapshot code.
        val url = requireNotNull(live.url(game.id))
        // The QR result is unused, so this line only checks that building it does not throw.
        liveViewQr(url)
        val code = url.substringAfterLast('/')
        assertEquals(game.revision, stub.snapshot(code)!!.getValue("revision").jsonPrimitive.long)
        val next = MatchEngine.apply(game, Command("pitch", PitchAction.ball, at = 1_000))
        live.synchronize(mapOf(game.id to next))
        assertEquals(next.revision, stub.snapshot(code)!!.getValue("revision").jsonPrimitive.long)
        // After a synchronize, the binding records the revision the service acknowledged.
        assertEquals(next.revision, live.bindings().single().ackRevision)
        live.close(game.id)
        // The closed game is synchronized once more, and afterwards the stub has no snapshot and
        // no binding remains.
        live.synchronize(mapOf(game.id to next))
        assertNull(stub.snapshot(code))
        assertEquals(emptyList<LiveBinding>(), live.bindings())
    }

    @Test fun theLaunchConfigurationIsFetchedAndOneOutsideItsScheduleIsNotShown() = LaunchScreenStub().use { stub ->
        val transport = LaunchScreenHttpTransport(stub.url, allowLoopbackHttp = true)
        val now = System.currentTimeMillis()
        val shown = LaunchScreenConfiguration.decode(transport.configuration())
        assertEquals(stub.message to stub.revision, shown.message to shown.revision)
        assertTrue(shown.isInSchedule(now))
        assertEquals(stub.image!!.toList(), transport.image(shown.backgroundImage!!).toList())
        // Moving the start one day past now puts now outside the schedule.
        stub.configure(startsAt = now + 86_400_000)
        assertFalse(LaunchScreenConfiguration.decode(transport.configuration()).isInSchedule(now))
    }
}
