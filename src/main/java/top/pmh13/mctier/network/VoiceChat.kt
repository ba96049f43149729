/*
 * Runs peer-to-peer voice between lobby members over WebRTC, driven by signaling envelopes.
 * Incoming signals and player-list changes are posted to the main looper, which updates the
 * per-peer maps and the shared UI state. Then sync closes links that no longer qualify and offers
 * the new ones. A link needs both sides to have the mic on and to be in the same voice group; the
 * side with the smaller id offers and the other answers. ICE candidates that arrive before a
 * remote description are queued and added once it is set. A repeating main-thread check reads
 * inbound audio levels to mark who is speaking.
 */
package top.pmh13.mctier.network

import android.content.Context
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.webrtc.AudioTrack
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import top.pmh13.mctier.MctierUiState
import top.pmh13.mctier.data.IcePayload
import top.pmh13.mctier.data.Player
import top.pmh13.mctier.data.SdpPayload
import top.pmh13.mctier.data.SignalingEnvelope
import top.pmh13.mctier.service.VoiceForegroundService

/**
 * Interval between speaking checks, and also the delay before the first check after a link opens.
 */
private const val LEVEL_CHECK_MS = 300L
/**
 * An inbound audioLevel stat above this marks the member as speaking.
 */
private const val SPEAKING_LEVEL = 0.02

/**
 * Each member broadcasts "voice-group" {group, muted = mic off} on a change and when someone joins.
 * Two members talk over one audio PeerConnection while both mics are on in the same group (0 is the
 * public channel); the lower player id offers. Signals are handled on the main thread.
 */
class VoiceChat(
    private val context: Context,
    private val state: MutableStateFlow<MctierUiState>,
    private val send: (SignalingEnvelope) -> Unit,
) {
    /**
     * Signals, player lists and reset are posted here, so those paths touch the maps below from
     * the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private var players: List<Player> = emptyList()
    /**
     * Last mic state each member announced; true only when their voice-group message had muted =
     * false.
     */
    private val micOn = HashMap<String, Boolean>()
    /**
     * One PeerConnection per remote player id; a key here means a link is open or being set up.
     */
    private val peers = HashMap<String, PeerConnection>()
    private val remoteAudio = HashMap<String, AudioTrack>()
    /**
     * Candidates that arrived before that peer had a remote description, waiting for flushOnSet.
     */
    private val pendingIce = HashMap<String, MutableList<IceCandidate>>()
    /**
     * The local mic track, created for the first link and added to every later PeerConnection.
     */
    private var mic: AudioTrack? = null
    private val me get() = state.value.playerId.orEmpty()

    fun handle(env: SignalingEnvelope) {
        main.post { onSignal(env) }
    }

    private fun onSignal(env: SignalingEnvelope) {
        // Signals without a sender are ignored, since every map here is keyed by it.
        val from = env.from ?: return
        when (env.type) {
            "voice-group" -> {
                // A missing muted field counts as mic off.
                micOn[from] = env.muted == false
                // A missing group is stored as 0, the public channel.
                state.update { it.copy(playerVoiceGroups = it.playerVoiceGroups + (from to (env.group ?: 0))) }
                sync()
            }
            "voice-offer" -> if (eligible(from)) answer(from, env.offer?.sdp ?: return)
            "voice-answer" -> peers[from]?.let { it.setRemoteDescription(flushOnSet(from, it), SessionDescription(SessionDescription.Type.ANSWER, env.answer?.sdp ?: return)) }
            "voice-ice" -> {
                val ice = env.ice ?: return
                // A missing m-line index falls back to 0.
                val candidate = IceCandidate(ice.sdpMid, ice.sdpMLineIndex ?: 0, ice.candidate)
                val pc = peers[from]
                // Candidates are added directly only once the remote description exists. Otherwise
                // they are queued, including when no peer exists yet.
                if (pc?.remoteDescription != null) pc.addIceCandidate(candidate) else pendingIce.getOrPut(from) { mutableListOf() } += candidate
            }
        }
    }

    /** A new member makes everyone announce, so it learns groups and mics. */
    fun onPlayers(players: List<Player>) {
        main.post {
            // True when any id in the new list was not in the previous list; removals alone do not
            // trigger an announce.
            val grew = players.any { p -> this.players.none { it.id == p.id } }
            this.players = players
            val ids = players.map { it.id }.toSet()
            // Drops the mic and group entries of members who left, so eligible fails for them and
            // sync below closes their links.
            micOn.keys.retainAll(ids)
            state.update { it.copy(playerVoiceGroups = it.playerVoiceGroups.filterKeys(ids::contains)) }
            if (grew) announce()
            sync()
        }
    }

    /**
     * Flips the local mic, tells everyone, then opens or closes links to match. Turning the mic
     * off also releases the "voice" hold on the foreground service.
     */
    fun toggleMic() {
        val on = !state.value.micEnabled
        state.update { it.copy(micEnabled = on) }
        announce()
        sync()
        if (!on) VoiceForegroundService.stop(context)
    }

    fun setVolume(playerId: String, volume: Float) {
        state.update { it.copy(playerVolumes = it.playerVolumes + (playerId to volume)) }
        // Applies at once to a live remote track; a track that arrives later gets the volume
        // through gain in newPeer.
        remoteAudio[playerId]?.setVolume(gain(playerId))
    }

    /**
     * When the pair qualifies, the link is rebuilt with a fresh offer whichever id is lower;
     * otherwise it is just closed.
     */
    fun reconnect(playerId: String) = if (eligible(playerId)) offer(playerId) else close(playerId)

    fun setGroup(group: Int) {
        state.update { it.copy(myVoiceGroup = group) }
        announce()
        sync()
    }

    fun reset() {
        main.post {
            // The keys are copied first because close removes entries from peers.
            peers.keys.toList().forEach(::close)
            players = emptyList()
            micOn.clear()
            // Releases the service only if the mic was on, matching the release in toggleMic.
            if (state.value.micEnabled) VoiceForegroundService.stop(context)
            state.update { it.copy(micEnabled = false, myVoiceGroup = 0, playerVoiceGroups = emptyMap()) }
        }
    }

    /** 0.5, the slider's default, is the track's normal gain 1. */
    private fun gain(id: String) = (state.value.playerVolumes[id] ?: 0.5f) * 2.0

    /**
     * Sent without a to field; muted is the inverse of micEnabled.
     */
    private fun announce() = state.value.let { send(SignalingEnvelope(type = "voice-group", group = it.myVoiceGroup, muted = !it.micEnabled)) }

    /**
     * Example: my mic is on and my group is 2, and a peer announced muted = false. If their group
     * is 2 the result is true. If they never announced a group it counts as 0, and the result is
     * false.
     */
    private fun eligible(id: String) = state.value.let { s ->
        s.micEnabled && micOn[id] == true && (s.playerVoiceGroups[id] ?: 0) == s.myVoiceGroup
    }

    /** Closes links that are no longer allowed and offers the new ones this side must start. */
    private fun sync() {
        val others = players.map { it.id }.filter { it != me }
        peers.keys.filter { !eligible(it) }.forEach(::close)
        // Only the side whose id compares smaller as a string offers, so two members never both
        // start a link. For ids "a" and "b", "a" offers and "b" waits.
        others.filter { eligible(it) && it !in peers && me < it }.forEach(::offer)
    }

    private fun close(id: String) {
        // The stored track and the queued candidates are dropped too, so a later link to the same
        // id starts without old entries.
        peers.remove(id)?.close(); remoteAudio.remove(id); pendingIce.remove(id)
        // Clears the speaking flag, because the level check no longer visits an id without a peer.
        setSpeaking(id, false)
    }

    /** While voice runs: a member speaks while sound comes in from them (their incoming audio level). */
    private val levelCheck: Runnable = object : Runnable {
        override fun run() {
            // The getStats result is posted back to main before it touches state or peers.
            peers.forEach { (id, pc) ->
                pc.getStats { report ->
                    val level = report.statsMap.values.filter { it.type == "inbound-rtp" && it.members["kind"] == "audio" }
                        .maxOfOrNull { (it.members["audioLevel"] as? Number)?.toDouble() ?: 0.0 } ?: 0.0
                    // Skips the update if the link was closed or replaced while stats were being
                    // gathered.
                    main.post { if (peers[id] === pc) setSpeaking(id, level > SPEAKING_LEVEL) }
                }
            }
            // Re-arms itself only while a peer exists, so the loop stops after the last close.
            if (peers.isNotEmpty()) main.postDelayed(this, LEVEL_CHECK_MS)
        }
    }

    private fun setSpeaking(id: String, speaking: Boolean) =
        state.update { s -> s.copy(players = s.players.map { if (it.id == id) it.copy(speaking = speaking) else it }) }

    private fun newPeer(id: String): PeerConnection {
        // Closes any earlier link to this id first, so peers never holds two links for one member.
        close(id)
        // The first lambda sends each local candidate c to this member as voice-ice. The second
        // stores an incoming audio track on main and applies its volume.
        val observer = BaseObserverPeerObserver(
            { c -> send(SignalingEnvelope(type = "voice-ice", to = id, ice = IcePayload(c.sdp, c.sdpMLineIndex, c.sdpMid))) },
        ) { track ->
            if (track is AudioTrack) main.post { remoteAudio[id] = track; track.setVolume(gain(id)) }
        }
        val pc = WebRtcMedia.newPeer(context, observer)
        peers[id] = pc
        // Removing the pending check before posting keeps only one loop running when several links
        // open.
        main.removeCallbacks(levelCheck)
        main.postDelayed(levelCheck, LEVEL_CHECK_MS)
        val f = WebRtcMedia.factory(context)
        // The same mic track is added to every connection.
        pc.addTrack(mic ?: f.createAudioTrack("mic", f.createAudioSource(MediaConstraints())).also { mic = it })
        return pc
    }

    /**
     * The created offer goes through sendLocal: it is set locally, then sent as voice-offer.
     */
    private fun offer(id: String) = newPeer(id).let { it.createOffer(sendLocal(it, id, "voice-offer"), MediaConstraints()) }

    private fun answer(id: String, sdp: String) {
        val pc = newPeer(id)
        // The answer is created only after the offer is applied, and queued candidates are flushed
        // at that same point.
        pc.setRemoteDescription(
            object : SimpleSdpObserver() {
                override fun onSetSuccess() {
                    flushOnSet(id, pc).onSetSuccess()
                    pc.createAnswer(sendLocal(pc, id, "voice-answer"), MediaConstraints())
                }
            },
            SessionDescription(SessionDescription.Type.OFFER, sdp),
        )
    }

    /** Adds the candidates queued before the remote description existed. */
    private fun flushOnSet(id: String, pc: PeerConnection) = object : SimpleSdpObserver() {
        override fun onSetSuccess() {
            // Runs on main, where pendingIce is used. The identity check skips the flush for a
            // link that was replaced meanwhile.
            main.post { if (peers[id] === pc) pendingIce.remove(id)?.forEach { pc.addIceCandidate(it) } }
        }
    }

    /** Sets the created description locally, then sends it as [type]. */
    private fun sendLocal(pc: PeerConnection, id: String, type: String) = object : SimpleSdpObserver() {
        override fun onCreateSuccess(desc: SessionDescription) = pc.setLocalDescription(
            object : SimpleSdpObserver() {
                override fun onSetSuccess() {
                    val sdp = SdpPayload(desc.type.canonicalForm(), desc.description)
                    // Only the field that matches type is filled: offer for voice-offer, answer
                    // for voice-answer.
                    send(SignalingEnvelope(type = type, to = id, offer = sdp.takeIf { type == "voice-offer" }, answer = sdp.takeIf { type == "voice-answer" }))
                }
            },
            desc,
        )
    }
}
