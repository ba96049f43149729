package top.pmh13.mctier.data

import kotlinx.serialization.Serializable

/**
 * A public lobby entry as received over the wire.
 *
 * Only [lobbyName] is required; every other field falls back to its default when absent.
 * [password] is optional on the wire and defaults to "".
 */
@Serializable
data class PublicLobbyWire(
    val lobbyName: String,
    val playerCount: Int = 0,
    val maxPlayers: Int? = null,
    val hostName: String = "",
    val description: String = "",
    val password: String = "",
    /** Identifier of the server node hosting the lobby; empty when not given. */
    val serverNode: String = "",
)
