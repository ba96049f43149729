/*
 * Shared no-op ICE candidate callback, the peer observer's default handler.
 */
package top.pmh13.mctier.network

import org.webrtc.IceCandidate

internal object BaseObserverIceCandidate : (IceCandidate) -> Unit {
    override fun invoke(candidate: IceCandidate) = Unit
}
