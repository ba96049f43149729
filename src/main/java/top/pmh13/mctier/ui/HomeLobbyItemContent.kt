/*
 * Draws the join-or-create lobby card. It has a row of five shortcut buttons, fields for the lobby
 * name, password and player name, a line with the node override and a clear button, and the join
 * button. The lobby name, password and both overrides are MutableState owned by the caller and
 * written by this package's handler builders. The player name instead comes from state.settings
 * and changes only through the repository. While connecting is true, every button and field is
 * disabled except the clear button.
 */
package top.pmh13.mctier.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.pmh13.mctier.MctierRepository
import top.pmh13.mctier.MctierUiState

@Composable
internal fun HomeLobbyItemContent(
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
    password: MutableState<String>
) {
    SectionCard {
        Text(L("加入或创建大厅", "Join or Create Lobby"), fontWeight = FontWeight.Bold)
        // Each button has weight 1f, so the five buttons split the row width equally.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
            Button(ShowFavoritesOnClick(showFavorites), enabled = !connecting, modifier = Modifier.weight(1f)) {
                Text(L("收藏", "Favorites"))
            }
            Button(ShowRecentOnClick(showRecent), enabled = !connecting, modifier = Modifier.weight(1f)) {
                Text(L("最近", "Recent"))
            }
            Button(ShowPlazaOnClick(showPlaza), enabled = !connecting, modifier = Modifier.weight(1f)) {
                Text(L("广场", "Plaza"))
            }
            // Random and Paste both overwrite the name and password. Random clears both overrides,
            // while Paste sets them from the parsed invite.
            Button(RandomLobbyOnClick(ctx, lobbyName, password, joinNodeOverride, joinSignalingOverride), enabled = !connecting, modifier = Modifier.weight(1f)) {
                Text(L("随机", "Random"))
            }
            Button(PasteInviteOnClick(ctx, clipboard, lobbyName, password, joinNodeOverride, joinSignalingOverride), enabled = !connecting, modifier = Modifier.weight(1f)) {
                Text(L("粘贴", "Paste"))
            }
        }
        // Any edit here also clears both overrides, as LobbyNameOnChange does.
        OutlinedTextField(
            lobbyName.value,
            LobbyNameOnChange(lobbyName, joinNodeOverride, joinSignalingOverride),
            label = { Text(L("大厅名称", "Lobby name")) },
            singleLine = true,
            enabled = !connecting,
            modifier = Modifier.fillMaxWidth()
        )
        // The password is masked on screen, but the stored value keeps the typed text as is.
        OutlinedTextField(
            password.value,
            PasswordOnChange(password),
            label = { Text(L("大厅密码", "Lobby password")) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            enabled = !connecting,
            modifier = Modifier.fillMaxWidth()
        )
        // The value comes from state.settings rather than local state. The field therefore changes
        // only after the repository's update reaches state, and input that NameSettingOnChange
        // rejects never appears.
        OutlinedTextField(
            state.settings.name,
            NameSettingOnChange(repository, state),
            label = { Text(L("玩家名称", "Player name")) },
            singleLine = true,
            enabled = !connecting,
            modifier = Modifier.fillMaxWidth()
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only the node override is shown here. When it is null, the default label is shown
            // instead.
            Text(
                L("输入节点：${joinNodeOverride.value ?: "默认"}", "Node: ${joinNodeOverride.value ?: "Default"}"),
                fontSize = 12.sp,
                color = Color.Gray,
                modifier = Modifier.weight(1f)
            )
            // Enabled when either override is set, even if only the hidden signaling override is
            // set. This check ignores connecting, so the button stays usable while joining.
            TextButton(
                ClearJoinOverridesOnClick(joinNodeOverride, joinSignalingOverride),
                enabled = joinNodeOverride.value != null || joinSignalingOverride.value != null,
                contentPadding = androidx.compose.foundation.layout.PaddingValues(0.dp)
            ) {
                Text(
                    L("清除", "Clear"),
                    fontSize = 12.sp
                )
            }
        }
        // Joining needs no connection in progress plus a non-blank name and password.
        // Whitespace-only input such as "  " counts as blank and keeps the button disabled.
        Button(
            CreateOrJoinOnClick(repository, lobbyName, password, joinNodeOverride, joinSignalingOverride),
            enabled = !connecting && lobbyName.value.isNotBlank() && password.value.isNotBlank(),
            modifier = Modifier.fillMaxWidth()
        ) {
            // While connecting is true, the label switches to the joining text.
            Text(if (connecting) L("加入中...", "Joining...") else L("加入大厅", "Join Lobby"))
        }
    }
}
