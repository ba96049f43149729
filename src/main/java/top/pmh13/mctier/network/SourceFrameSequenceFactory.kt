/*
 * Creates a zero-based frame counter for a share the first time computeIfAbsent asks.
 */
package top.pmh13.mctier.network

import java.util.concurrent.atomic.AtomicLong
import java.util.function.Function

internal object SourceFrameSequenceFactory : Function<String, AtomicLong> {
    override fun apply(shareId: String): AtomicLong = AtomicLong(0)
}
