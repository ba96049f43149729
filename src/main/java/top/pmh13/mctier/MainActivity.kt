/*
 * Builds a repository on the activity and hands it to a Compose root that collects the
 * repository's state flow. The root keeps form, dialog and share-password values in saveable
 * holders and registers three launchers: QR scanning, microphone permission and screen capture.
 * Their results go back into the repository or into the same holders that the screens read.
 * Whether the home screen or the lobby screen shows depends only on whether state.lobby is null.
 */
package top.pmh13.mctier

import android.app.Activity
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import com.journeyapps.barcodescanner.ScanContract
import top.pmh13.mctier.ui.HomeScreen
import top.pmh13.mctier.ui.LobbyScreen
import top.pmh13.mctier.ui.applyScannedInvite
import top.pmh13.mctier.ui.onMicPermissionResult

/** The start: the home screen, or the lobby screen while in a lobby. */
class MainActivity : ComponentActivity() {
    /**
     * Set in onCreate before setContent; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var repository: MctierRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each onCreate, including one after a configuration change, builds a new repository with
        // this activity as its context.
        repository = MctierRepository(this)
        setContent { MaterialTheme { MctierApp(repository) } }
    }
}

@Composable
internal fun MctierApp(repository: MctierRepository) {
    // Every new value of the repository's state recomposes this function, so leaving or entering a
    // lobby switches screens with no other signal.
    val state by repository.state.collectAsState()
    val ctx = LocalContext.current
    // rememberSaveable keeps these values across activity recreation; mode starts as "create", and
    // the two override holders start null.
    val showSettings = rememberSaveable { mutableStateOf(false) }
    val mode = rememberSaveable { mutableStateOf("create") }
    val joinNodeOverride = rememberSaveable { mutableStateOf<String?>(null) }
    val joinSignalingOverride = rememberSaveable { mutableStateOf<String?>(null) }
    val showFavorites = rememberSaveable { mutableStateOf(false) }
    val showRecent = rememberSaveable { mutableStateOf(false) }
    val showPlaza = rememberSaveable { mutableStateOf(false) }
    val lobbyName = rememberSaveable { mutableStateOf("") }
    val password = rememberSaveable { mutableStateOf("") }
    // A cancelled scan gives null contents, so nothing changes; a read invite is written into the
    // same mode, name, password and override holders the home screen edits.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let { applyScannedInvite(ctx, it, mode, lobbyName, password, joinNodeOverride, joinSignalingOverride) }
    }
    val showMicPermissionHelp = rememberSaveable { mutableStateOf(false) }
    val micPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        onMicPermissionResult(ctx, granted, repository, showMicPermissionHelp)
    }
    // Read by the capture launcher's callback when the result arrives, so the values entered
    // before launching are the ones used.
    val requireSharePassword = rememberSaveable { mutableStateOf(false) }
    val sharePassword = rememberSaveable { mutableStateOf("") }
    val mpLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        if (result.resultCode == Activity.RESULT_OK && data != null) {
            // The password is passed only when required and non-blank; required but "  " gives
            // null, as does any text when not required.
            repository.startScreenCapture(data, sharePassword.value.takeIf { requireSharePassword.value && it.isNotBlank() })
        }
    }
    // A non-null lobby means joined, so the lobby screen replaces the home screen with its own
    // launchers.
    if (state.lobby == null) {
        HomeScreen(
            state, repository, scanLauncher, showSettings, mode, joinNodeOverride, joinSignalingOverride,
            showFavorites, showRecent, showPlaza, lobbyName, password,
        )
    } else {
        LobbyScreen(state, repository, micPermissionLauncher, showMicPermissionHelp, mpLauncher, requireSharePassword, sharePassword)
    }
}
