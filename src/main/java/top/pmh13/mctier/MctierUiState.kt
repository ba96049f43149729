package top.pmh13.mctier

import top.pmh13.mctier.data.ChatMessage
import top.pmh13.mctier.data.Lobby
import top.pmh13.mctier.data.LobbyRecord
import top.pmh13.mctier.data.LocalStats
import top.pmh13.mctier.data.Player
import top.pmh13.mctier.data.PublicLobbyWire
import top.pmh13.mctier.data.RemoteShareEntry
import top.pmh13.mctier.data.ScreenShareInfo
import top.pmh13.mctier.data.TodoItem
import top.pmh13.mctier.data.UserSettings

/** Everything the screens show; the repository is its only writer. */
data class MctierUiState(
    // lobby
    val settings: UserSettings = UserSettings(),
    val connecting: Boolean = false,
    val versionError: String? = null,
    val joinError: String? = null,
    val lobby: Lobby? = null,
    val players: List<Player> = emptyList(),
    val playerId: String? = null,
    val hostId: String? = null,
    val maxPlayers: Int? = null,
    val mutedPlayers: Set<String> = emptySet(),
    val myVirtualIp: String? = null,
    val nodeInUse: String? = null,
    val playerConnTypes: Map<String, String> = emptyMap(),
    val playerLatencies: Map<String, Long> = emptyMap(),
    val playerLossRates: Map<String, Int> = emptyMap(),
    val favoritePlayers: Set<String> = emptySet(),
    val history: List<LobbyRecord> = emptyList(),
    val stats: LocalStats = LocalStats(),
    val publicLobbies: List<PublicLobbyWire>? = null,
    val remoteControllingPeer: String? = null,
    val remoteControlActiveBy: String? = null,
    /** A pending remote-control request to this player: (requester id, requester name). */
    val remoteControlRequest: Pair<String, String>? = null,
    // chat and room tools
    val chatMessages: List<ChatMessage> = emptyList(),
    val unreadChat: Int = 0,
    val todos: List<TodoItem> = emptyList(),
    val countdownEndsAt: Long? = null,
    // voice and screen sharing
    val micEnabled: Boolean = false,
    val playerVolumes: Map<String, Float> = emptyMap(),
    val myVoiceGroup: Int = 0,
    val playerVoiceGroups: Map<String, Int> = emptyMap(),
    val screenShares: List<ScreenShareInfo> = emptyList(),
    val viewingShareId: String? = null,
    // file shares
    val remoteShares: List<RemoteShareEntry> = emptyList(),
    val fileDownloads: Map<String, Int> = emptyMap(),
)
