package top.pmh13.mctier.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import top.pmh13.mctier.MctierRepository
import top.pmh13.mctier.MctierUiState

// SCAFFOLD: owned by the home helper, to be replaced.
@Composable
internal fun HomeScreen(
    state: MctierUiState,
    repository: MctierRepository,
    scanLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    showSettings: MutableState<Boolean>,
    mode: MutableState<String>,
    joinNodeOverride: MutableState<String?>,
    joinSignalingOverride: MutableState<String?>,
    showFavorites: MutableState<Boolean>,
    showRecent: MutableState<Boolean>,
    showPlaza: MutableState<Boolean>,
    lobbyName: MutableState<String>,
    password: MutableState<String>,
) {
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current
    LazyColumn(
        content = HomeLazyColumnContent(
            scanLauncher, showSettings, state.connecting, state, repository, mode, joinNodeOverride, joinSignalingOverride,
            ctx, clipboard, showFavorites, showRecent, showPlaza, lobbyName, password,
        ),
    )
}

internal fun applyScannedInvite(
    ctx: Context, text: String, mode: MutableState<String>, lobbyName: MutableState<String>, password: MutableState<String>,
    joinNodeOverride: MutableState<String?>, joinSignalingOverride: MutableState<String?>,
) = Unit

@Composable
internal fun HomeVersionBadge() = Unit

@Composable
internal fun HomeScanCardContent(scanLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>, showSettings: MutableState<Boolean>) = Unit

@Composable
internal fun HomeInfoCardContent(state: MctierUiState) = Unit

@Composable
internal fun HomePingCardContent(state: MctierUiState) = Unit

@Composable
internal fun NodeSelector(state: MctierUiState, repository: MctierRepository, enabled: Boolean, selectedOverrideId: String?, onClearOverride: () -> Unit) = Unit

internal fun randomLobbyName(): String = ""
internal fun randomLobbyPassword(): String = ""
internal fun String.isValidLobbyName(): Boolean = false
internal fun String.isValidLobbyPassword(): Boolean = false
