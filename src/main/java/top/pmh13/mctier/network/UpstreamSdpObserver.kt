/*
 * Handles a newly created local description for the upstream connection. It sets the description
 * on the peer connection, and only after that succeeds sends it to the upstream player as a
 * screen-share-offer.
 */
package top.pmh13.mctier.network

import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import top.pmh13.mctier.data.SdpPayload
import top.pmh13.mctier.data.SignalingEnvelope

internal class UpstreamSdpObserver(
    private val pc: PeerConnection,
    private val controller: ScreenShareController,
    private val requestedVersion: Int?,
    private val upstreamId: String,
    private val shareId: String,
) : SimpleSdpObserver() {
    override fun onCreateSuccess(desc: SessionDescription) {
        pc.setLocalDescription(
            object : SimpleSdpObserver() {
                // If setLocalDescription fails, no offer is sent.
                override fun onSetSuccess() {
                    // The password is included only for a direct request, one with no route
                    // version. Routed requests carry the version instead.
                    controller.sendSignal(
                        SignalingEnvelope(
                            type = "screen-share-offer",
                            from = controller.localPlayerId,
                            to = upstreamId,
                            name = controller.currentPlayerName,
                            password =
                                if (requestedVersion == null) controller.currentPassword else null,
                            offer = SdpPayload(desc.type.canonicalForm(), desc.description),
                            shareId = shareId,
                            routeVersion = requestedVersion,
                        ),
                    )
                }
            },
            desc,
        )
    }
}
