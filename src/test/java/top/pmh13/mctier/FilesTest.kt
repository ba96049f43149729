/*
 * Drives MainActivity's Shares tab against a DesktopPeerStub that serves a temporary folder
 * through a local SignalingServerStub. JUnit creates a new instance for each test, so every test
 * gets its own server and a folder holding maps/world.txt and a 4 MiB big.bin. Each test calls
 * browse() first, which joins the lobby, starts the peer and opens its share in the UI. The tests
 * then cover listing, folder navigation, a full download, cancelling a download, and failed
 * downloads. stop() leaves the lobby before stopping the peer and the server, and only then
 * deletes the folder.
 */
package top.pmh13.mctier

import android.os.Environment
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.nio.file.Files
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import top.pmh13.mctier.stubs.DesktopPeerStub
import top.pmh13.mctier.stubs.SignalingServerStub

/** The Shares tab against a desktop client's shared folder in the same lobby. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class FilesTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val server = SignalingServerStub().apply { start() }
    private val folder = Files.createTempDirectory("share").toFile().apply {
        File(this, "maps").mkdir()
        File(this, "maps/world.txt").writeText("seed")
        // The fixed seed makes the contents the same on every run. 4 shl 20 is 4,194,304 bytes,
        // which formatSize renders as the "4.0 MB" that the first test looks for.
        File(this, "big.bin").writeBytes(Random(1).nextBytes(4 shl 20))
    }
    private var peer: DesktopPeerStub? = null
    private val repo get() = rule.activity.repository
    /**
     * Uses the same "shareId|path" form as the tab's fileDownloads lookups. It expects the peer's
     * share id to be "s-" followed by the folder name.
     */
    private val key get() = "s-${folder.name}|big.bin"
    /**
     * The destination is the app's external Downloads directory. The partial file sits next to it
     * with ".part" appended.
     */
    private val out get() = File(rule.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "big.bin")
    private val part get() = File(out.path + ".part")

    @After fun stop() {
        repo.leaveLobby()
        peer?.stop()
        server.stop(1000)
        folder.deleteRecursively()
    }

    private fun waitText(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Idles the main looper on every poll, so toasts and callbacks posted to the main thread have
     * run before the condition is read.
     */
    private fun mainUntil(what: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); what() }

    /** Joins with the desktop client, refreshes the Shares tab and opens its share. */
    private fun browse(sharePassword: String? = null, chunkDelayMs: Long = 0) {
        repo.updateSettings(repo.state.value.settings.copy(signalingServer = server.url))
        repo.joinLobby("name1234", "pass1234")
        rule.waitUntil(10_000) { repo.state.value.lobby != null }
        // The peer starts only after this repository is in the lobby. The next line waits until
        // both members see each other.
        peer = DesktopPeerStub(server.url, "name1234", "pass1234", folder, sharePassword, chunkDelayMs).apply { start() }
        rule.waitUntil(10_000) { repo.state.value.players.size == 2 }
        rule.onNodeWithText("Shares").performClick()
        // Shares are only listed after a refresh. That is why the share's folder name is awaited
        // before it is tapped.
        rule.onNodeWithContentDescription("Refresh").performClick()
        waitText(folder.name)
        rule.onNodeWithText(folder.name).performClick()
    }

    @Test fun refreshListsTheShareAndBrowsesItsFolders() {
        browse()
        assertEquals("desktop", repo.state.value.remoteShares.single().ownerName)
        waitText("big.bin")
        rule.onNodeWithText("4.0 MB").assertExists()
        rule.onNodeWithText("maps").performClick()
        waitText("world.txt")
        rule.onNodeWithContentDescription("Up").performClick()
        waitText("big.bin")
    }

    @Test fun downloadStreamsTheSameBytesWithProgress() {
        // A 10 ms delay per chunk slows the 4 MiB transfer enough that a progress value between 1
        // and 99 can be observed before it finishes.
        browse(chunkDelayMs = 10)
        waitText("big.bin")
        rule.onNodeWithContentDescription("Download").performClick()
        rule.waitUntil(10_000) { repo.state.value.fileDownloads[key] in 1..99 }
        // The progress entry disappears when the download completes, and only then are the bytes
        // compared.
        rule.waitUntil(30_000) { key !in repo.state.value.fileDownloads }
        assertArrayEquals(File(folder, "big.bin").readBytes(), out.readBytes())
    }

    @Test fun cancelStopsTheDownloadAndDeletesThePartialFile() {
        // A one-minute delay per chunk keeps the transfer stalled, so the cancel lands
        // mid-download. An absent entry maps to -1, so the wait ends once progress is recorded.
        browse(chunkDelayMs = 60_000)
        waitText("big.bin")
        rule.onNodeWithContentDescription("Download").performClick()
        rule.waitUntil(10_000) { (repo.state.value.fileDownloads[key] ?: -1) >= 0 }
        assertTrue(part.exists())
        rule.onNodeWithContentDescription("Cancel").performClick()
        rule.waitUntil(10_000) { key !in repo.state.value.fileDownloads }
        assertFalse(part.exists() || out.exists())
    }

    @Test fun wrongPasswordAndLostPeerAreReported() {
        browse(sharePassword = "secret")
        rule.onNodeWithText("Share password").performTextInput("nope")
        rule.onNodeWithContentDescription("Reload").performClick()
        mainUntil { ShadowToast.getTextOfLatestToast() == "Could not load: Wrong password" }
        waitText("Could not load: Wrong password")
        // Pre-existing content lets the final assertion show that a failed download leaves an
        // existing file as it was.
        out.writeText("good copy")
        val entry = repo.state.value.remoteShares.single()
        val errors = mutableListOf<String?>()
        // Records the message only when the callback runs on the main looper, and null otherwise.
        // A non-null entry therefore also shows which thread the callback ran on.
        val onError = { e: Throwable -> errors += e.message.takeIf { Looper.myLooper() == Looper.getMainLooper() } }
        repo.downloadFile(rule.activity, entry, "big.bin", "big.bin", "nope", onError)
        mainUntil { errors.size == 1 }
        peer!!.stop()
        peer = null
        // With the peer stopped, even the correct password must fail, and no progress entry may be
        // left behind.
        repo.downloadFile(rule.activity, entry, "big.bin", "big.bin", "secret", onError)
        mainUntil { errors.size == 2 }
        assertEquals("Wrong password", errors[0])
        assertTrue(errors[1] != null && repo.state.value.fileDownloads.isEmpty() && out.readText() == "good copy")
    }
}
