/*
 * Shared no-op ICE connection-state callback, the peer observer's default handler.
 */
package top.pmh13.mctier.network

import org.webrtc.PeerConnection

internal object BaseObserverIceState : (PeerConnection.IceConnectionState) -> Unit {
    override fun invoke(state: PeerConnection.IceConnectionState) = Unit
}
