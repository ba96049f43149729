package top.pmh13.mctier.ui

import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Round-trip time to [ip] in milliseconds, or null when it does not answer within a second. */
internal suspend fun probeLatency(ip: String): Long? = withContext(Dispatchers.IO) {
    runCatching {
        val start = System.nanoTime()
        // The timing includes name resolution. An unresolvable host throws, and runCatching turns
        // that into null, the same as a timeout.
        if (InetAddress.getByName(ip).isReachable(1000)) (System.nanoTime() - start) / 1_000_000 else null
    }.getOrNull()
}
