/*
 * Shows the in-lobby screen: a scrollable tab row whose saved index picks one of five tab bodies,
 * with an unread badge on Chat, and a remote-control request dialog on top while a request is
 * pending. The Players tab stacks the lobby info card, a host-only settings card, the voice panel,
 * a summary and one row per player. Transfer and kick both go through ConfirmTarget, which holds
 * an (id, name) pair in state and confirms before calling the repository. The info card offers
 * invite link, copy, QR poster and leave. The settings card edits local copies of the lobby
 * settings and sends them only on save.
 */
package top.pmh13.mctier.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ExitToApp
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.QrCode2
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.pmh13.mctier.MctierRepository
import top.pmh13.mctier.MctierUiState
import top.pmh13.mctier.data.Lobby
import top.pmh13.mctier.data.Player
import top.pmh13.mctier.network.LobbyInviteCodec
import top.pmh13.mctier.network.LobbyInviteData
import top.pmh13.mctier.network.QrUtil

/** The lobby: tabs for players, chat, room tools, screen sharing and file shares. */
@Composable
internal fun LobbyScreen(
    state: MctierUiState,
    repository: MctierRepository,
    micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    showMicPermissionHelp: MutableState<Boolean>,
    mpLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    requireSharePassword: MutableState<Boolean>,
    sharePassword: MutableState<String>,
) {
    // rememberSaveable keeps the chosen tab across activity recreation.
    val tab = rememberSaveable { mutableIntStateOf(0) }
    val titles = listOf(L("玩家", "Players"), L("聊天", "Chat"), L("工具", "Tools"), L("屏幕", "Screen"), L("共享", "Shares"))
    Column(Modifier.fillMaxSize().background(panelHigh).systemBarsPadding()) {
        ScrollableTabRow(tab.intValue, containerColor = Color.White, contentColor = grassGreen, edgePadding = 0.dp) {
            titles.forEachIndexed { i, t ->
                Tab(tab.intValue == i, { tab.intValue = i }, text = {
                    BadgedBox({ if (i == 1 && state.unreadChat > 0) Badge { Text("${state.unreadChat}") } }) { Text(t, maxLines = 1) }
                })
            }
        }
        // weight(1f) gives the tab body all the height left under the tab row.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Indices 0 to 3 map to their tabs; 4 and any other value fall to Shares.
            when (tab.intValue) {
                0 -> PlayersTab(state, repository, micPermissionLauncher, showMicPermissionHelp)
                1 -> ChatTab(state, repository)
                2 -> RoomToolsTab(state, repository)
                3 -> ScreenTab(state, repository, mpLauncher, requireSharePassword, sharePassword)
                else -> SharesTab(state, repository)
            }
        }
    }
    // Another member asks to control this device.
    val (_, requester) = state.remoteControlRequest ?: return
    // Closing the dialog counts as a decline. All three paths report the answer through
    // answerRemoteControl. The first element of the request pair is not used here.
    AlertDialog(
        onDismissRequest = { repository.answerRemoteControl(false) },
        title = { Text(L("远程控制请求", "Remote control request")) },
        text = { Text(L("$requester 请求远程控制你的设备", "$requester asks to control this device")) },
        confirmButton = { TextButton({ repository.answerRemoteControl(true) }) { Text(L("接受", "Accept")) } },
        dismissButton = { TextButton({ repository.answerRemoteControl(false) }) { Text(L("拒绝", "Decline")) } },
    )
}

@Composable
private fun PlayersTab(
    state: MctierUiState,
    repository: MctierRepository,
    micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    showMicPermissionHelp: MutableState<Boolean>,
) {
    // With no lobby in state, the tab draws nothing.
    val lobby = state.lobby ?: return
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Each holds the (id, name) of the player awaiting confirmation, and null when no dialog is
    // open.
    val transferTarget = remember { mutableStateOf<Pair<String, String>?>(null) }
    val kickTarget = remember { mutableStateOf<Pair<String, String>?>(null) }
    val players: List<Any> = state.players
    val rowContent = PlayersItemContent(players, state, clipboard, ctx, repository, transferTarget, kickTarget)
    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { LobbyInfoCard(lobby, repository, clipboard, ctx) }
        // The settings card appears only when this player's id equals the host id.
        if (state.hostId == state.playerId) item { LobbySettingsCard(state, lobby, repository, ctx) }
        item { VoicePanel(state, repository, micPermissionLauncher, showMicPermissionHelp) }
        item { PlayersTabSummaryItem(state) }
        // Keys come from PlayersTabPlayerKey on each Player, and each must be unique among the
        // rows.
        @Suppress("UNCHECKED_CAST")
        items(
            players.size,
            key = PlayersItemKeyAt({ PlayersTabPlayerKey(it as Player) }, players) as (Int) -> Any,
            contentType = PlayersItemContentTypeAt(PlayersNullKey, players),
        ) { rowContent(this, it) } // a class can't stand in for a composable lambda at runtime
    }
    // Both confirmations share ConfirmTarget. The dialog text uses the name, while the repository
    // call gets the id.
    ConfirmTarget(transferTarget, L("转让房主", "Transfer host"), { L("确定把房主转让给 $it？", "Make $it the host?") }, repository::transferHost)
    ConfirmTarget(kickTarget, L("踢出玩家", "Kick player"), { L("确定把 $it 踢出大厅？", "Kick $it from the lobby?") }, repository::kickPlayer)
}

/** Confirms a host action on the (id, name) in [target]. */
@Composable
private fun ConfirmTarget(target: MutableState<Pair<String, String>?>, title: String, text: (String) -> String, onConfirm: (String) -> Unit) {
    // Returns without drawing while no target is set.
    val (id, name) = target.value ?: return
    // Confirm clears the target before calling onConfirm(id), so the dialog closes even if the
    // call fails.
    AlertDialog(
        onDismissRequest = { target.value = null },
        title = { Text(title) },
        text = { Text(text(name)) },
        confirmButton = { TextButton({ target.value = null; onConfirm(id) }) { Text(L("确定", "Confirm")) } },
        dismissButton = { TextButton({ target.value = null }) { Text(L("取消", "Cancel")) } },
    )
}

/** Lobby name and password with invite, QR and leave buttons. */
@Composable
private fun LobbyInfoCard(lobby: Lobby, repository: MctierRepository, clipboard: ClipboardManager, ctx: Context) {
    // Plain remember, so the QR dialog does not survive recreation.
    val showQr = remember { mutableStateOf(false) }
    SectionCard {
        Text(lobby.name, color = textPrimary, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        Text(L("密码：${lobby.password}", "Password: ${lobby.password}"), color = textPrimary.copy(alpha = 0.7f))
        if (lobby.description.isNotBlank()) Text(lobby.description, color = textPrimary.copy(alpha = 0.7f), fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            HomeActionButton(L("邀请链接", "Invite link"), Icons.Rounded.Link, Modifier.weight(1f), onClick = CopyInviteLinkAction(lobby, clipboard, ctx))
            HomeActionButton(L("复制信息", "Copy info"), Icons.Rounded.ContentCopy, Modifier.weight(1f), onClick = CopyLobbyInfoAction(lobby, clipboard, ctx))
            HomeActionButton(L("二维码", "QR code"), Icons.Rounded.QrCode2, Modifier.weight(1f), onClick = LobbyQrOnClick(lobby, showQr))
            // Leave calls the repository directly, with no confirmation.
            HomeActionButton(L("离开", "Leave"), Icons.AutoMirrored.Rounded.ExitToApp, Modifier.weight(1f), iconTint = dangerRed) { repository.leaveLobby() }
        }
    }
    // This early return means the link and QR remembers below are left out of composition while
    // hidden, so they are built again on each opening.
    if (!showQr.value) return
    // The invite link as a QR code; a poster of it can be saved to the gallery.
    val link = remember(lobby) { LobbyInviteCodec.buildLink(LobbyInviteData(lobby.name, lobby.password, lobby.serverNode, lobby.signalingServer)) }
    // Empty or oversized content has no QR code; SaveQrPosterAction then skips the save.
    val qr = remember(link) { runCatching { QrUtil.qrBitmap(link, 512) }.getOrNull() }
    // With a null bitmap the dialog has no image, but the Save poster button is still drawn. The
    // 512 px bitmap is shown at 240 dp.
    AlertDialog(
        onDismissRequest = HideQrAction(showQr),
        title = { Text(L("扫码加入大厅", "Scan to join")) },
        text = { qr?.let { Image(it.asImageBitmap(), L("邀请二维码", "Invite QR code"), Modifier.size(240.dp)) } },
        confirmButton = { TextButton(SaveQrPosterAction(qr, lobby, grassGreen.toArgb(), repository, ctx)) { Text(L("保存海报", "Save poster")) } },
        dismissButton = { TextButton(HideQrAction(showQr)) { Text(L("关闭", "Close")) } },
    )
}

/** Host only: player limit, public listing and description, sent to the server on save. */
@Composable
private fun LobbySettingsCard(state: MctierUiState, lobby: Lobby, repository: MctierRepository, ctx: Context) {
    // The local copies are re-seeded whenever the matching server value changes, which replaces
    // any unsaved edits. A null maxPlayers starts as an empty field.
    val maxText = remember(state.maxPlayers) { mutableStateOf(state.maxPlayers?.toString().orEmpty()) }
    val isPublic = remember(lobby.isPublic) { mutableStateOf(lobby.isPublic) }
    val description = remember(lobby.description) { mutableStateOf(lobby.description) }
    SectionCard {
        Text(L("大厅设置", "Lobby settings"), color = textPrimary, fontWeight = FontWeight.Bold)
        MctierField(maxText.value, MaxTextDigitsFilter(maxText), L("人数上限", "Max players"))
        // The whole row is the toggle, with the switch role. The Switch gets a null callback, so
        // the row is the only touch target and taps are not handled twice.
        Row(
            Modifier.toggleable(isPublic.value, role = Role.Switch, onValueChange = IsPublicToggle(isPublic)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(L("公开到大厅广场", "Public lobby"), Modifier.weight(1f), color = textPrimary)
            Switch(isPublic.value, null, colors = switchColors())
        }
        MctierField(description.value, DescriptionChange(description), L("大厅描述", "Description"))
        // The action receives the three states themselves rather than their values, so it can read
        // the fields' contents at click time.
        PrimaryButton(L("保存设置", "Save settings"), onClick = SaveLobbySettingsAction(state, repository, ctx, maxText, isPublic, description))
    }
}
