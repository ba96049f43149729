/*
 * Runs WebRTC screen sharing for both roles in a lobby. As owner it captures the screen, announces
 * the share and answers viewers' offers with the capture track. As viewer it opens a receive-only
 * connection to an upstream peer and can re-serve the received track to later viewers. Every
 * incoming envelope is re-posted to the main looper, where the current* fields and pending queues
 * change. Main-handler timers (direct fallback, route timeout, health check) report failures that
 * lead the owner to re-route a viewer.
 */
package top.pmh13.mctier.network

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Toast
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import top.pmh13.mctier.MctierUiState
import top.pmh13.mctier.data.IcePayload
import top.pmh13.mctier.data.ScreenShareInfo
import top.pmh13.mctier.data.SignalingEnvelope
import top.pmh13.mctier.service.VoiceForegroundService
import top.pmh13.mctier.ui.L

/** WebRTC for voice and screen sharing, made on first real media use (that loads the native library). */
internal object WebRtcMedia {
    /**
     * One EGL context, made on first access, is shared by the encoder and decoder factories and
     * the capture texture helper.
     */
    val egl: EglBase by lazy { EglBase.create() }
    private var factory: PeerConnectionFactory? = null

    /**
     * Synchronized so concurrent first calls initialize the library and build the factory once;
     * later calls return the cached factory.
     */
    @Synchronized
    fun factory(context: Context): PeerConnectionFactory = factory ?: run {
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions())
        PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory().also { factory = it }
    }

    // Peers share one virtual network: host candidates suffice.
    fun newPeer(context: Context, observer: PeerConnection.Observer): PeerConnection =
        factory(context).createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), observer)!!
}

/**
 * Delay before a queued direct-fallback or route-timeout failure report runs, unless it is removed
 * first.
 */
private const val ROUTE_TIMEOUT_MS = 12_000L
/**
 * With a fresh frame when the monitor starts, checks at 3, 6 and 9 s reschedule, and the 12 s
 * check sees 12 ≥ 10 and reports failure.
 */
private const val HEALTH_CHECK_MS = 3_000L
private const val STALL_MS = 10_000L

/**
 * The owner announces "screen-share-start"/"-stop" and answers each "screen-share-offer" (password
 * checked on the direct one) with its capture track. A viewer offers recv-only video to its upstream,
 * first the owner; when no frames come it reports a "screen-share-relay" failure and the owner sends
 * a "screen-share-route" with the next version. A viewer serves offers for its share with the
 * received track. Signals are handled on the main thread.
 */
class ScreenShareController(
    private val context: Context,
    private val state: MutableStateFlow<MctierUiState>,
    private val send: (SignalingEnvelope) -> Unit,
) {
    /**
     * onSignal, ICE flushing, track callbacks and all timers run on this handler.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Viewer side: the watched share, the peer now feeding it, that path's route version (null on
     * the direct path) and the share's owner.
     */
    var currentShareId: String? = null
    var currentUpstreamId: String? = null
    var currentRouteVersion: Int? = null
    var currentOwnerId: String? = null
    val localPlayerId: String? get() = state.value.playerId
    /**
     * Falls back to the settings name when this player is not yet in the player list.
     */
    val currentPlayerName: String get() = state.value.let { s -> s.players.find { it.id == s.playerId }?.name ?: s.settings.name }
    var currentPassword: String? = null
    var pendingVideoTrack: MediaStreamTrack? = null
    var remoteVideoTrack: VideoTrack? = null
    /**
     * Compared by the health monitor against SystemClock.elapsedRealtime, so it must hold times
     * from that clock.
     */
    var remoteFrameLastAt = 0L
    val sourceFrameSequences = ConcurrentHashMap<String, AtomicLong>()
    var directFallback: Runnable? = null
    var pendingRouteTimeout: Runnable? = null
    var fallbackReadyVersion: Int? = null
    var readyRouteVersion: Int? = null
    var onRemoteVideoTrack: ((VideoTrack) -> Unit)? = null
    /**
     * Outbound connections are those this player serves as owner or relay; inbound ones receive
     * from an upstream. Both are keyed by peerKey.
     */
    val outboundSenders = ConcurrentHashMap<String, RtpSender>()
    val inboundConnections = ConcurrentHashMap<String, PeerConnection>()
    private val outboundConnections = ConcurrentHashMap<String, PeerConnection>()
    /**
     * Candidates that arrive before a remote description is set, keyed by iceKey and added once
     * setRemoteDescription succeeds.
     */
    private val pendingIce = HashMap<String, MutableList<IceCandidate>>()
    /**
     * Offers for the watched share that arrive before this viewer has a track to forward.
     */
    private val pendingOffers = HashMap<String, MutableList<SignalingEnvelope>>()
    private var healthCheck: Runnable? = null

    // This player's own share.
    private var myShareId: String? = null
    private var sharePassword: String? = null
    /**
     * Viewers that passed the direct offer's check; routed offers from anyone else are dropped.
     */
    private val admitted = mutableSetOf<String>()
    /**
     * Insertion order lets firstOrNull pick the earliest relay still listed.
     */
    private val relays = LinkedHashSet<String>()
    private var capturer: ScreenCapturerAndroid? = null
    private var textureHelper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    private var captureTrack: VideoTrack? = null

    fun sendSignal(envelope: SignalingEnvelope) = send(envelope)

    /**
     * peerKey("s1", "p2") is "s1|p2"; iceKey("s1", "in", "p2") is "s1|in|p2". The direction
     * separates the inbound and outbound connections one player may have with the same peer.
     */
    fun peerKey(shareId: String, peerId: String) = "$shareId|$peerId"

    fun iceKey(shareId: String, direction: String, peerId: String) = "$shareId|$direction|$peerId"

    fun flushPendingIce(key: String, pc: PeerConnection) {
        // Posted so pendingIce changes only on the main thread; candidates arriving after this go
        // straight to the connection.
        mainHandler.post { pendingIce.remove(key)?.forEach { pc.addIceCandidate(it) } }
    }

    /**
     * Tells the owner this viewer gets frames on that version, which adds it to the owner's
     * relays. Nothing is sent without a current owner.
     */
    fun notifyReady(shareId: String, version: Int) = currentOwnerId?.let {
        send(SignalingEnvelope(type = "screen-share-relay", from = localPlayerId, to = it, shareId = shareId, status = "ready", routeVersion = version))
    }

    fun processPendingOffers(shareId: String) {
        val track = remoteVideoTrack ?: return
        // Each queued offer is served once, since the list is removed; an offer without a sender
        // is skipped.
        pendingOffers.remove(shareId)?.forEach { serve(it, it.from ?: return@forEach, shareId, track) }
    }

    fun startRemoteHealthMonitor(shareId: String, upstreamId: String, version: Int?) {
        // Only the latest monitor runs. A posted check stops silently once the share, upstream or
        // version differs from the values it was started with.
        healthCheck?.let(mainHandler::removeCallbacks)
        healthCheck = object : Runnable {
            override fun run() {
                if (currentShareId != shareId || currentUpstreamId != upstreamId || currentRouteVersion != version) return
                if (SystemClock.elapsedRealtime() - remoteFrameLastAt < STALL_MS) mainHandler.postDelayed(this, HEALTH_CHECK_MS)
                else mainHandler.post(ConnectionFailureRelay(this@ScreenShareController, shareId, upstreamId, version))
            }
        }.also { mainHandler.postDelayed(it, HEALTH_CHECK_MS) }
    }

    fun handle(env: SignalingEnvelope) {
        // Callers may be on any thread; the work happens on the main looper.
        mainHandler.post { onSignal(env) }
    }

    private fun onSignal(env: SignalingEnvelope) {
        val from = env.from ?: return
        val shareId = env.shareId
        when (env.type) {
            "screen-share-query" -> if (myShareId != null) announce(from)
            "screen-share-start" -> if (shareId != null) {
                val info = ScreenShareInfo(shareId, from, env.name.orEmpty(), env.status == "password")
                // Any entry with the same id is replaced, so a repeated announcement leaves one
                // entry; status "password" sets hasPassword.
                state.update { s -> s.copy(screenShares = s.screenShares.filter { it.id != shareId } + info) }
            }
            "screen-share-stop" -> {
                if (shareId == currentShareId) stopViewing()
                state.update { s -> s.copy(screenShares = s.screenShares.filter { it.id != shareId }) }
            }
            "screen-share-offer" -> if (shareId != null && env.offer != null) onOffer(env, from, shareId)
            "screen-share-answer" -> {
                // An answer for a connection this player did not open as viewer is ignored.
                val pc = inboundConnections[peerKey(shareId ?: return, from)] ?: return
                val sdp = env.answer?.sdp ?: return
                val onSet = object : SimpleSdpObserver() {
                    override fun onSetSuccess() = flushPendingIce(iceKey(shareId, "in", from), pc)
                }
                pc.setRemoteDescription(onSet, SessionDescription(SessionDescription.Type.ANSWER, sdp))
            }
            "screen-share-ice" -> {
                val ice = env.ice ?: return
                val dir = env.reason ?: return
                // The direction names this player's side: "out" looks among the connections it
                // serves, anything else among those it receives on.
                val pc = (if (dir == "out") outboundConnections else inboundConnections)[peerKey(shareId ?: return, from)]
                val candidate = IceCandidate(ice.sdpMid, ice.sdpMLineIndex ?: 0, ice.candidate)
                // A candidate for a connection that does not exist yet, or has no remote
                // description, is queued.
                if (pc?.remoteDescription != null) pc.addIceCandidate(candidate)
                else pendingIce.getOrPut(iceKey(shareId, dir, from)) { mutableListOf() } += candidate
            }
            // Viewers that receive frames can relay; one whose upstream failed is routed on a new route
            // version to such a viewer other than itself and the failed source, else back to this owner.
            "screen-share-relay" -> if (shareId != null && shareId == myShareId) {
                if (env.status == "ready" || env.reason == "direct-fallback") relays += from
                if (env.status == "failure" && env.reason == "connection") {
                    // Example: relays {A, B}, and B reports failure from source A with version
                    // null. Relays become {B}, no entry other than B remains, so B is routed to
                    // this owner with version 1.
                    relays -= env.sourceId.orEmpty()
                    relays.retainAll(state.value.players.map { it.id }.toSet())
                    val source = relays.firstOrNull { it != from } ?: localPlayerId
                    send(SignalingEnvelope(type = "screen-share-route", to = from, shareId = shareId, sourceId = source, routeVersion = (env.routeVersion ?: 0) + 1))
                }
            }
            "screen-share-route" -> if (shareId != null && shareId == currentShareId && from == currentOwnerId) {
                // Both timers are removed so neither fires against the new path.
                listOfNotNull(directFallback, pendingRouteTimeout).forEach(mainHandler::removeCallbacks)
                directFallback = null
                val source = env.sourceId ?: from
                connect(shareId, source, env.routeVersion)
                // The new path gets its own timeout, reporting failure unless it is removed first.
                pendingRouteTimeout = ConnectionFailureRelay(this, shareId, source, env.routeVersion)
                    .also { mainHandler.postDelayed(it, ROUTE_TIMEOUT_MS) }
            }
            "screen-share-denied" -> if (shareId == currentShareId) {
                stopViewing()
                Toast.makeText(context, L("观看密码错误", "Wrong viewing password"), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** Only the direct request carries the password; routed ones come from viewers already admitted. */
    private fun onOffer(env: SignalingEnvelope, from: String, shareId: String) {
        if (shareId == myShareId) {
            // A routed offer has a route version. A direct offer is refused when a password is set
            // and does not match, and a null password admits anyone.
            if (env.routeVersion != null && from !in admitted) return
            if (env.routeVersion == null && sharePassword != null && env.password != sharePassword) {
                return send(SignalingEnvelope(type = "screen-share-denied", to = from, shareId = shareId))
            }
            admitted += from
            // A viewer is admitted even when no capture track exists, but then nothing is served.
            captureTrack?.let { serve(env, from, shareId, it) }
        } else if (shareId == currentShareId) {
            // As a relay, this viewer serves with the received track, or queues the offer until a
            // track exists.
            remoteVideoTrack?.let { serve(env, from, shareId, it) } ?: pendingOffers.getOrPut(shareId) { mutableListOf() }.add(env)
        }
    }

    private fun serve(env: SignalingEnvelope, from: String, shareId: String, track: VideoTrack) {
        val key = peerKey(shareId, from)
        // A new offer from the same peer replaces its old outbound connection.
        outboundConnections.remove(key)?.close()
        // Candidates go out tagged "in" because the peer receives on its inbound connection.
        val pc = WebRtcMedia.newPeer(context, BaseObserverPeerObserver({ sendIce(shareId, from, "in", it) }))
        outboundConnections[key] = pc
        outboundSenders[key] = pc.addTrack(track)
        // Callers pass only envelopes whose offer onSignal checked to be non-null.
        pc.setRemoteDescription(ViewerOfferSdpObserver(this, shareId, from, pc, env), SessionDescription(SessionDescription.Type.OFFER, env.offer!!.sdp))
    }

    /** [dir]: the receiver's side, "in" (its inbound connection) or "out". */
    private fun sendIce(shareId: String, to: String, dir: String, c: IceCandidate) =
        send(SignalingEnvelope(type = "screen-share-ice", to = to, shareId = shareId, reason = dir, ice = IcePayload(c.sdp, c.sdpMLineIndex, c.sdpMid)))

    /** Opens the inbound connection to [upstreamId]; [version] is null on the direct path. */
    private fun connect(shareId: String, upstreamId: String, version: Int?) {
        // The upstream being replaced is read before it is overwritten and is passed to the frame
        // sink.
        val previous = currentUpstreamId
        inboundConnections.remove(peerKey(shareId, upstreamId))?.close()
        currentUpstreamId = upstreamId; currentRouteVersion = version
        // One flag per connection, shared with its sink.
        val activated = AtomicBoolean()
        val pc = WebRtcMedia.newPeer(
            context,
            BaseObserverPeerObserver({ sendIce(shareId, upstreamId, "out", it) }) { track ->
                if (track is VideoTrack) mainHandler.post {
                    pendingVideoTrack = track
                    track.addSink(InboundVideoSink(this, track, shareId, upstreamId, version, activated, previous))
                }
            },
        )
        inboundConnections[peerKey(shareId, upstreamId)] = pc
        // Receive-only, so the offer asks for video without sending any.
        pc.addTransceiver(
            MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
            RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY),
        )
        pc.createOffer(UpstreamSdpObserver(pc, this, version, upstreamId, shareId), MediaConstraints())
    }

    private fun announce(to: String?) = send(
        SignalingEnvelope(type = "screen-share-start", to = to, shareId = myShareId, name = currentPlayerName, status = sharePassword?.let { "password" }),
    )

    /** A new member asks for the running shares. */
    fun query() = send(SignalingEnvelope(type = "screen-share-query"))

    /** Capture needs the foreground service running (Android 10+), so it starts once that is up. */
    fun startSharing(resultData: Intent, password: String?) {
        // Any running share ends first, so one share runs at a time.
        stopSharing()
        VoiceForegroundService.start(context, "screen") {
            val f = WebRtcMedia.factory(context)
            val helper = SurfaceTextureHelper.create("ScreenCapture", WebRtcMedia.egl.eglBaseContext)
            val source = f.createVideoSource(true)
            val cap = ScreenCapturerAndroid(resultData, CapturerProjectionCallback())
            cap.initialize(helper, context, source.capturerObserver)
            // Captures at the display's full pixel size at 30 frames per second.
            context.resources.displayMetrics.let { cap.startCapture(it.widthPixels, it.heightPixels, 30) }
            capturer = cap; textureHelper = helper; videoSource = source
            captureTrack = f.createVideoTrack("screen", source)
            // Each start gets a new random id, so offers naming an earlier share no longer match
            // myShareId.
            val id = UUID.randomUUID().toString()
            myShareId = id; sharePassword = password
            val info = ScreenShareInfo(id, localPlayerId.orEmpty(), currentPlayerName, password != null)
            // The own entry is added locally, because the announcement reaches only the other
            // members.
            state.update { it.copy(screenShares = it.screenShares + info) }
            announce(null)
        }
    }

    fun stopSharing() {
        // Does nothing when not sharing.
        val id = myShareId ?: return
        send(SignalingEnvelope(type = "screen-share-stop", shareId = id))
        // Watching one's own share ends with it.
        if (state.value.viewingShareId == id) stopViewing()
        closeOutbound(id)
        // A throwing stopCapture does not stop the disposal below.
        runCatching { capturer?.stopCapture() }
        capturer?.dispose(); captureTrack?.dispose(); videoSource?.dispose(); textureHelper?.dispose()
        capturer = null; captureTrack = null; videoSource = null; textureHelper = null
        myShareId = null; sharePassword = null
        admitted.clear()
        relays.clear()
        VoiceForegroundService.stop(context, "screen")
        state.update { s -> s.copy(screenShares = s.screenShares.filter { it.id != id }) }
    }

    /** Own share: the local preview shows the capture track. */
    fun startViewing(info: ScreenShareInfo, password: String?) {
        // The previous view always ends first. Watching one's own share uses the capture track
        // without WebRTC, and with no capture track neither remoteVideoTrack nor the callback gets
        // one.
        stopViewing()
        state.update { it.copy(viewingShareId = info.id) }
        if (info.id == myShareId) {
            remoteVideoTrack = captureTrack?.also { onRemoteVideoTrack?.invoke(it) }
            return
        }
        currentShareId = info.id; currentOwnerId = info.playerId; currentPassword = password
        // The direct path to the owner carries no route version.
        connect(info.id, info.playerId, null)
        directFallback = ConnectionFailureRelay(this, info.id, info.playerId, null).also { mainHandler.postDelayed(it, ROUTE_TIMEOUT_MS) }
    }

    fun stopViewing() {
        // Timers go first so none fires during teardown.
        listOfNotNull(directFallback, pendingRouteTimeout, healthCheck).forEach(mainHandler::removeCallbacks)
        directFallback = null; pendingRouteTimeout = null; healthCheck = null
        // Closes the connections this viewer served as a relay for the watched share.
        currentShareId?.let(::closeOutbound)
        // Every inbound connection is closed, whatever its share.
        inboundConnections.values.forEach { it.close() }
        inboundConnections.clear()
        pendingOffers.clear()
        currentShareId = null; currentUpstreamId = null; currentRouteVersion = null; currentOwnerId = null
        currentPassword = null; pendingVideoTrack = null; remoteVideoTrack = null
        readyRouteVersion = null; fallbackReadyVersion = null
        state.update { it.copy(viewingShareId = null) }
    }

    private fun closeOutbound(shareId: String) {
        // Matching "s1|" and not just "s1" keeps keys of share "s10" from closing.
        outboundConnections.keys.filter { it.startsWith("$shareId|") }.forEach { key ->
            outboundSenders.remove(key)
            outboundConnections.remove(key)?.close()
        }
    }

    /** This player's share is told stopped at once, while the lobby's connection is still open. */
    fun reset() {
        // Sent at once, while the connection is open; the rest runs after signals already posted
        // to the main looper.
        myShareId?.let { send(SignalingEnvelope(type = "screen-share-stop", shareId = it)) }
        mainHandler.post {
            stopViewing()
            stopSharing()
            pendingIce.clear()
            state.update { it.copy(screenShares = emptyList()) }
        }
    }
}
