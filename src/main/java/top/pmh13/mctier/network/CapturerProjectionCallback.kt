/*
 * Projection stop callback that only logs the stop and releases nothing.
 */
package top.pmh13.mctier.network

import android.media.projection.MediaProjection
import android.util.Log

internal class CapturerProjectionCallback : MediaProjection.Callback() {
    override fun onStop() {
        Log.i("ScreenShareController", "MediaProjection stopped")
    }
}
