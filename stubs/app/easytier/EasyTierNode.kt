// Stand-in for the EasyTier virtual-network node daemon, which is not served here. It checks the
// node address, keeps the settings each instance was started with, and hands every member a
// loopback address (127.0.0.N) as its virtual IP, so probes and downloads reach this machine.
package easytier

object EasyTierNode {
    class Config(
        val instance: String,
        val networkName: String,
        val networkSecret: String,
        val peer: String,
        val mtu: Int,
        val flags: Map<String, Boolean>,
        val options: Map<String, String>,
    )

    private val running = LinkedHashMap<String, Pair<Config, String>>()
    private var next = 2

    /** Starts an instance and returns its virtual IP; a malformed node address is refused. */
    @Synchronized
    fun start(config: Config): String {
        require(Regex("^(udp|tcp|ws|wss|quic)://[^:/]+:\\d+$").matches(config.peer)) { "bad node address: ${config.peer}" }
        stop(config.instance)
        val ip = "127.0.0.${next}"
        next = if (next >= 254) 2 else next + 1
        running[config.instance] = config to ip
        return ip
    }

    @Synchronized
    fun stop(instance: String) {
        running.remove(instance)
    }

    @Synchronized
    fun config(instance: String): Config? = running[instance]?.first

    /** Every member reached through the stand-in is on this machine, so the route is direct. */
    @Synchronized
    fun connType(ip: String): String? = if (running.values.any { it.second == ip }) "p2p" else null
}
