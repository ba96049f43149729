package top.pmh13.mctier.network

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import org.webrtc.PeerConnection
import org.webrtc.RtpSender
import org.webrtc.VideoTrack
import top.pmh13.mctier.MctierUiState
import top.pmh13.mctier.data.ScreenShareInfo
import top.pmh13.mctier.data.SignalingEnvelope

// SCAFFOLD: owned by the media helper, to be replaced.
class ScreenShareController(
    private val context: Context,
    private val state: MutableStateFlow<MctierUiState>,
    private val send: (SignalingEnvelope) -> Unit,
) {
    val mainHandler = Handler(Looper.getMainLooper())
    var currentShareId: String? = null
    var currentUpstreamId: String? = null
    var currentRouteVersion: Int? = null
    var currentOwnerId: String? = null
    val localPlayerId: String? get() = state.value.playerId
    val currentPlayerName: String get() = state.value.settings.name
    var currentPassword: String? = null
    var pendingVideoTrack: Any? = null
    var remoteVideoTrack: VideoTrack? = null
    var remoteFrameLastAt = 0L
    val sourceFrameSequences = ConcurrentHashMap<String, AtomicLong>()
    var directFallback: Runnable? = null
    var pendingRouteTimeout: Runnable? = null
    var fallbackReadyVersion: Int? = null
    var readyRouteVersion: Int? = null
    var onRemoteVideoTrack: ((VideoTrack) -> Unit)? = null
    val outboundSenders = ConcurrentHashMap<String, RtpSender>()
    val inboundConnections = ConcurrentHashMap<String, PeerConnection>()

    fun sendSignal(envelope: SignalingEnvelope) = send(envelope)
    fun peerKey(shareId: String, peerId: String) = "$shareId|$peerId"
    fun iceKey(shareId: String, direction: String, peerId: String) = "$shareId|$direction|$peerId"
    fun flushPendingIce(key: String, pc: PeerConnection) = Unit
    fun notifyReady(shareId: String, version: Int) = Unit
    fun processPendingOffers(shareId: String) = Unit
    fun startRemoteHealthMonitor(shareId: String, upstreamId: String, version: Int?) = Unit
    fun handle(env: SignalingEnvelope) = Unit
    fun reset() = Unit
    fun startSharing(resultData: Intent, password: String?) = Unit
    fun stopSharing() = Unit
    fun startViewing(info: ScreenShareInfo, password: String?) = Unit
}
