/*
 * Holds a candidate string; the two nullable fields default to null, so decoded input may omit
 * them.
 */
package top.pmh13.mctier.data

import kotlinx.serialization.Serializable

@Serializable
data class IcePayload(
    val candidate: String,
    val sdpMLineIndex: Int? = null,
    val sdpMid: String? = null,
)
