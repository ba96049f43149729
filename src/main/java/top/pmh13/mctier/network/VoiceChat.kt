package top.pmh13.mctier.network

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import top.pmh13.mctier.MctierUiState
import top.pmh13.mctier.data.Player
import top.pmh13.mctier.data.SignalingEnvelope

// SCAFFOLD: owned by the media helper, to be replaced.
class VoiceChat(
    private val context: Context,
    private val state: MutableStateFlow<MctierUiState>,
    private val send: (SignalingEnvelope) -> Unit,
) {
    fun handle(env: SignalingEnvelope) = Unit
    fun reset() = Unit
    fun onPlayers(players: List<Player>) = Unit
    fun toggleMic() = Unit
    fun setVolume(playerId: String, volume: Float) = Unit
    fun reconnect(playerId: String) = Unit
    fun setGroup(group: Int) = Unit
}
