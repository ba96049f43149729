/*
 * Tests the home screen through MainActivity under Robolectric. They cover form validation,
 * filling the join form from the clipboard, a QR scan, the recent list and the plaza list, the
 * node selector, and settings that must outlive activity recreation. The signaling server is only
 * started by online(), and only for tests that need the network. Extra repositories that join as
 * other users are collected in others, so tearDown can make each of them, and the activity's
 * repository, leave.
 */
package top.pmh13.mctier

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.google.zxing.client.android.Intents
import easytier.EasyTierNode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import top.pmh13.mctier.data.DefaultEasyTierNode
import top.pmh13.mctier.data.Lobby
import top.pmh13.mctier.network.LobbyInviteCodec
import top.pmh13.mctier.network.LobbyInviteData
import top.pmh13.mctier.stubs.SignalingServerStub

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val server = SignalingServerStub()
    private val others = mutableListOf<MctierRepository>()

    @After
    fun tearDown() {
        (others + rule.activity.repository).forEach { it.leaveLobby() }
        // Wrapped in runCatching because tests that never called online() have a server that was
        // never started.
        runCatching { server.stop() }
    }

    /**
     * Requiring a click action skips non-clickable labels that carry the same text. Scrolling
     * first brings buttons lower in the form into view.
     */
    private fun button(text: String) = rule.onNode(hasText(text) and hasClickAction()).performScrollTo()

    /** Starts the stand-in server and points [repo] at it. */
    private fun online(repo: MctierRepository) {
        // A port of 0 is treated as not started yet, so a test that brings two repositories online
        // starts the server only once.
        if (server.port == 0) server.start()
        repo.updateSettings(repo.state.value.settings.copy(signalingServer = server.url))
    }

    /**
     * Waits up to ten seconds for the lobby and fails the test if none appears.
     */
    private fun joined(repo: MctierRepository): Lobby {
        rule.waitUntil(10_000) { repo.state.value.lobby != null }
        return repo.state.value.lobby!!
    }

    @Test
    fun randomFillsValidNameAndPassword() {
        rule.onNodeWithText("Random").performClick()
        button("Create Lobby").assertIsEnabled()
    }

    @Test
    fun invalidNameOrPasswordKeepsJoinDisabled() {
        fun fill(name: String, pw: String) {
            rule.onNodeWithText("Lobby Name (4-32 chars)").performTextReplacement(name)
            rule.onNodeWithText("Password (8-32, letters & digits)").performTextReplacement(pw)
        }
        // Each pair breaks one rule shown in the field labels: a 3-character name, a 33-character
        // name, an all-digit password, an all-letter password, and a password with an underscore.
        for ((name, pw) in listOf("abc" to "pass1234", "a".repeat(33) to "pass1234", "abcd" to "12345678", "abcd" to "password", "abcd" to "pass_1234")) {
            fill(name, pw)
            button("Create Lobby").assertIsNotEnabled()
        }
        // Refilling with a valid pair shows that the button was disabled by validation, not stuck.
        fill("abcd", "pass1234")
        button("Create Lobby").assertIsEnabled()
    }

    @Test
    fun detectReadsInviteFromClipboard() {
        rule.onNodeWithText("Join").performClick()
        val invite = LobbyInviteData("clip1234", "pass1234", "tcp://10.1.2.3:11010", null)
        rule.activity.getSystemService(ClipboardManager::class.java)!!
            .setPrimaryClip(ClipData.newPlainText("", LobbyInviteCodec.formatText(invite, english = true)))
        rule.onNodeWithText("Detect").performClick()
        rule.onNodeWithText("clip1234").assertExists()
        rule.onNodeWithText("tcp://10.1.2.3:11010").assertExists() // the invite's node shows as selected
        button("Join Lobby").assertIsEnabled()
    }

    @Test
    fun scannedInviteFillsJoinForm() {
        rule.onNodeWithText("Scan QR").performClick()
        // Captures the scanner launch that the button started, so a RESULT_OK reply carrying the
        // invite link in Intents.Scan.RESULT can be delivered to it.
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        val link = LobbyInviteCodec.buildLink(LobbyInviteData("scan1234", "pass1234", null, null))
        shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, link))
        rule.onNodeWithText("scan1234").assertExists()
        button("Join Lobby").assertIsEnabled()
    }

    @Test
    fun nodePickedInSelectorIsSaved() {
        // Opens the selector through the label of the current node. The next line picks another
        // node by part of its label, and the saved nodeAddr is checked directly in settings.
        rule.onNodeWithText("阿明美国节点").performScrollTo().performClick()
        rule.onNodeWithText("晨光厦门节点", substring = true).performClick()
        assertEquals("tcp://node-b.example:11010", rule.activity.repository.state.value.settings.nodeAddr)
        // The old node's label must be gone afterwards, which means the selector has closed.
        rule.onNodeWithText("阿明美国节点", substring = true).assertDoesNotExist() // closed, showing the new node
    }

    @Test
    fun recentEntryFillsForm() {
        val repo = rule.activity.repository
        online(repo)
        repo.joinLobby("name1234", "pass1234")
        joined(repo)
        repo.leaveLobby()
        rule.onNodeWithText("Recent").performClick()
        rule.onNodeWithText("name1234").performClick()
        button("Create Lobby").performClick()
        // The full Lobby comparison checks that the recent entry restored the name and password,
        // and that the join used the default node and the configured server.
        assertEquals(Lobby("name1234", "pass1234", DefaultEasyTierNode, server.url), joined(repo))
    }

    @Test
    fun plazaEntryFillsForm() {
        val host = MctierRepository(rule.activity).also { others += it }
        online(host)
        host.joinLobby("plaza123", "pass5678")
        joined(host)
        // Arguments are max players (none), public, description and password. The other repository
        // waits until the lobby is actually public before the plaza is opened.
        host.setLobbyOptions(null, true, "d", "pass5678")
        rule.waitUntil(10_000) { host.state.value.lobby?.isPublic == true }
        val repo = rule.activity.repository
        online(repo)
        rule.onNodeWithText("Plaza").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("plaza123", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("plaza123", substring = true).performClick()
        button("Join Lobby").performClick()
        val lobby = joined(repo)
        assertEquals("plaza123" to "pass5678", lobby.name to lobby.password)
        // Two players on this side show that the tapped plaza entry led into the host's lobby
        // itself.
        assertEquals(2, repo.state.value.players.size)
    }

    @Test
    fun settingSurvivesRestartAndReachesNextJoin() {
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("Advanced").performScrollTo().performClick()
        rule.onNodeWithText("MTU").performScrollTo().performTextReplacement("1200")
        rule.onNodeWithText("flag9").performScrollTo().performClick()
        rule.onNodeWithText("invertedD").performScrollTo().performClick()
        // Recreating the activity throws the UI away. Reading the repository again afterwards
        // shows that MTU and flags were persisted, not just held in memory.
        rule.activityRule.scenario.recreate()
        val repo = rule.activity.repository
        online(repo)
        repo.joinLobby("name1234", "pass1234")
        joined(repo)
        // Reads the configuration of the node this join started, so the test checks that the
        // settings reached the network core, not only the settings screen.
        val config = EasyTierNode.config(repo.instanceName)!!
        assertEquals(1200, config.mtu)
        assertTrue(config.flags["flag9"]!! && config.flags["invertedD"]!!)
    }
}
