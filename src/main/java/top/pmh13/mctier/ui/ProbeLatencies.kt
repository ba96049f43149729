package top.pmh13.mctier.ui

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import top.pmh13.mctier.MctierRepository

/**
 * Periodically measures the latency to every other player's virtual IP
 * and keeps the results in [latCache].
 */
internal suspend fun CoroutineScope.probeLatencies(
    repository: MctierRepository,
    latCache: ConcurrentHashMap<String, Long>
) {
    while (isActive) {
        // Peers are re-read from current state each round, so joins and leaves show up within one
        // cycle.
        val peers = repository.state.value.let { u ->
            u.players.filter { it.id != u.playerId }
        }
        peers.forEach { p ->
            val ip = p.virtualIp
            if (ip.isNullOrBlank()) {
                latCache.remove(p.id)   // no virtual IP to probe
            } else {
                // A failed probe (null) drops the cached value, so stale latency is never shown
                // for an unreachable peer.
                probeLatency(ip)?.let { latCache[p.id] = it }
                    ?: latCache.remove(p.id)
            }
        }
        // One full pass, then a 4-second pause; a slow probe lengthens the cycle.
        delay(4_000)
    }
}
