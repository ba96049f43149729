/*
 * Runs MainActivity under Robolectric against a local signaling relay to check four things: the
 * microphone permission flow, voice groups, the screen-share notice and capture intent, and the
 * connection-failure relay. Each test first points the activity's repository at the relay with
 * `join`. It may add more MctierRepository members in the same room, or a raw SignalingClient, and
 * then polls shared state through `until`. After each test, `stop` takes every member out of the
 * lobby before it shuts the relay down.
 */
package top.pmh13.mctier

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import top.pmh13.mctier.data.AppClientVersion
import top.pmh13.mctier.data.SignalingEnvelope
import top.pmh13.mctier.network.ConnectionFailureRelay
import top.pmh13.mctier.network.SignalingClient
import top.pmh13.mctier.service.VoiceForegroundService
import top.pmh13.mctier.stubs.SignalingServerStub

/** Voice and screen sharing as MainActivity joins them; WebRTC's native side is never reached here. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class MediaTest {
    /**
     * Launches MainActivity before each test, so the activity and its repository exist only once
     * the test body runs.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Started as the field is built, and JUnit builds a new instance for each test, so each test
     * gets its own relay on a fresh loopback port.
     */
    private val server = SignalingServerStub().apply { start() }
    /**
     * Extra members made by `member`, kept so `stop` can take them out of the lobby.
     */
    private val others = mutableListOf<MctierRepository>()
    /**
     * A getter rather than a stored field, because `rule.activity` is not available while field
     * initializers run.
     */
    private val host get() = rule.activity.repository

    /**
     * Extra members leave before the host, and the relay stops last, waiting up to 1000 ms for its
     * thread.
     */
    @After fun stop() {
        others.forEach { it.leaveLobby() }
        host.leaveLobby()
        server.stop(1000)
    }

    /**
     * Lets Compose and the main looper settle before each check. The wait fails after 10 s if the
     * condition never holds.
     */
    private fun until(what: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); what() }

    /**
     * Every repository uses the same lobby name and password, so all of them land in one room on
     * the relay. Returns the repository once its lobby state is set.
     */
    private fun join(repo: MctierRepository, name: String) = repo.apply {
        updateSettings(state.value.settings.copy(signalingServer = server.url, name = name))
        joinLobby("room1234", "pass1234")
        until { state.value.lobby != null }
    }

    private fun member(name: String) = join(MctierRepository(rule.activity), name).also { others += it }

    /**
     * onNodeWithText requires exactly one matching node, so a label shown twice fails the click.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    @Test fun micPermissionDeniedShowsHelpThenCheckAgainStartsVoice() {
        join(host, "alice")
        click("Mic off")
        // Robolectric records the permission request instead of showing a system dialog.
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        // The denial is passed in with the recorded request code, so the activity handles it as
        // the answer to its own request.
        rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // Uses onAllNodes because, unlike onNodeWithText, it does not throw while the help text is
        // still absent.
        until { rule.onAllNodes(hasText("Check again")).fetchSemanticsNodes().isNotEmpty() }
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        click("Check again")
        until { host.state.value.micEnabled }
        // nextStartedService takes the next service intent Robolectric recorded, here the one from
        // turning voice on.
        assertEquals(VoiceForegroundService::class.java.name, shadowOf(rule.activity.application).nextStartedService.component!!.className)
        click("Mic on")
        until { !host.state.value.micEnabled }
    }

    /**
     * Grants permission before turning the mic on, then picks "Group 2" and checks that the choice
     * reaches both the host's state and bob's view of alice.
     */
    @Test fun voiceGroupReachesTheOtherMember() {
        join(host, "alice")
        val bob = member("bob")
        val aliceId = host.state.value.playerId!!
        // Waiting for the initial group 0 makes sure bob has alice's entry, so reading 2 later
        // means an update arrived.
        until { bob.state.value.playerVoiceGroups[aliceId] == 0 }
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        click("Mic off")
        click("Group 2")
        until { bob.state.value.playerVoiceGroups[aliceId] == 2 && host.state.value.myVoiceGroup == 2 }
        assertTrue(host.state.value.micEnabled)
    }

    @Test fun shareNoticeThenCaptureIntentAndOtherMembersShares() {
        join(host, "alice")
        val bob = member("bob")
        click("Screen")
        click("Share my screen")
        // Robolectric keeps the dialog shown last, which here is the notice opened by "Share my
        // screen".
        val notice = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Screen Sharing Notice", shadowOf(notice).title.toString())
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val capture = (rule.activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager).createScreenCaptureIntent()
        // filterEquals compares action, data, type, component and categories but not extras, so a
        // freshly built capture intent can match the launched one.
        assertTrue(shadowOf(rule.activity).nextStartedActivityForResult.intent.filterEquals(capture))
        // The envelope has no `to`, so the relay broadcasts it with `from` set to bob's id. That
        // is why the host's share carries bob's playerId.
        bob.send(SignalingEnvelope(type = "screen-share-start", shareId = "s1", name = "bob", status = "password"))
        until { host.state.value.screenShares.any { it.id == "s1" && it.hasPassword && it.playerId == bob.state.value.playerId } }
        rule.onNodeWithText("bob's screen").assertExists()
        rule.onNodeWithText("Viewing password").assertExists()
        bob.send(SignalingEnvelope(type = "screen-share-stop", shareId = "s1"))
        until { host.state.value.screenShares.isEmpty() }
        rule.onNodeWithText("bob's screen").assertDoesNotExist()
    }

    @Test fun failureRelayReportsToOwnerUnlessStale() {
        val got = LinkedBlockingQueue<SignalingEnvelope>()
        // Drops "room" and voice envelopes, so the queue receives only the "joined" reply first,
        // then whatever the relay aims at the owner.
        val owner = SignalingClient(server.url, { if (it.type != "room" && !it.type.startsWith("voice")) got.add(it) }).apply { connectBlocking() }
        owner.send(SignalingEnvelope(type = "join", lobbyName = "room1234", password = "pass1234", name = "owner", version = AppClientVersion, virtualIp = "127.0.0.9", serverNode = "n"))
        // poll returns null after 10 s, so the `!!` fails the test if the join is never answered.
        val ownerId = got.poll(10, TimeUnit.SECONDS)!!.playerId!!
        join(host, "alice")
        // Sets up the host's screen state as if it were watching share s1 straight from the owner
        // at route version 2.
        val screen = host.screen.apply {
            currentShareId = "s1"
            currentUpstreamId = ownerId
            currentRouteVersion = 2
            currentOwnerId = ownerId
        }
        // The share id and route version match the current state, so the relay sends a failure
        // report addressed to the owner.
        ConnectionFailureRelay(screen, "s1", ownerId, 2).run()
        val report = got.poll(10, TimeUnit.SECONDS)!!
        assertEquals(listOf("screen-share-relay", "failure", "connection", "s1", "2", host.state.value.playerId),
            listOf(report.type, report.status, report.reason, report.shareId, "${report.routeVersion}", report.from))
        // Moving the route to version 3 makes a relay built for version 2 stale.
        screen.currentRouteVersion = 3
        ConnectionFailureRelay(screen, "s1", ownerId, 2).run()
        // The relay forwards messages in order over one connection. If the next thing the owner
        // receives is this chat, no report from the stale relay came before it.
        host.sendChat("marker")
        assertEquals("chat", got.poll(10, TimeUnit.SECONDS)!!.type)
        owner.close()
    }
}
