package top.pmh13.mctier.data

import kotlinx.serialization.Serializable

/**
 * A missing serverNode or signalingServer decodes as null, isPublic as false and description as
 * empty.
 */
@Serializable
data class Lobby(
    val name: String,
    val password: String,
    val serverNode: String? = null,
    val signalingServer: String? = null,
    val isPublic: Boolean = false,
    val description: String = "",
)

/** One entry of the local history of joined lobbies: Recent sorts by [lastAt], Favorites by [count]. */
@Serializable
data class LobbyRecord(val lobby: Lobby, val count: Int = 1, val lastAt: Long = 0L, val wasHost: Boolean = false)

@Serializable
data class Player(
    val id: String,
    val name: String,
    val virtualIp: String? = null,
    val virtualDomain: String? = null,
    val useDomain: Boolean = false,
    val speaking: Boolean = false,
)

@Serializable
data class RecentPlayer(val name: String, val count: Int = 1, val lastAt: Long = 0L)

/**
 * A message without content or type decodes as empty "text"; recalled defaults to false.
 */
@Serializable
data class ChatMessage(
    val id: String,
    val senderId: String,
    val senderName: String,
    val content: String = "",
    val type: String = "text",
    val imageBase64: String? = null,
    val timestamp: Long = 0L,
    val replyToId: String? = null,
    val replyPreview: String? = null,
    val recalled: Boolean = false,
)

data class TodoItem(val id: Long, val text: String, val done: Boolean = false)

@Serializable
data class ScreenShareInfo(
    val id: String,
    val playerId: String,
    val playerName: String,
    val hasPassword: Boolean = false,
)

/**
 * ownerIp is the address the share is fetched from.
 */
@Serializable
data class RemoteShareEntry(
    val shareId: String,
    val ownerId: String,
    val ownerName: String,
    val ownerIp: String,
    val name: String,
    val hasPassword: Boolean = false,
)

@Serializable
data class RemoteFileInfo(val name: String, val path: String, val isDir: Boolean, val size: Long = 0L)

data class BuiltinNode(val name: String, val addr: String)
