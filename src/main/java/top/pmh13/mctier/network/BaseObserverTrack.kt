/*
 * Shared no-op track callback, the peer observer's default for added tracks.
 */
package top.pmh13.mctier.network

import org.webrtc.MediaStreamTrack

internal object BaseObserverTrack : (MediaStreamTrack?) -> Unit {
    override fun invoke(track: MediaStreamTrack?) = Unit
}
