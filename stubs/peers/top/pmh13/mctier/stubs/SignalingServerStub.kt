// Stand-in for the lobby's signaling server (a game's server, not served here): a plain relay over
// WebSocket on loopback. It holds rooms by lobby name + password, tells members who is in the room
// and who is host, checks the client version, forwards envelopes that name a receiver (`to`),
// broadcasts the rest (chat, announcements) and answers the public lobby list.
package top.pmh13.mctier.stubs

import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import top.pmh13.mctier.data.Player
import top.pmh13.mctier.data.PublicLobbyWire
import top.pmh13.mctier.data.SignalingEnvelope
import top.pmh13.mctier.network.SignalingJson

class SignalingServerStub(private val minVersion: String = "0") : WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {
    private class Room(var name: String, var password: String, var hostId: String, val serverNode: String) {
        val members = LinkedHashMap<String, Pair<WebSocket, Player>>()
        val muted = mutableSetOf<String>()
        var maxPlayers: Int? = null
        var isPublic = false
        var description = ""
    }

    private val rooms = LinkedHashMap<String, Room>()
    private val started = CountDownLatch(1)
    private var nextId = 1

    // Not the server's own monitor: WebSocketServer.stop() holds that while it waits for closing connections.
    private val lock = Any()

    val url: String get() = "ws://127.0.0.1:$port"

    override fun start() {
        isReuseAddr = true
        super.start()
        check(started.await(10, TimeUnit.SECONDS)) { "signaling stand-in did not start" }
    }

    /** Closes every connection and waits at most a second for the server thread. */
    override fun stop() = stop(1000)

    override fun onStart() = started.countDown()

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) = Unit

    override fun onError(conn: WebSocket?, ex: Exception) = Unit

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) = synchronized(lock) { leave(conn) }

    override fun onMessage(conn: WebSocket, message: String) = synchronized(lock) { handle(conn, message) }

    private fun handle(conn: WebSocket, message: String) {
        val env = runCatching { SignalingJson.decodeFromString<SignalingEnvelope>(message) }.getOrNull() ?: return
        if (env.type == "join") return join(conn, env)
        if (env.type == "list-lobbies") {
            val list = rooms.values.filter { it.isPublic }.map {
                PublicLobbyWire(it.name, it.members.size, it.maxPlayers, it.members[it.hostId]?.second?.name.orEmpty(), it.description, it.password, it.serverNode)
            }
            return send(conn, SignalingEnvelope(type = "lobbies", lobbies = list))
        }
        val room = conn.getAttachment<Room>() ?: return
        val me = room.members.entries.find { it.value.first === conn }?.key ?: return
        val host = me == room.hostId
        val target = env.targetId?.takeIf { it in room.members }
        when {
            env.type == "leave" -> leave(conn)
            env.type == "lobby-options" && host -> {
                room.maxPlayers = env.maxPlayers
                room.isPublic = env.isPublic ?: room.isPublic
                room.description = env.description ?: room.description
                env.password?.let { pw -> rooms.remove(key(room.name, room.password)); room.password = pw; rooms[key(room.name, pw)] = room }
                announce(room)
            }
            env.type == "mute" && host && target != null -> {
                if (env.muted == true) room.muted += target else room.muted -= target
                announce(room)
            }
            env.type == "transfer-host" && host && target != null -> { room.hostId = target; announce(room) }
            env.type == "kick" && host && target != null -> {
                val conn2 = room.members.getValue(target).first
                send(conn2, SignalingEnvelope(type = "kicked", from = me))
                leave(conn2)
            }
            env.type in setOf("lobby-options", "mute", "transfer-host", "kick") -> Unit
            env.type == "chat" && me in room.muted -> Unit
            env.to != null -> room.members[env.to]?.let { send(it.first, env.copy(from = me)) }
            else -> room.members.filterKeys { it != me }.values.forEach { send(it.first, env.copy(from = me)) }
        }
    }

    private fun join(conn: WebSocket, env: SignalingEnvelope) {
        if (compareVersions(env.version.orEmpty(), minVersion) < 0) {
            return send(conn, SignalingEnvelope(type = "error", reason = "version", error = "client ${env.version} is older than $minVersion"))
        }
        val name = env.lobbyName.orEmpty()
        val password = env.password.orEmpty()
        val id = "p${nextId++}"
        val room = rooms.getOrPut(key(name, password)) { Room(name, password, id, env.serverNode.orEmpty()) }
        if (room.maxPlayers?.let { room.members.size >= it } == true) {
            return send(conn, SignalingEnvelope(type = "error", reason = "full", error = "lobby is full"))
        }
        room.members[id] = conn to Player(id, env.name.orEmpty(), env.virtualIp)
        conn.setAttachment(room)
        send(
            conn,
            SignalingEnvelope(
                type = "joined", playerId = id, hostId = room.hostId, players = room.members.values.map { it.second },
                maxPlayers = room.maxPlayers, isPublic = room.isPublic, description = room.description, mutedIds = room.muted.toList(),
            ),
        )
        announce(room)
    }

    private fun leave(conn: WebSocket) {
        val room = conn.getAttachment<Room>() ?: return
        conn.setAttachment(null)
        val id = room.members.entries.find { it.value.first === conn }?.key ?: return
        room.members.remove(id)
        room.muted -= id
        if (room.members.isEmpty()) {
            rooms.remove(key(room.name, room.password))
            return
        }
        if (room.hostId == id) room.hostId = room.members.keys.first()
        announce(room)
    }

    private fun announce(room: Room) {
        val env = SignalingEnvelope(
            type = "room", players = room.members.values.map { it.second }, hostId = room.hostId, maxPlayers = room.maxPlayers,
            isPublic = room.isPublic, description = room.description, mutedIds = room.muted.toList(), password = room.password,
        )
        room.members.values.forEach { send(it.first, env) }
    }

    private fun send(conn: WebSocket, env: SignalingEnvelope) {
        if (conn.isOpen) conn.send(SignalingJson.encodeToString(SignalingEnvelope.serializer(), env))
    }

    private fun key(name: String, password: String) = "$name\u0000$password"

    private fun compareVersions(a: String, b: String): Int {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }
}
