/*
 * Builds the paste-invite handler for the button row. It reads the clipboard text and parses it
 * with LobbyInviteCodec. On success it fills the lobby name, password and both overrides. It shows
 * a short toast for success and for failure.
 */
package top.pmh13.mctier.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import top.pmh13.mctier.network.LobbyInviteCodec

/**
 * Declared on RowScope, so it can only be called inside a Row, such as the card's button row.
 */
@Composable
internal fun RowScope.PasteInviteOnClick(
    ctx: Context,
    clipboard: ClipboardManager,
    lobbyName: MutableState<String>,
    password: MutableState<String>,
    joinNodeOverride: MutableState<String?>,
    joinSignalingOverride: MutableState<String?>
): () -> Unit {
    return {
        // A throwing getText and an empty clipboard both yield an empty string, which is then
        // parsed like any other text.
        val text = runCatching { clipboard.getText()?.text }.getOrNull().orEmpty()
        val invite = LobbyInviteCodec.parse(text)
        // When parsing returns null, the current name, password and overrides are left as they
        // were.
        if (invite != null) {
            lobbyName.value = invite.name
            password.value = invite.password
            joinNodeOverride.value = invite.serverNode
            joinSignalingOverride.value = invite.signalingServer
            Toast.makeText(ctx, L("已识别剪贴板大厅信息", "Lobby info detected from clipboard"), Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(ctx, L("剪贴板没有识别到大厅信息", "No lobby info found in clipboard"), Toast.LENGTH_SHORT).show()
        }
    }
}
