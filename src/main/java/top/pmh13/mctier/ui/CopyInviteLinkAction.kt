/*
 * Copies an invite link for the given lobby to the clipboard and confirms with a long toast. The
 * class is itself a no-argument function, so it can be handed over directly as a click handler.
 */
package top.pmh13.mctier.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import top.pmh13.mctier.data.Lobby
import top.pmh13.mctier.network.LobbyInviteCodec
import top.pmh13.mctier.network.LobbyInviteData

internal class CopyInviteLinkAction(
    private val lobby: Lobby,
    private val clipboard: ClipboardManager,
    private val ctx: Context,
) : () -> Unit {

    override fun invoke() {
        val l = lobby
        // Only four lobby fields go into the link (name, password, server node and signaling
        // server); no other lobby state is carried.
        val link = LobbyInviteCodec.buildLink(
            LobbyInviteData(l.name, l.password, l.serverNode, l.signalingServer),
        )
        clipboard.setText(AnnotatedString(link))
        Toast.makeText(
            ctx,
            L(
                "邀请链接已复制，发给电脑端好友在浏览器打开即可加入",
                "Invite link copied; send to a desktop friend to open in a browser and join",
            ),
            Toast.LENGTH_LONG,
        ).show()
    }
}
