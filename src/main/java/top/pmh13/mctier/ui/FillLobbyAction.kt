/*
 * Callback that hands a lobby's name, password and server node to onFill, then calls onDismiss,
 * always in that order.
 */
package top.pmh13.mctier.ui

import top.pmh13.mctier.data.PublicLobbyWire

internal class FillLobbyAction(
    private val onFill: (String, String, String) -> Unit,
    private val lobby: PublicLobbyWire,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onFill(lobby.lobbyName, lobby.password, lobby.serverNode)
        onDismiss()
    }
}
