package top.pmh13.mctier.data

import kotlinx.serialization.Serializable

/**
 * The user's settings, kept across restarts. [nodeAddr] empty means [DefaultEasyTierNode];
 * [customNodes] remembers nodes that a join used and that are not built in.
 */
@Serializable
data class UserSettings(
    val name: String = "",
    val nodeAddr: String = "",
    val signalingServer: String = DefaultSignalingServer,
    val customNodes: List<String> = emptyList(),
    val mtu: Int = 1380,
    val flag9: Boolean = false,
    val flag13: Boolean = false,
    val flag14: Boolean = false,
    val flag15: Boolean = false,
    val flag16: Boolean = false,
    val flag17: Boolean = false,
    val flag18: Boolean = false,
    val flag19: Boolean = false,
    val flag20: Boolean = false,
    val flag21: Boolean = false,
    val flag22: Boolean = false,
    val text10: String = "",
    val text11: String = "",
    val invertedD: Boolean = false,
    val invertedX: Boolean = false,
    val invertedY: Boolean = false,
)
