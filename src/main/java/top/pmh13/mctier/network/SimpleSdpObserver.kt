package top.pmh13.mctier.network

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

// SCAFFOLD: owned by the media helper, to be replaced.
open class SimpleSdpObserver : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription) = Unit
    override fun onSetSuccess() = Unit
    override fun onCreateFailure(error: String?) = Unit
    override fun onSetFailure(error: String?) = Unit
}
