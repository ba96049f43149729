/*
 * When run, tells the share owner that the connection to an upstream failed. It sends a
 * screen-share-relay failure carrying that upstream and route version.
 */
package top.pmh13.mctier.network

import top.pmh13.mctier.data.SignalingEnvelope

internal class ConnectionFailureRelay(
    private val controller: ScreenShareController,
    private val shareId: String,
    private val upstreamId: String,
    private val requestedVersion: Int?,
) : Runnable {
    override fun run() {
        // Exits silently if the share, upstream or route changed since scheduling. For example, a
        // task captured for version 3 does nothing once the route is at 4.
        if (controller.currentShareId != shareId ||
            controller.currentUpstreamId != upstreamId ||
            controller.currentRouteVersion != requestedVersion
        ) {
            return
        }
        // With no known owner there is nobody to notify.
        val ownerId = controller.currentOwnerId ?: return
        controller.sendSignal(
            SignalingEnvelope(
                type = "screen-share-relay",
                from = controller.localPlayerId,
                to = ownerId,
                shareId = shareId,
                reason = "connection",
                status = "failure",
                sourceId = upstreamId,
                routeVersion = requestedVersion,
            ),
        )
    }
}
