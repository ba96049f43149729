/*
 * Renders MainActivity with Robolectric's native graphics and points its repository at a local
 * signaling relay. It checks that the home screen shows the client version, then creates lobby
 * "room1234" through the form and waits until the repository has a lobby. PNG screenshots of the
 * home screen and the lobby are saved along the way.
 */
package top.pmh13.mctier

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import top.pmh13.mctier.data.AppClientVersion
import top.pmh13.mctier.stubs.SignalingServerStub

/** The start example: MainActivity with the signaling stand-in, home screen, then a lobby; screenshots in target/. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartAppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Built with each test instance, so each test has its own relay on a free loopback port.
     */
    private val server = SignalingServerStub().apply { start() }

    /**
     * The relay's no-argument stop closes every connection and waits up to a second for its
     * thread.
     */
    @After fun stop() = server.stop()

    /**
     * Draws the decor view into a bitmap. This gives real pixels only because the class runs in
     * NATIVE graphics mode. The PNG is written relative to the working directory, and opening the
     * stream throws if `target/` does not exist.
     */
    private fun screenshot(name: String) {
        rule.waitForIdle()
        val root = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/screenshot-$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test fun startsOnHomeAndJoinsALobby() {
        val repo = rule.activity.repository
        // The settings must point at the relay before the lobby is created, or the join would go
        // to another server.
        repo.updateSettings(repo.state.value.settings.copy(signalingServer = server.url, name = "Steve"))
        // substring is needed because the version string appears inside a longer label.
        rule.onNodeWithText(AppClientVersion, substring = true).assertExists()
        screenshot("home")
        // At 891dp tall the form fields may be off-screen, so each one is scrolled into view
        // before typing.
        rule.onNodeWithText("Lobby Name (4-32 chars)").performScrollTo().performTextInput("room1234")
        rule.onNodeWithText("Password (8-32, letters & digits)").performScrollTo().performTextInput("pass1234")
        // More than one node carries "Create Lobby"; the last one is the one clicked.
        rule.onAllNodesWithText("Create Lobby").onLast().performScrollTo().performClick()
        rule.waitUntil(10_000) { repo.state.value.lobby != null }
        rule.onNodeWithText("room1234", substring = true).assertExists()
        screenshot("lobby")
    }
}
