package top.pmh13.mctier.network

import android.util.Log
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** An SdpObserver that does nothing by default and logs failures; subclasses override what they need. */
open class SimpleSdpObserver : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription) = Unit
    override fun onSetSuccess() = Unit
    /**
     * Failures are only logged, so a flow that continues in onCreateSuccess or onSetSuccess stops
     * here.
     */
    override fun onCreateFailure(error: String?) {
        Log.w("SimpleSdpObserver", "create failed: $error")
    }
    override fun onSetFailure(error: String?) {
        Log.w("SimpleSdpObserver", "set failed: $error")
    }
}
