/*
 * Builds a lobby's label by joining its name and host name with no separator between them.
 */
package top.pmh13.mctier.ui

import top.pmh13.mctier.data.PublicLobbyWire

internal object LobbyLabel : (PublicLobbyWire) -> String {
    override fun invoke(it: PublicLobbyWire) = it.lobbyName + it.hostName
}
