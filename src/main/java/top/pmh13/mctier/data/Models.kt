/*
 * Declares shared constants: default server and node addresses, two service ports and the client
 * version, plus a built-in node list.
 */
package top.pmh13.mctier.data

const val DefaultSignalingServer = "wss://signal.example/signaling"
const val RemovedQingyunNode = "wss://relay.example"
const val FileSharePort = 14539
const val ChatServerPort = 14540
const val AppClientVersion = "2.7.5"
const val DefaultEasyTierNode = "udp://us.node-a.example:11010"

/**
 * Each entry pairs a display label with an address; the first repeats DefaultEasyTierNode.
 */
val BuiltinNodes: List<BuiltinNode> = listOf(
    BuiltinNode("阿明美国节点", "udp://us.node-a.example:11010"),
    BuiltinNode("阿明中国大陆节点", "tcp://node-a.example:11010"),
    BuiltinNode("晨光厦门节点", "tcp://node-b.example:11010")
)
