/*
 * Answers a viewer's offer as a chain of steps. Once the remote offer is set, buffered ICE
 * candidates for that viewer are applied. Then an answer is created, set as the local description
 * and sent back as screen-share-answer. Each step runs only in the success callback of the step
 * before, so a failure anywhere ends the chain without sending.
 */
package top.pmh13.mctier.network

import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import top.pmh13.mctier.data.SdpPayload
import top.pmh13.mctier.data.SignalingEnvelope

internal class ViewerOfferSdpObserver(
    private val controller: ScreenShareController,
    private val shareId: String,
    private val from: String,
    private val pc: PeerConnection,
    private val message: SignalingEnvelope,
) : SimpleSdpObserver() {
    override fun onSetSuccess() {
        // Candidates can be added only once a remote description exists, which is why flushing
        // waits for onSetSuccess. The buffer key combines the share, the direction "out" and the
        // viewer id.
        controller.flushPendingIce(
            controller.iceKey(shareId, "out", from),
            pc,
        )
        pc.createAnswer(
            object : SimpleSdpObserver() {
                override fun onCreateSuccess(desc: SessionDescription) {
                    pc.setLocalDescription(
                        object : SimpleSdpObserver() {
                            override fun onSetSuccess() {
                                // The answer repeats the offer's route version, so both carry the
                                // same route.
                                controller.sendSignal(
                                    SignalingEnvelope(
                                        type = "screen-share-answer",
                                        from = controller.localPlayerId,
                                        to = from,
                                        shareId = shareId,
                                        routeVersion = message.routeVersion,
                                        answer =
                                            SdpPayload(
                                                type = desc.type.canonicalForm(),
                                                sdp = desc.description,
                                            ),
                                    ),
                                )
                            }
                        },
                        desc,
                    )
                }
            },
            MediaConstraints(),
        )
    }
}
