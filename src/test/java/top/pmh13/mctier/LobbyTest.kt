/*
 * Tests MctierRepository directly, without UI, with two or more members joining one lobby through
 * a SignalingServerStub that reports version "2.0". Each member is a repository on the application
 * context, pointed at that server with its own name and MTU 1300. joined() joins members one after
 * another and waits for each lobby before the next, so the first is the host. The tests cover
 * membership, chat and host tools, refusal of an incompatible server, failed joins and public
 * lobby listing, checking results by polling each member's state.
 */
package top.pmh13.mctier

import androidx.test.core.app.ApplicationProvider
import easytier.EasyTierNode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.pmh13.mctier.stubs.SignalingServerStub

/** Two members in one run, through the signaling stand-in and the network-core stand-in. */
@RunWith(RobolectricTestRunner::class)
class LobbyTest {
    private val server = SignalingServerStub("2.0").apply { start() }

    @After fun stop() = server.stop()

    private fun member(name: String) = MctierRepository(ApplicationProvider.getApplicationContext()).apply {
        updateSettings(state.value.settings.copy(signalingServer = server.url, name = name, mtu = 1300))
    }

    /**
     * Polls every 20 ms and throws "timed out" once ten seconds have passed.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * Returns the same repositories, in order, so tests can destructure them.
     */
    private fun joined(vararg repos: MctierRepository) = repos.onEach {
        it.joinLobby("room1234", "pass1234")
        waitFor { it.state.value.lobby != null }
    }

    @Test fun membersSeeEachOtherAndChat() {
        val (a, b) = joined(member("alice"), member("bob"))
        waitFor { a.state.value.players.size == 2 }
        assertEquals(listOf("alice", "bob"), b.state.value.players.map { it.name })
        assertEquals(a.state.value.playerId, b.state.value.hostId)
        // Under the test node, virtual addresses fall in the 127.0.0.x range.
        assertTrue(b.state.value.myVirtualIp!!.startsWith("127.0.0."))
        assertEquals(1300, EasyTierNode.config(a.instanceName)!!.mtu)
        assertTrue(a.sendChat("hello"))
        waitFor { b.state.value.chatMessages.any { it.content == "hello" } }
        assertEquals(1, b.state.value.unreadChat)
        a.leaveLobby()
        // Leaving removes the node's configuration. Bob then sees himself as the only player and
        // as the new host.
        assertNull(EasyTierNode.config(a.instanceName))
        waitFor { b.state.value.players.size == 1 && b.state.value.hostId == b.state.value.playerId }
    }

    @Test fun hostToolsReachTheOtherMember() {
        val (a, b) = joined(member("alice"), member("bob"))
        val bobId = b.state.value.playerId!!
        a.setPlayerMuted(bobId, true)
        waitFor { bobId in b.state.value.mutedPlayers }
        // A muted member's sendChat returns false instead of sending.
        assertEquals(false, b.sendChat("blocked"))
        a.setLobbyOptions(5, true, "desc", "pass1234")
        waitFor { b.state.value.lobby?.description == "desc" && b.state.value.maxPlayers == 5 }
        // Passing null for max players clears the limit on the other member too.
        a.setLobbyOptions(null, false, "desc", "pass1234")
        waitFor { b.state.value.maxPlayers == null }
        a.requestRemoteControl(bobId, "bob")
        waitFor { b.state.value.remoteControlRequest?.second == "alice" }
        b.answerRemoteControl(true)
        waitFor { a.state.value.remoteControllingPeer == bobId && b.state.value.remoteControlActiveBy == a.state.value.playerId }
        a.transferHost(bobId)
        waitFor { a.state.value.hostId == bobId }
        b.kickPlayer(a.state.value.playerId!!)
        waitFor { a.state.value.lobby == null }
        // After being kicked by the new host, the reason is recorded as "kicked" in joinError.
        assertEquals("kicked", a.state.value.joinError)
        waitFor { b.state.value.players.size == 1 }
        // The remote control session held by the kicked member no longer shows as active.
        assertNull(b.state.value.remoteControlActiveBy)
    }

    @Test fun oldVersionIsRefused() {
        // A server reporting "99.0" must stop the join before any lobby is set. The version error
        // must name that version.
        SignalingServerStub("99.0").apply { start() }.let { strict ->
            val r = member("carol")
            r.updateSettings(r.state.value.settings.copy(signalingServer = strict.url))
            r.joinLobby("room1234", "pass1234")
            waitFor { r.state.value.versionError != null }
            assertNull(r.state.value.lobby)
            assertTrue(r.state.value.versionError!!.contains("99.0"))
            strict.stop()
        }
    }

    @Test fun badNodeOrServerFailsTheJoin() {
        val r = member("dave")
        // An invalid node id must end the join with an error. Polling connecting waits for the
        // attempt to finish.
        r.joinLobby("room1234", "pass1234", thisJoinNodeId = "not a node")
        waitFor { !r.state.value.connecting }
        assertNotNull(r.state.value.joinError)
        // Port 1 on localhost is expected to refuse the connection, producing an "unreachable"
        // error and leaving no node configuration behind.
        r.joinLobby("room1234", "pass1234", thisJoinSignalingServer = "ws://127.0.0.1:1")
        waitFor { r.state.value.joinError?.contains("unreachable") == true }
        assertNull(EasyTierNode.config(r.instanceName))
    }

    @Test fun plazaListsPublicLobbies() {
        val (a) = joined(member("alice"))
        a.setLobbyOptions(null, true, "come in", "pass1234")
        val r = member("erin")
        // Each poll asks again, then waits 200 ms for the reply, until the list is non-empty.
        waitFor {
            r.fetchPublicLobbies()
            Thread.sleep(200)
            r.state.value.publicLobbies?.isNotEmpty() == true
        }
        val l = r.state.value.publicLobbies!!.single()
        // A plaza entry carries the lobby's password along with the name, description and host
        // name.
        assertEquals(listOf("room1234", "pass1234", "come in", "alice"), listOf(l.lobbyName, l.password, l.description, l.hostName))
    }
}
