/*
 * Copies a plain-text description of the lobby to the clipboard, rather than a link, and confirms
 * with a short toast. It works as a no-argument click handler.
 */
package top.pmh13.mctier.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import top.pmh13.mctier.data.Lobby
import top.pmh13.mctier.network.LobbyInviteCodec
import top.pmh13.mctier.network.LobbyInviteData

internal class CopyLobbyInfoAction(
    private val lobby: Lobby?,
    private val clipboard: ClipboardManager,
    private val ctx: Context,
) : () -> Unit {

    override fun invoke() {
        val d = lobby
        // With a null lobby the action does nothing, not even a toast.
        if (d != null) {
            // The English format is chosen only when getAppLang returns exactly "en"; any other
            // value gets the other format.
            val text = LobbyInviteCodec.formatText(
                LobbyInviteData(d.name, d.password, d.serverNode, d.signalingServer),
                getAppLang() == "en",
            )
            clipboard.setText(AnnotatedString(text))
            Toast.makeText(
                ctx,
                L("大厅信息已复制，发给好友粘贴即可自动识别", "Lobby info copied; paste to a friend to auto-detect"),
                Toast.LENGTH_SHORT,
            ).show()
        }
    }
}
