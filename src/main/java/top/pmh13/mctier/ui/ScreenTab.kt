package top.pmh13.mctier.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import top.pmh13.mctier.MctierRepository
import top.pmh13.mctier.MctierUiState

// SCAFFOLD: owned by the media helper, to be replaced.
@Composable
internal fun ScreenTab(
    state: MctierUiState,
    repository: MctierRepository,
    mpLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    requireSharePassword: MutableState<Boolean>,
    sharePassword: MutableState<String>,
) = Unit

@Composable
internal fun VoicePanel(
    state: MctierUiState,
    repository: MctierRepository,
    micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    showMicPermissionHelp: MutableState<Boolean>,
) = Unit

internal fun onMicPermissionResult(ctx: Context, granted: Boolean, repository: MctierRepository, showMicPermissionHelp: MutableState<Boolean>) = Unit

@Composable
internal fun StopSharingButtonLabel() = Unit
