/*
 * Adapts the WebRTC peer-connection observer interface to three lambdas and forwards only three
 * events: ICE candidates, ICE connection-state changes and added tracks. Every other event is
 * ignored. Callers pass only the handlers they need, and the rest default to shared no-op objects.
 */
package top.pmh13.mctier.network

import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver

internal class BaseObserverPeerObserver(
    private val onIce: (IceCandidate) -> Unit = BaseObserverIceCandidate,
    private val onIceState: (PeerConnection.IceConnectionState) -> Unit = BaseObserverIceState,
    private val onTrack: (MediaStreamTrack?) -> Unit = BaseObserverTrack,
) : PeerConnection.Observer {
    override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit

    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
        onIceState(state)
    }

    override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit

    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) = Unit

    override fun onIceCandidate(candidate: IceCandidate) {
        onIce(candidate)
    }

    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit

    override fun onAddStream(stream: MediaStream) = Unit

    override fun onRemoveStream(stream: MediaStream) = Unit

    override fun onDataChannel(channel: DataChannel) = Unit

    override fun onRenegotiationNeeded() = Unit

    override fun onAddTrack(
        receiver: RtpReceiver,
        streams: Array<out MediaStream>,
    ) {
        // Only the receiver's track is forwarded. It may be null, and the stream list is ignored.
        onTrack(receiver.track())
    }
}
