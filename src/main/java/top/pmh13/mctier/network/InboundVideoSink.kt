/*
 * Watches frames on an incoming video track. The first frame that still matches the controller's
 * pending track, share, upstream and route version promotes that track to the active remote video.
 * All work is posted to the controller's main handler, so controller fields are changed only from
 * that handler's thread. Later frames only refresh the last-frame time and the per-share frame
 * counter.
 */
package top.pmh13.mctier.network

import android.os.SystemClock
import java.util.concurrent.atomic.AtomicBoolean
import org.webrtc.MediaStreamTrack
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.VideoTrack
import top.pmh13.mctier.data.SignalingEnvelope

internal class InboundVideoSink(
    private val controller: ScreenShareController,
    private val track: MediaStreamTrack,
    private val shareId: String,
    private val upstreamId: String,
    private val requestedVersion: Int?,
    private val activated: AtomicBoolean,
    private val previousUpstream: String?,
) : VideoSink {
    override fun onFrame(frame: VideoFrame) {
        controller.mainHandler.post {
            // Frames from a replaced track, or from an outdated share or route, are dropped before
            // any timestamp or counter changes.
            if (controller.pendingVideoTrack !== track ||
                controller.currentShareId != shareId ||
                controller.currentUpstreamId != upstreamId ||
                controller.currentRouteVersion != requestedVersion
            ) {
                return@post
            }
            controller.remoteFrameLastAt = SystemClock.elapsedRealtime()
            controller.sourceFrameSequences.computeIfAbsent(shareId, SourceFrameSequenceFactory).incrementAndGet()
            // Many frames can be queued at once. The shared flag lets only the first matching one
            // run the switch-over, and both get and set happen on the handler thread.
            if (!activated.get()) {
                activated.set(true)
                controller.directFallback?.let { controller.mainHandler.removeCallbacks(it) }
                controller.directFallback = null
                controller.remoteVideoTrack = track as VideoTrack
                // A direct attempt has no requested version, so it borrows the fallback version.
                // For example, requestedVersion null with fallbackReadyVersion 5 gives
                // readyVersion 5.
                val readyVersion = requestedVersion ?: controller.fallbackReadyVersion
                controller.readyRouteVersion = readyVersion
                controller.pendingRouteTimeout?.let { controller.mainHandler.removeCallbacks(it) }
                controller.pendingRouteTimeout = null
                controller.fallbackReadyVersion = null
                controller.onRemoteVideoTrack?.invoke(track)
                // Senders keyed "shareId|..." belong to this share and are all switched to the new
                // track. One sender's failure is swallowed so the rest still switch.
                controller.outboundSenders
                    .filterKeys { it.startsWith("$shareId|") }
                    .values
                    .forEach { runCatching { it.setTrack(track, false) } }
                // A different previous upstream is closed only now, after its replacement has
                // actually delivered video.
                if (previousUpstream != null && previousUpstream != upstreamId) {
                    controller.inboundConnections
                        .remove(controller.peerKey(shareId, previousUpstream))
                        ?.close()
                }
                // Video arriving on a direct attempt while a route version was expected is
                // reported to the owner as a direct-fallback failure, not as ready.
                if (requestedVersion == null && readyVersion != null) {
                    controller.currentOwnerId?.let { ownerId ->
                        controller.sendSignal(
                            SignalingEnvelope(
                                type = "screen-share-relay",
                                from = controller.localPlayerId,
                                to = ownerId,
                                shareId = shareId,
                                reason = "direct-fallback",
                                status = "failure",
                                routeVersion = readyVersion,
                            ),
                        )
                    }
                } else {
                    readyVersion?.let { controller.notifyReady(shareId, it) }
                }
                // Queued offers and health monitoring for this share start only after activation,
                // using the version just recorded.
                controller.processPendingOffers(shareId)
                controller.startRemoteHealthMonitor(shareId, upstreamId, readyVersion)
            }
        }
    }
}
