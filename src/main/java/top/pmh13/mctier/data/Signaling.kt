package top.pmh13.mctier.data

import kotlinx.serialization.Serializable

/**
 * One signaling message. The server reads the lobby commands (join, leave, lobby-options, mute,
 * transfer-host, kick, list-lobbies); an envelope that names [to] goes to that member only, any
 * other one to everybody else in the room.
 */
@Serializable
data class SignalingEnvelope(
    val type: String,
    val from: String? = null,
    val to: String? = null,
    val lobbyName: String? = null,
    val password: String? = null,
    val name: String? = null,
    val version: String? = null,
    val virtualIp: String? = null,
    val serverNode: String? = null,
    val playerId: String? = null,
    val hostId: String? = null,
    val players: List<Player>? = null,
    val mutedIds: List<String>? = null,
    val maxPlayers: Int? = null,
    val isPublic: Boolean? = null,
    val description: String? = null,
    val lobbies: List<PublicLobbyWire>? = null,
    val chat: ChatMessage? = null,
    val targetId: String? = null,
    val muted: Boolean? = null,
    val error: String? = null,
    val offer: SdpPayload? = null,
    val answer: SdpPayload? = null,
    val ice: IcePayload? = null,
    val shareId: String? = null,
    val reason: String? = null,
    val status: String? = null,
    val sourceId: String? = null,
    val routeVersion: Int? = null,
    val shares: List<RemoteShareEntry>? = null,
    val group: Int? = null,
)

/**
 * Only sdp is read on receipt. The screen-share code takes the type from the message type, OFFER
 * or ANSWER, rather than from this field.
 */
@Serializable
data class SdpPayload(val type: String, val sdp: String)
