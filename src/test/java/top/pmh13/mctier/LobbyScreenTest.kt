/*
 * Tests the lobby screen through MainActivity under Robolectric. The activity's repository joins
 * room1234 first, and each extra member is a separate MctierRepository joining the same lobby
 * through the local SignalingServerStub. The tests cover player actions, lobby settings and the QR
 * poster, chat, and the tools panel. Checks mix UI clicks on the host with assertions on the other
 * members' state. Every helper that waits polls for up to twenty seconds.
 */
package top.pmh13.mctier

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import top.pmh13.mctier.stubs.SignalingServerStub
import top.pmh13.mctier.ui.GameHudOverlay

/** The lobby screen as MainActivity shows it, with the app's repository as host and stand-in members. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class LobbyScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val server = SignalingServerStub().apply { start() }
    private val others = mutableListOf<MctierRepository>()

    @After fun stop() {
        // Extra members leave before the host. The wait on connections follows, as its comment
        // explains.
        others.forEach { it.leaveLobby() }
        rule.activity.repository.leaveLobby()
        // The stand-in's stop() deadlocks with its own onClose while connections are still closing.
        rule.waitUntil(10_000) { server.connections.isEmpty() }
        server.stop()
    }

    private val host get() = rule.activity.repository

    /**
     * Applies the server and the display name before joining. It returns the same repository, so
     * member() can chain from it.
     */
    private fun join(repo: MctierRepository, name: String) = repo.apply {
        updateSettings(state.value.settings.copy(signalingServer = server.url, name = name))
        joinLobby("room1234", "pass1234")
        rule.waitUntil(20_000) { state.value.lobby != null }
    }

    private fun member(name: String) = join(MctierRepository(rule.activity), name).also { others += it }

    /**
     * Settles pending recomposition before every check, so conditions read state after the UI has
     * caught up.
     */
    private fun until(what: () -> Boolean) = rule.waitUntil(20_000) { rule.waitForIdle(); what() }

    private fun toast(text: String) {
        // A timeout is swallowed here so that the following assertEquals can report the toast
        // actually shown against the one expected.
        runCatching { until { ShadowToast.getTextOfLatestToast() == text } }
        assertEquals(text, ShadowToast.getTextOfLatestToast())
    }

    /**
     * Returns null when the clipboard holds nothing. Callers compare it with the expected text.
     */
    private fun clip() = (rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text?.toString()

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    // Low in the bubble, clear of a reply preview at its top.
    private fun longClick(text: String) = rule.onNodeWithText(text).performTouchInput { longClick(percentOffset(0.5f, 0.9f)) }

    private fun send(text: String) {
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithContentDescription("Send").performClick()
    }

    @Test fun playerRowButtonsAndHostActions() {
        join(host, "alice")
        val bob = member("bob")
        val carol = member("carol")
        val bobId = bob.state.value.playerId!!
        until { host.state.value.players.size == 3 && carol.state.value.players.size == 3 }
        // Carol's request is declined and Bob's accepted. Each request is answered only after the
        // host shows it as pending, so the clicks hit the right dialog.
        for ((who, answer) in listOf(carol to "Decline", bob to "Accept")) {
            who.requestRemoteControl(host.state.value.playerId!!, "alice")
            until { host.state.value.remoteControlRequest?.first == who.state.value.playerId }
            click(answer)
        }
        // The decline toast is expected to still be the latest after Bob's request was accepted.
        toast("The remote control request was declined")
        until { bob.state.value.remoteControllingPeer == host.state.value.playerId && host.state.value.remoteControlActiveBy == bobId }
        click("IP: ${bob.state.value.myVirtualIp}")
        assertEquals(bob.state.value.myVirtualIp, clip())
        // Index 0 assumes Bob's row comes first among the rows that have these buttons. Kick index
        // 1 below relies on the same order to reach Carol.
        rule.onAllNodesWithContentDescription("Favorite")[0].performClick()
        until { "bob" in host.state.value.favoritePlayers }
        // "Mute player" sets Bob's volume on the host to 0. The plain "Mute" below is checked on
        // Bob's own list of muted players.
        rule.onAllNodesWithContentDescription("Mute player")[0].performClick()
        until { host.state.value.playerVolumes[bobId] == 0f }
        rule.onAllNodesWithText("Mute")[0].performClick()
        until { bobId in bob.state.value.mutedPlayers }
        rule.onAllNodesWithText("Kick")[1].performClick()
        click("Confirm")
        until { carol.state.value.lobby == null && host.state.value.players.size == 2 }
        // With Carol gone, Make Host is expected to target Bob, and both sides must agree on the
        // new host id.
        click("Make Host")
        click("Confirm")
        until { bob.state.value.hostId == bobId && host.state.value.hostId == bobId }
    }

    @Test fun lobbySettingsAndQrPoster() {
        join(host, "alice")
        val bob = member("bob")
        // Typed values are checked on Bob's side, after Save settings, to show they were sent to
        // the other member.
        rule.onNodeWithText("Max players").performTextInput("8")
        click("Public lobby")
        rule.onNodeWithText("Description").performTextInput("fun")
        click("Save settings")
        until { bob.state.value.lobby?.isPublic == true && bob.state.value.lobby?.description == "fun" && bob.state.value.maxPlayers == 8 }
        click("QR code")
        rule.onNodeWithContentDescription("Invite QR code").assertExists()
        click("Save poster")
        toast("QR poster saved to Pictures/MCTier")
        click("Close")
        rule.onNodeWithText("Scan to join").assertDoesNotExist()
        click("Leave")
        until { host.state.value.lobby == null && bob.state.value.players.size == 1 }
    }

    @Test fun chatSendQuoteJumpCopyDeleteRecall() {
        join(host, "alice")
        val bob = member("bob")
        // The text carries a zero-width space, a bell character and a trailing space. The display
        // and copy checks expect plain "hello alice".
        bob.sendChat("\u200Bhello alice\u0007 ")
        until { host.state.value.unreadChat == 1 }
        click("Chat")
        until { host.state.value.unreadChat == 0 }
        longClick("hello alice")
        click("Copy")
        assertEquals("hello alice", clip())
        longClick("hello alice")
        click("Quote")
        rule.onNodeWithText("Replying to bob: hello alice").assertExists()
        send("hi bob")
        until { bob.state.value.chatMessages.any { it.content == "hi bob" && it.replyToId != null } }
        rule.onNodeWithText("Replying to bob: hello alice").assertDoesNotExist()
        // Clicking the quote preview does not show the "gone" toast while the original still
        // exists. After the delete below, the same click must show it.
        click("bob: hello alice")
        assertTrue(ShadowToast.getTextOfLatestToast() != "The original message is gone")
        longClick("hello alice")
        click("Delete")
        until { host.state.value.chatMessages.none { it.senderId == bob.state.value.playerId } }
        click("bob: hello alice")
        toast("The original message is gone")
        longClick("hi bob")
        click("Recall")
        toast("Message recalled")
        until { bob.state.value.chatMessages.single { it.content == "hi bob" }.recalled }
        send("late")
        // Moving the host's clock three minutes ahead puts "late" past the two-minute recall limit
        // named in the toast.
        host.now = { System.currentTimeMillis() + 3 * 60_000 }
        longClick("late")
        click("Recall")
        toast("Too late: messages can only be recalled within 2 minutes")
    }

    @Test fun roomTools() {
        // Joins without a name. The dice check below reads the first player's name from Bob's
        // state.
        join(host, "")
        val bob = member("bob")
        click("Tools")
        rule.onNode(hasSetTextAction()).performTextInput("buy wood")
        rule.onNodeWithContentDescription("Add").performClick()
        until { host.state.value.todos.map { it.text } == listOf("buy wood") }
        click("buy wood")
        until { host.state.value.todos.single().done }
        click("Clear done")
        until { host.state.value.todos.isEmpty() }
        click("Dice")
        click("d20")
        click("Roll and post to chat")
        // Advances the Compose test clock by two seconds after the roll, before waiting for the
        // roll message to reach Bob.
        rule.mainClock.advanceTimeBy(2_000)
        until { bob.state.value.chatMessages.any { it.content.startsWith("🎲 ${bob.state.value.players[0].name} 掷出") && it.content.endsWith("（d20）") } }
        click("Timer")
        click("Start countdown")
        until { host.state.value.countdownEndsAt != null }
        click("Stop")
        until { host.state.value.countdownEndsAt == null }
        click("Connect")
        click("Copy")
        assertEquals(host.state.value.myVirtualIp, clip())
        click("Close")
        click("Diagnose")
        rule.onNodeWithText("My virtual IP: ${host.state.value.myVirtualIp}").assertExists()
        click("Close")
        click("HUD")
        // Without overlay permission the HUD only shows this toast. After the shadow grants it,
        // the same click turns the HUD on, and switching to Chat turns it off.
        toast("Allow MCTier to display over other apps")
        ShadowSettings.setCanDrawOverlays(true)
        click("HUD")
        assertTrue(GameHudOverlay.enabled)
        click("Chat")
        until { !GameHudOverlay.enabled }
    }
}
