package top.pmh13.mctier.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import org.webrtc.SurfaceViewRenderer
import top.pmh13.mctier.MctierRepository
import top.pmh13.mctier.MctierUiState
import top.pmh13.mctier.data.ScreenShareInfo
import top.pmh13.mctier.network.WebRtcMedia
import top.pmh13.mctier.service.VoiceForegroundService

/** Own share controls, the viewer while watching, then the other members' shares. */
@Composable
internal fun ScreenTab(
    state: MctierUiState,
    repository: MctierRepository,
    mpLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    requireSharePassword: MutableState<Boolean>,
    sharePassword: MutableState<String>,
) {
    val ctx = LocalContext.current
    LaunchedEffect(repository) { repository.screen.query() }
    val iAmSharing = state.screenShares.any { it.playerId == state.playerId }
    // A share whose owner left without a stop signal is not listed.
    val others = state.screenShares.filter { s -> s.playerId != state.playerId && state.players.any { it.id == s.playerId } }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { ScreenTabItemContent(iAmSharing, state, repository, ctx, mpLauncher, requireSharePassword, sharePassword) }
        state.viewingShareId?.let { id -> item(key = "viewer") { key(id) { ScreenViewer(repository) } } }
        items(others, key = ScreenShareIdSelector) { info -> ScreenShareRow(info, repository) }
    }
}

@Composable
private fun ScreenShareRow(info: ScreenShareInfo, repository: MctierRepository) {
    val pwd = rememberSaveable(info.id) { mutableStateOf("") }
    SectionCard {
        Text(L("${info.playerName} 的屏幕", "${info.playerName}'s screen"), color = textPrimary, fontWeight = FontWeight.Bold)
        if (info.hasPassword) {
            MctierField(pwd.value, remember(pwd) { PasswordUpdateHandler(pwd) }, L("观看密码", "Viewing password"), isPassword = true)
        }
        PrimaryButton(L("观看", "View"), onClick = remember(repository, info, pwd) { StartViewingAction(repository, info, pwd) })
    }
}

/** The renderer's sink follows the controller's current track. */
@Composable
private fun ScreenViewer(repository: MctierRepository) {
    val screen = repository.screen
    val track = remember { mutableStateOf(screen.remoteVideoTrack) }
    DisposableEffect(screen) {
        screen.onRemoteVideoTrack = { track.value = it }
        onDispose { screen.onRemoteVideoTrack = null }
    }
    val aspect = remember { mutableFloatStateOf(16f / 9f) }
    val waiting = remember { mutableStateOf(true) }
    val renderers = remember { arrayOfNulls<SurfaceViewRenderer>(1) }
    SectionCard {
        AndroidView(
            factory = { c ->
                SurfaceViewRenderer(c).apply {
                    init(WebRtcMedia.egl.eglBaseContext, RendererEventsListener({ waiting.value = false }) { w, h -> if (w > 0 && h > 0) aspect.floatValue = w.toFloat() / h })
                    renderers[0] = this
                }
            },
            onRelease = { it.release() },
            modifier = Modifier.fillMaxWidth().aspectRatio(aspect.floatValue),
        )
        DisposableEffect(track.value) {
            val t = track.value
            renderers[0]?.let { t?.addSink(it) }
            SurfaceSinkDisposable(renderers, t, this)
        }
        if (waiting.value) Text(L("正在连接…", "Connecting…"), color = textPrimary.copy(alpha = .7f))
        PrimaryButton(L("停止观看", "Stop viewing"), onClick = screen::stopViewing)
    }
}

@Composable
internal fun StopSharingButtonLabel() {
    Text(L("停止共享", "Stop sharing"))
}

private fun micGranted(ctx: Context) =
    ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

/** Mic switch, voice group chooser and the mic-permission help dialog (top of the Players tab). */
@Composable
internal fun VoicePanel(
    state: MctierUiState,
    repository: MctierRepository,
    micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    showMicPermissionHelp: MutableState<Boolean>,
) {
    val ctx = LocalContext.current
    SectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(L("语音", "Voice"), color = textPrimary, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            ToggleChip(
                if (state.micEnabled) L("麦克风已开", "Mic on") else L("麦克风已关", "Mic off"),
                state.micEnabled,
                if (state.micEnabled) Icons.Rounded.Mic else Icons.Rounded.MicOff,
                Modifier.width(140.dp),
            ) {
                if (micGranted(ctx)) {
                    if (!state.micEnabled) VoiceForegroundService.start(ctx)
                    repository.toggleMic()
                } else {
                    micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                }
            }
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (g in 0..4) {
                val label = if (g == 0) L("公共频道", "Public channel") else L("小组 $g", "Group $g")
                FilterChip(
                    selected = state.myVoiceGroup == g,
                    onClick = remember(repository, g, ctx, label) { SwitchVoiceGroupAction(repository, g, ctx, label) },
                    label = { Text(label) },
                )
            }
        }
    }
    if (showMicPermissionHelp.value) {
        AlertDialog(
            onDismissRequest = { showMicPermissionHelp.value = false },
            title = { Text(L("需要麦克风权限", "Microphone permission needed")) },
            text = { Text(L("允许麦克风后点“重新检测权限”，或在系统设置中开启。", "Allow the microphone, then check again, or allow it in the settings.")) },
            confirmButton = {
                TextButton(remember(ctx, state, repository, micPermissionLauncher) { MicPermissionAction(ctx, state, repository, micPermissionLauncher, showMicPermissionHelp) }) {
                    Text(L("重新检测权限", "Check again"))
                }
            },
            dismissButton = { TextButton(remember(ctx) { OpenAppSettingsAction(ctx) }) { Text(L("打开设置", "Open settings")) } },
        )
    }
}

internal fun onMicPermissionResult(ctx: Context, granted: Boolean, repository: MctierRepository, showMicPermissionHelp: MutableState<Boolean>) {
    showMicPermissionHelp.value = !granted
    if (!granted) return
    VoiceForegroundService.start(ctx)
    if (!repository.state.value.micEnabled) repository.toggleMic()
}
