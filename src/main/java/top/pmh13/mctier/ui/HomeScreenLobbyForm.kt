/*
 * Draws the lobby form: a title, a create/join switch, shortcut buttons, three text fields, a node
 * picker, a hint and a submit button. Every form value lives in a MutableState holder owned by the
 * caller, so the form reads and writes those holders directly. The Favorites, Recent and Plaza
 * dialogs are opened by setting boolean flags. joinNodeOverride and joinSignalingOverride carry a
 * one-off node for a single join; in this form only the Detect paste sets them, and several
 * actions clear both together. The submit button passes name, password and both overrides to
 * repository.joinLobby.
 */
package top.pmh13.mctier.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Login
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Casino
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.pmh13.mctier.MctierRepository
import top.pmh13.mctier.MctierUiState
import top.pmh13.mctier.network.LobbyInviteCodec

/**
 * mode is compared with the strings "create" and "join". Any other value gives the join title, the
 * Detect button and the join button text, with neither chip selected.
 */
@Composable
internal fun HomeScreenLobbyForm(
    connecting: Boolean,
    state: MctierUiState,
    repository: MctierRepository,
    mode: MutableState<String>,
    joinNodeOverride: MutableState<String?>,
    joinSignalingOverride: MutableState<String?>,
    ctx: Context,
    clipboard: ClipboardManager,
    showFavorites: MutableState<Boolean>,
    showRecent: MutableState<Boolean>,
    showPlaza: MutableState<Boolean>,
    lobbyName: MutableState<String>,
    password: MutableState<String>,
) {
    // ── Lobby form ────────────────────────────────────────────────────────
    Text(
        if (mode.value == "create") L("创建大厅", "Create Lobby") else L("加入大厅", "Join Lobby"),
        color      = textPrimary,
        fontSize   = 20.sp,
        fontWeight = FontWeight.Bold,
    )
    Spacer(Modifier.height(12.dp))
    // Create / Join mode switch
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        ToggleChip(
            label    = L("创建大厅", "Create"),
            selected = mode.value == "create",
            icon     = Icons.Rounded.Add,
            modifier = Modifier.weight(1f),
        ) {
            // Leaving join mode drops both override fields, so a node taken from a pasted invite
            // does not carry over to creating a lobby.
            mode.value = "create"
            joinNodeOverride.value = null
            joinSignalingOverride.value = null
        }
        ToggleChip(
            label    = L("加入大厅", "Join"),
            selected = mode.value == "join",
            icon     = Icons.AutoMirrored.Rounded.Login,
            modifier = Modifier.weight(1f),
        ) {
            // Switching to join keeps whatever overrides are already set.
            mode.value = "join"
        }
    }
    Spacer(Modifier.height(14.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // These buttons only set a flag to true; showing and dismissing the panel is up to whoever
        // owns the flag.
        HomeActionButton(
            label = L("常用", "Favorites"),
            icon = Icons.Rounded.Star,
            modifier = Modifier.weight(1f),
            iconTint = Color(0xFFFFD24A),
        ) { showFavorites.value = true }
        HomeActionButton(
            label = L("最近", "Recent"),
            icon = Icons.Rounded.History,
            modifier = Modifier.weight(1f),
        ) { showRecent.value = true }
        HomeActionButton(
            label = L("广场", "Plaza"),
            icon = Icons.Rounded.Public,
            modifier = Modifier.weight(1f),
        ) { showPlaza.value = true }
        if (mode.value == "create") {
            // Random replaces both name and password and clears the overrides, so a random lobby
            // always uses the default node.
            HomeActionButton(
                label = L("随机", "Random"),
                icon = Icons.Rounded.Casino,
                modifier = Modifier.weight(1f),
                onClick = {
                    lobbyName.value = randomLobbyName()
                    password.value = randomLobbyPassword()
                    joinNodeOverride.value = null
                    joinSignalingOverride.value = null
                    ctx.vibrate()
                },
            )
        } else {
            // Reads the clipboard and applies an invite code only when it parses. Name and
            // password are overwritten, and both override fields are always replaced, so a code
            // without a node clears an earlier override. Nothing
            // happens, including no vibration, on an empty clipboard or an unparsable text.
            HomeActionButton(
                label = L("识别", "Detect"),
                icon = Icons.Rounded.QrCodeScanner,
                modifier = Modifier.weight(1f),
                onClick = {
                    clipboard.getText()?.text?.let { raw ->
                        LobbyInviteCodec.parse(raw)?.let { lobbyName.value = it.name; password.value = it.password; joinNodeOverride.value = it.serverNode; joinSignalingOverride.value = it.signalingServer; ctx.vibrate() }
                    }
                },
            )
        }
    }
    Spacer(Modifier.height(16.dp))
    // Any edit to the name clears both overrides, so an invite's node stops applying once the
    // lobby name changes.
    MctierField(lobbyName.value, { lobbyName.value = it; joinNodeOverride.value = null; joinSignalingOverride.value = null }, L("大厅名称（4-32位）", "Lobby Name (4-32 chars)"), !connecting)
    Spacer(Modifier.height(12.dp))
    // Password edits leave the overrides alone, unlike name edits.
    MctierField(password.value, { password.value = it }, L("大厅密码（8-32位，含字母和数字）", "Password (8-32, letters & digits)"), !connecting, isPassword = true)
    Spacer(Modifier.height(12.dp))
    // The player name is not local state: edits go through the repository and the field shows
    // state.settings.name as read back.
    MctierField(state.settings.name, { repository.updatePlayerName(it) }, L("玩家名称（最多8字）", "Player Name (max 8)"), !connecting)
    Spacer(Modifier.height(12.dp))
    // The selector receives only the override's id and a clear callback, so it can show or drop
    // the one-off node but cannot set a new one here.
    NodeSelector(
        state = state,
        repository = repository,
        enabled = !connecting,
        selectedOverrideId = joinNodeOverride.value,
        onClearOverride = {
            // Drop the one-off node chosen for this join
            joinNodeOverride.value = null
            joinSignalingOverride.value = null
        },
    )
    Spacer(Modifier.height(6.dp))
    // The hint follows the override: it says the node is for this join only while an override is
    // set, and otherwise says both sides must pick the same node.
    Text(
        if (joinNodeOverride.value != null)
            L("此节点仅用于本次加入，不会修改默认节点", "Used for this join only; your default node is unchanged")
        else
            L("双方需选同一节点", "Both must pick the same node"),
        modifier   = Modifier.fillMaxWidth().padding(horizontal = 2.dp, vertical = 0.dp),
        color      = textPrimary.copy(alpha = 0.45f),
        fontSize   = 11.sp,
        lineHeight = 16.sp,
    )
    Spacer(Modifier.height(18.dp))
    // While connecting, the label shows progress whatever the mode. The button is enabled only
    // when both validators pass, no connection is running and the state holds no version error.
    PrimaryButton(
        text    = if (connecting) L("正在组网…", "Connecting…")
                  else if (mode.value == "create") L("创建大厅", "Create Lobby")
                  else L("加入大厅", "Join Lobby"),
        enabled = lobbyName.value.isValidLobbyName() && password.value.isValidLobbyPassword() && !connecting && state.versionError == null,
    ) {
        // Create and join both reach this same call and mode is not passed, so the repository sees
        // only name, password and the current overrides.
        repository.joinLobby(
            lobbyName.value, password.value,
            thisJoinNodeId          = joinNodeOverride.value,
            thisJoinSignalingServer = joinSignalingOverride.value,
        )
    }
}
