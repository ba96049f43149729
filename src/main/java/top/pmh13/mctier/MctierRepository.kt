/*
 * Keeps all app state in one StateFlow that the UI reads and the public methods change. Settings,
 * favorites, lobby history and partner counts are stored as JSON in SharedPreferences and read
 * back when the repository is built. A join runs in this order: start the EasyTier node, open a
 * signaling connection, send a join, then fill the lobby from the server's joined reply. After
 * that, room envelopes keep members and options current, and a probe loop refreshes latency.
 * Envelope types that start with screen-share, voice or share-list go to the screen, voice and
 * file parts, which share the state flow and send through the same connection. Leaving, a server
 * error, a kick or a dropped connection all go through stopNetwork, which also adds the session's
 * length to the stored online-time totals.
 */
package top.pmh13.mctier

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.widget.Toast
import easytier.EasyTierNode
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer
import top.pmh13.mctier.data.AppClientVersion
import top.pmh13.mctier.data.BuiltinNodes
import top.pmh13.mctier.data.ChatMessage
import top.pmh13.mctier.data.DefaultEasyTierNode
import top.pmh13.mctier.data.Lobby
import top.pmh13.mctier.data.LobbyRecord
import top.pmh13.mctier.data.LocalStats
import top.pmh13.mctier.data.RecentPlayer
import top.pmh13.mctier.data.RemoteFileInfo
import top.pmh13.mctier.data.RemoteShareEntry
import top.pmh13.mctier.data.RemovedQingyunNode
import top.pmh13.mctier.data.ScreenShareInfo
import top.pmh13.mctier.data.SignalingEnvelope
import top.pmh13.mctier.data.TodoItem
import top.pmh13.mctier.data.UserSettings
import top.pmh13.mctier.network.FileShareClient
import top.pmh13.mctier.network.ScreenShareController
import top.pmh13.mctier.network.SignalingClient
import top.pmh13.mctier.network.SignalingJson
import top.pmh13.mctier.network.VoiceChat
import top.pmh13.mctier.ui.L
import top.pmh13.mctier.ui.probeLatency

private const val MCTIER_DOWNLOAD_WEBSITE = "https://download.example"

/**
 * Falls back to white when Color.parseColor rejects the text, so bad input never throws; for
 * example "#FF0000" gives red while "#GG0000" gives white.
 */
internal fun parseDanmakuColor(fgInputColor: String): Int = runCatching { Color.parseColor(fgInputColor) }.getOrDefault(Color.WHITE)

/** A recall is allowed this long after sending. */
private const val RECALL_WINDOW_MS = 2 * 60_000L

/**
 * The app's one source of state: settings and history (kept in SharedPreferences), the lobby over
 * the virtual network and the signaling server, chat, room tools, and the voice, screen-share and
 * file-share parts it creates and feeds with signaling.
 */
class MctierRepository(context: Context) {
    /**
     * The application context is kept instead of the caller's, so holding it for the repository's
     * whole life does not keep an activity alive.
     */
    private val appContext = context.applicationContext
    /**
     * Every stored value lives in this one private file: JSON strings under settings, favorites,
     * history and partners, and longs under onlineMs, maxSessionMs and firstUse.
     */
    private val prefs = appContext.getSharedPreferences("mctier", Context.MODE_PRIVATE)
    /**
     * SupervisorJob stops one failed coroutine from cancelling the others launched here, and
     * Dispatchers.IO keeps the blocking node start and connect off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Toasts and the gallery callback are posted here because the work that produces them runs on
     * IO threads.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * The first eight characters of a random UUID make the instance name unique to this
     * repository; the same name is used to start and to stop the node.
     */
    internal val instanceName = "mctier-" + UUID.randomUUID().toString().take(8)
    /**
     * A missing or undecodable stored value falls back to its default, because load returns null
     * in both cases.
     */
    private val _state = MutableStateFlow(
        MctierUiState(
            // A node that was taken out of service falls back to the default.
            settings = (load("settings", UserSettings.serializer()) ?: UserSettings()).let {
                // takeIf turns the removed node into null and orEmpty turns that into an empty
                // string, which joinLobby replaces with DefaultEasyTierNode; the node is also
                // removed from customNodes.
                it.copy(nodeAddr = it.nodeAddr.takeIf { n -> n != RemovedQingyunNode }.orEmpty(), customNodes = it.customNodes - RemovedQingyunNode)
            },
            favoritePlayers = load("favorites", SetSerializer(String.serializer())) ?: emptySet(),
            history = load("history", ListSerializer(LobbyRecord.serializer())) ?: emptyList(),
        ),
    )
    /**
     * Read-only view for the UI; only this class and the parts it hands _state to can write it.
     */
    val state: StateFlow<MctierUiState> = _state
    /**
     * Players met in lobbies, counted by name; they are not part of the UI state and appear only
     * through stats as a top five and a count.
     */
    private var partners = load("partners", ListSerializer(RecentPlayer.serializer())) ?: emptyList()
    /**
     * The live lobby connection, or null when not in a lobby; onSignalingClosed compares against
     * it to tell a dropped connection from one that was closed on purpose.
     */
    private var signaling: SignalingClient? = null
    private var probeJob: Job? = null
    private var countdownJob: Job? = null
    /**
     * Epoch millis of the joined reply, or 0 when no session is being timed; stopNetwork adds the
     * elapsed time only while this is above 0 and then resets it, so a second stop adds nothing.
     */
    private var joinedAt = 0L

    /** The clock for chat timestamps and the recall window. */
    internal var now: () -> Long = System::currentTimeMillis

    /**
     * Each media part receives the shared state and the send function, which drops envelopes while
     * no connection exists; onEnvelope routes their envelope types to them.
     */
    val screen = ScreenShareController(appContext, _state, ::send)
    val voice = VoiceChat(appContext, _state, ::send)
    val files = FileShareClient(appContext, _state, ::send, scope)

    /** True while the chat tab is shown; messages that arrive outside it count as unread. */
    var inChatRoom = false
        set(value) {
            // Opening the chat clears the count at once; after it is closed, the count stays at
            // zero until the next chat envelope arrives.
            field = value
            if (value) _state.update { it.copy(unreadChat = 0) }
        }

    init {
        // stats reads partners, which is declared above this block and so is already loaded when
        // it runs.
        _state.update { it.copy(stats = stats(it.history)) }
    }

    // ── settings and local history ─────────────────────────────────────

    fun updateSettings(settings: UserSettings) {
        // The state changes first; save uses apply, so the disk write finishes in the background.
        _state.update { it.copy(settings = settings) }
        save("settings", UserSettings.serializer(), settings)
    }

    /** Whitespace is dropped and a name longer than 8 characters is refused, as in the settings panel. */
    fun updatePlayerName(name: String) {
        val clean = name.replace(Regex("\\s+"), "")
        // For example " Alex Smith " becomes "AlexSmith", which is nine characters, so the call
        // changes nothing and gives no message.
        if (clean.length <= 8) updateSettings(_state.value.settings.copy(name = clean))
    }

    fun removeCustomNode(nodeAddr: String) {
        val s = _state.value.settings
        // Removing the node that is currently selected clears the selection, so the next join
        // falls back to DefaultEasyTierNode.
        updateSettings(s.copy(customNodes = s.customNodes - nodeAddr, nodeAddr = if (s.nodeAddr == nodeAddr) "" else s.nodeAddr))
    }

    fun toggleFavoritePlayer(name: String) {
        val favs = _state.value.favoritePlayers.let { if (name in it) it - name else it + name }
        _state.update { it.copy(favoritePlayers = favs) }
        // The whole set is saved after each toggle, so a second toggle of the same name removes it
        // from disk as well.
        save("favorites", SetSerializer(String.serializer()), favs)
    }

    /**
     * avgSessionMs divides total online time by the summed join counts; for example 3,600,000 ms
     * over 4 joins gives 900,000. joinCount adds up repeat joins, while hostCount and memberCount
     * count records, so the two need not match.
     */
    private fun stats(history: List<LobbyRecord>) = LocalStats(
        totalOnlineMs = prefs.getLong("onlineMs", 0L),
        joinCount = history.sumOf { it.count },
        hostCount = history.count { it.wasHost },
        memberCount = history.count { !it.wasHost },
        maxSessionMs = prefs.getLong("maxSessionMs", 0L),
        avgSessionMs = history.sumOf { it.count }.takeIf { it > 0 }?.let { prefs.getLong("onlineMs", 0L) / it } ?: 0L,
        firstUseTs = prefs.getLong("firstUse", 0L),
        lastOnlineTs = history.maxOfOrNull { it.lastAt } ?: 0L,
        partners = partners.sortedByDescending { it.count }.take(5),
        uniquePartners = partners.size,
        hasData = history.isNotEmpty(),
    )

    /**
     * Returns null for a missing key and for JSON that no longer decodes, so callers treat corrupt
     * data the same as first use.
     */
    private fun <T> load(key: String, serializer: kotlinx.serialization.KSerializer<T>): T? =
        prefs.getString(key, null)?.let { runCatching { SignalingJson.decodeFromString(serializer, it) }.getOrNull() }

    private fun <T> save(key: String, serializer: kotlinx.serialization.KSerializer<T>, value: T) {
        prefs.edit().putString(key, SignalingJson.encodeToString(serializer, value)).apply()
    }

    // ── joining and leaving ────────────────────────────────────────────

    /**
     * Starts the virtual network on the chosen node (this join's override, else the saved node,
     * else [DefaultEasyTierNode]), connects to the signaling server (the override, else the
     * setting) and asks to join; the server's answer fills the lobby.
     */
    fun joinLobby(name: String, password: String, thisJoinNodeId: String? = null, thisJoinSignalingServer: String? = null) {
        val st = _state.value
        // A join already in progress or an active lobby makes a second call do nothing.
        if (st.connecting || st.lobby != null) return
        val s = st.settings
        // The overrides apply only to this join and are never saved.
        val node = thisJoinNodeId ?: s.nodeAddr.ifBlank { DefaultEasyTierNode }
        val server = thisJoinSignalingServer ?: s.signalingServer
        // A made-up name is kept, within the settings' 8 characters, so every reader of settings.name gets it.
        val myName = s.name.ifBlank { ("Player" + (10..99).random()).also { updateSettings(s.copy(name = it)) } }
        // connecting blocks repeat calls until the joined reply, a server error or a failure
        // clears it.
        _state.update { it.copy(connecting = true, joinError = null, lobby = null) }
        scope.launch {
            // Any exception here, such as a failed node start or an unreachable server, stops
            // whatever was started and shows the exception's message as joinError.
            runCatching {
                // Starting the node returns this device's virtual IP, which the join envelope then
                // carries to the server.
                val ip = EasyTierNode.start(
                    EasyTierNode.Config(
                        instanceName, name, password, node, s.mtu,
                        mapOf(
                            "flag9" to s.flag9, "flag13" to s.flag13, "flag14" to s.flag14, "flag15" to s.flag15,
                            "flag16" to s.flag16, "flag17" to s.flag17, "flag18" to s.flag18, "flag19" to s.flag19,
                            "flag20" to s.flag20, "flag21" to s.flag21, "flag22" to s.flag22,
                            "invertedD" to s.invertedD, "invertedX" to s.invertedX, "invertedY" to s.invertedY,
                        ),
                        mapOf("text10" to s.text10, "text11" to s.text11),
                    ),
                )
                _state.update { it.copy(myVirtualIp = ip, nodeInUse = node, lobby = null) }
                // lateinit lets the close callback refer to this same client, so onSignalingClosed
                // can tell it apart from a client opened by a later join.
                lateinit var client: SignalingClient
                client = SignalingClient(server, ::onEnvelope) { onSignalingClosed(client) }
                // connectBlocking waits up to 10 seconds; if it returns false, check throws into
                // onFailure with the server named in the message.
                check(client.connectBlocking(10, TimeUnit.SECONDS)) { "signaling server unreachable: $server" }
                // signaling is set only after the connect succeeds, so send does nothing until
                // then.
                signaling = client
                // Set before the join is sent, so the joined reply always finds it; onJoined
                // builds the lobby from it.
                pendingLobby = Lobby(name, password, node, server)
                client.send(
                    SignalingEnvelope(
                        type = "join", lobbyName = name, password = password, name = myName,
                        version = AppClientVersion, virtualIp = ip, serverNode = node,
                    ),
                )
            }.onFailure { e -> stopNetwork(); _state.update { it.copy(connecting = false, joinError = e.message) } }
        }
    }

    private var pendingLobby: Lobby? = null

    fun leaveLobby() {
        stopNetwork()
        _state.update {
            it.copy(
                lobby = null, players = emptyList(), playerId = null, hostId = null, maxPlayers = null,
                mutedPlayers = emptySet(), connecting = false, playerLatencies = emptyMap(), playerLossRates = emptyMap(),
                playerConnTypes = emptyMap(), chatMessages = emptyList(), unreadChat = 0, myVirtualIp = null,
                remoteControllingPeer = null, remoteControlActiveBy = null, remoteControlRequest = null,
            )
        }
    }

    private fun stopNetwork() {
        // The media parts' goodbyes and the leave go out before the connection closes.
        screen.reset()
        voice.reset()
        files.reset()
        send(SignalingEnvelope(type = "leave"))
        // signaling is set to null before close, so the close callback sees a different client and
        // does not run stopNetwork a second time.
        val client = signaling
        signaling = null
        // An exception from close is ignored so that the node still stops and the session time is
        // still counted.
        runCatching { client?.close() }
        EasyTierNode.stop(instanceName)
        probeJob?.cancel()
        // For example, a join at 1,000,000 and a stop at 1,600,000 add 600,000 ms to onlineMs, and
        // that becomes maxSessionMs if it is larger than the stored value.
        if (joinedAt > 0) {
            val session = System.currentTimeMillis() - joinedAt
            prefs.edit().putLong("onlineMs", prefs.getLong("onlineMs", 0L) + session)
                .putLong("maxSessionMs", maxOf(session, prefs.getLong("maxSessionMs", 0L))).apply()
            joinedAt = 0
        }
    }

    /** A connection that drops while still in use ends the lobby; one closed by a leave is ignored. */
    private fun onSignalingClosed(client: SignalingClient) {
        // A late close from an earlier join's client also fails this test and changes nothing.
        if (signaling === client) {
            stopNetwork()
            _state.update { it.copy(lobby = null, players = emptyList(), connecting = false, joinError = "signaling closed") }
        }
    }

    /** Sends an envelope to the lobby; the server stamps the sender. */
    internal fun send(envelope: SignalingEnvelope) {
        // Without a connection the envelope is dropped without any error.
        signaling?.send(envelope)
    }

    private fun onEnvelope(env: SignalingEnvelope) {
        // Dispatches on the envelope type; types that match no branch are ignored.
        when {
            env.type == "joined" -> onJoined(env)
            env.type == "room" -> onRoom(env)
            env.type == "error" -> {
                // An error ends the attempt; a version reason goes to versionError with the
                // download site added, and any other reason goes to joinError.
                stopNetwork()
                _state.update {
                    if (env.reason == "version") {
                        it.copy(connecting = false, versionError = "${env.error ?: "client too old"} $MCTIER_DOWNLOAD_WEBSITE")
                    } else {
                        it.copy(connecting = false, joinError = env.error ?: env.reason)
                    }
                }
            }
            // leaveLobby does not touch joinError, so the kicked message set afterwards stays
            // visible.
            env.type == "kicked" -> { leaveLobby(); _state.update { it.copy(joinError = "kicked") } }
            // Each chat envelope adds one to the unread count unless the chat tab is open.
            env.type == "chat" -> env.chat?.let { msg ->
                _state.update { it.copy(chatMessages = it.chatMessages + msg, unreadChat = if (inChatRoom) 0 else it.unreadChat + 1) }
            }
            // A message is marked only when its sender matches the recall's from, so one player
            // cannot recall another player's message.
            env.type == "recall" -> _state.update { s ->
                s.copy(chatMessages = s.chatMessages.map { if (it.id == env.targetId && it.senderId == env.from) it.copy(recalled = true) else it })
            }
            // Stores the requester's id with the name it sent; a newer request replaces one that
            // has not been answered.
            env.type == "remote-control-request" -> env.from?.let { id -> _state.update { it.copy(remoteControlRequest = id to env.name.orEmpty()) } }
            // Any status other than accept counts as a refusal and shows a toast.
            env.type == "remote-control-reply" -> if (env.status == "accept") {
                _state.update { it.copy(remoteControllingPeer = env.from) }
            } else {
                main.post { Toast.makeText(appContext, L("对方拒绝了远程控制请求", "The remote control request was declined"), Toast.LENGTH_SHORT).show() }
            }
            // The media parts receive whole families of types by prefix and handle them
            // themselves.
            env.type.startsWith("screen-share") -> screen.handle(env)
            env.type.startsWith("voice") -> voice.handle(env)
            env.type.startsWith("share-list") -> files.handle(env)
        }
    }

    private fun onJoined(env: SignalingEnvelope) {
        // A joined reply that arrives with no pending join is ignored.
        val base = pendingLobby ?: return
        // isPublic and description come from the server; when they are missing they become false
        // and empty.
        val lobby = base.copy(isPublic = env.isPublic ?: false, description = env.description.orEmpty())
        joinedAt = System.currentTimeMillis()
        _state.update {
            it.copy(
                connecting = false, lobby = lobby, playerId = env.playerId, hostId = env.hostId,
                players = env.players.orEmpty(), maxPlayers = env.maxPlayers, mutedPlayers = env.mutedIds.orEmpty().toSet(),
            )
        }
        // wasHost is true when the server named this player as the host.
        remember(lobby, wasHost = env.hostId == env.playerId)
        // Voice gets the first member list here, and onRoom passes it every later one.
        voice.onPlayers(env.players.orEmpty())
        // Probing starts only once the lobby is joined and stops when stopNetwork cancels this
        // job.
        probeJob = scope.launch { probePlayers() }
    }

    private fun onRoom(env: SignalingEnvelope) {
        // A room envelope without a players list keeps the current list.
        val players = env.players ?: _state.value.players
        // These ids are used below to end remote-control state for members who have left.
        val ids = players.map { p -> p.id }
        _state.update {
            it.copy(
                // The server's list knows nothing of who is speaking: that stays as voice last saw it.
                players = players.map { p -> p.copy(speaking = it.players.any { o -> o.id == p.id && o.speaking }) },
                // A room envelope carries the whole room: no maxPlayers means no limit.
                hostId = env.hostId ?: it.hostId, maxPlayers = env.maxPlayers,
                mutedPlayers = env.mutedIds?.toSet() ?: it.mutedPlayers,
                // A remote-control session or request ends with the other member leaving.
                remoteControllingPeer = it.remoteControllingPeer?.takeIf(ids::contains),
                remoteControlActiveBy = it.remoteControlActiveBy?.takeIf(ids::contains),
                remoteControlRequest = it.remoteControlRequest?.takeIf { r -> r.first in ids },
                lobby = it.lobby?.copy(
                    isPublic = env.isPublic ?: it.lobby.isPublic,
                    description = env.description ?: it.lobby.description,
                    password = env.password ?: it.lobby.password,
                ),
            )
        }
        val me = _state.value.playerId
        val now = System.currentTimeMillis()
        // A player adds a partner entry, or raises its count only when more than 60,000 ms have
        // passed since it was last seen, so repeated room envelopes count once. For example, a
        // player seen at 0 and again at 30,000 keeps count 1, and one seen at 90,000 gets count 2.
        // Entries match by name, and an updated entry moves to the end of the list.
        partners = players.filter { it.id != me }.fold(partners) { acc, p ->
            val old = acc.find { it.name == p.name }
            if (old == null) acc + RecentPlayer(p.name, 1, now) else if (now - old.lastAt > 60_000) acc - old + old.copy(count = old.count + 1, lastAt = now) else acc
        }
        // The list is saved after every room envelope.
        save("partners", ListSerializer(RecentPlayer.serializer()), partners)
        voice.onPlayers(players)
    }

    /** Adds the lobby to the history and remembers a node that is not built in. */
    private fun remember(lobby: Lobby, wasHost: Boolean) {
        val now = System.currentTimeMillis()
        // Records match on name and password; a match has its count raised and moves to the front.
        val old = _state.value.history.find { it.lobby.name == lobby.name && it.lobby.password == lobby.password }
        // Joining the same lobby a third time turns count 2 into 3; isPublic and description are
        // cleared so the record keeps only the joining details, and wasHost stays true once it has
        // been true.
        val record = LobbyRecord(lobby.copy(isPublic = false, description = ""), (old?.count ?: 0) + 1, now, wasHost || old?.wasHost == true)
        val history = listOf(record) + _state.value.history.filter { it !== old }
        save("history", ListSerializer(LobbyRecord.serializer()), history)
        // firstUse is written only once, on the first lobby joined.
        if (prefs.getLong("firstUse", 0L) == 0L) prefs.edit().putLong("firstUse", now).apply()
        val s = _state.value.settings
        val node = lobby.serverNode
        // A node that is neither built in nor already saved is added to customNodes, so a node
        // given for one join can be picked later.
        if (node != null && BuiltinNodes.none { it.addr == node } && node !in s.customNodes) {
            updateSettings(s.copy(customNodes = s.customNodes + node))
        }
        _state.update { it.copy(history = history, stats = stats(history)) }
    }

    /** Every 4 seconds: latency, loss and route type for each other player's virtual IP. */
    private suspend fun probePlayers() {
        // The loop ends when probeJob is cancelled, because the cancellation interrupts delay.
        while (scope.isActive) {
            val u = _state.value
            // Only other players with a virtual IP are probed; the maps are rebuilt each round, so
            // players who have left drop out of them.
            val results = u.players.filter { it.id != u.playerId && !it.virtualIp.isNullOrBlank() }.associate { p ->
                val samples = List(4) { probeLatency(p.virtualIp!!) }
                val ok = samples.filterNotNull()
                // Latency is the mean of the answered samples, or -1 when none answered, and loss
                // is the share of unanswered samples. For example, three answers of 20, 30 and 40
                // give 30 ms and 25 percent loss.
                p.id to Triple(if (ok.isEmpty()) -1L else ok.sum() / ok.size, (samples.size - ok.size) * 100 / samples.size, EasyTierNode.connType(p.virtualIp!!))
            }
            // Players whose route type is null are left out of playerConnTypes.
            _state.update {
                it.copy(
                    playerLatencies = results.mapValues { r -> r.value.first },
                    playerLossRates = results.mapValues { r -> r.value.second },
                    playerConnTypes = results.mapNotNull { r -> r.value.third?.let { t -> r.key to t } }.toMap(),
                )
            }
            // The four-second pause starts only after a whole round of probes has finished.
            delay(4_000)
        }
    }

    /** Loads the public lobby list over a short signaling connection of its own. */
    fun fetchPublicLobbies() {
        // null means the list is loading; an empty list means there are no lobbies or the
        // connection failed.
        _state.update { it.copy(publicLobbies = null) }
        scope.launch {
            var client: SignalingClient? = null
            // client is a nullable var so the callback, which is built before the assignment, can
            // close the connection once the lobbies arrive.
            client = SignalingClient(_state.value.settings.signalingServer, { env ->
                if (env.type == "lobbies") {
                    _state.update { it.copy(publicLobbies = env.lobbies.orEmpty()) }
                    client?.close()
                }
            })
            // An exception from connectBlocking counts as a failed connect.
            if (runCatching { client.connectBlocking(10, TimeUnit.SECONDS) }.getOrDefault(false)) {
                client.send(SignalingEnvelope(type = "list-lobbies"))
            } else {
                _state.update { it.copy(publicLobbies = emptyList()) }
            }
        }
    }

    // ── lobby members and host tools ───────────────────────────────────

    fun setPlayerMuted(playerId: String, muted: Boolean) = send(SignalingEnvelope(type = "mute", targetId = playerId, muted = muted))

    /**
     * These host actions only send requests; local state changes only when the server reports the
     * result in an envelope.
     */
    fun transferHost(playerId: String) = send(SignalingEnvelope(type = "transfer-host", targetId = playerId))

    fun kickPlayer(playerId: String) = send(SignalingEnvelope(type = "kick", targetId = playerId))

    fun setLobbyOptions(maxPlayers: Int?, isPublic: Boolean, description: String, password: String?) = send(
        SignalingEnvelope(type = "lobby-options", maxPlayers = maxPlayers, isPublic = isPublic, description = description, password = password),
    )

    /**
     * The request carries this player's name from settings.
     */
    fun requestRemoteControl(playerId: String, playerName: String) =
        send(SignalingEnvelope(type = "remote-control-request", to = playerId, name = _state.value.settings.name))

    /** Answers the pending request; accepting lets the requester control this device. */
    fun answerRemoteControl(accept: Boolean) {
        // Nothing happens when no request is pending.
        val (id, _) = _state.value.remoteControlRequest ?: return
        send(SignalingEnvelope(type = "remote-control-reply", to = id, status = if (accept) "accept" else "decline"))
        // Declining leaves any current controller in place.
        _state.update { it.copy(remoteControlRequest = null, remoteControlActiveBy = if (accept) id else it.remoteControlActiveBy) }
    }

    // ── chat ───────────────────────────────────────────────────────────

    /** Sends a chat line to the lobby; false when not in a lobby or muted by the host. */
    fun sendChat(text: String, replyTo: ChatMessage? = null): Boolean {
        val u = _state.value
        // There is no player id before the joined reply, so chat fails until then; blank text is
        // also refused.
        val me = u.playerId ?: return false
        if (text.isBlank() || me in u.mutedPlayers) return false
        // The sender name prefers the name the lobby shows for this player over the one in
        // settings; a reply preview quotes at most the first 40 characters, or [Image] for an
        // image message.
        val msg = ChatMessage(
            id = UUID.randomUUID().toString(), senderId = me,
            senderName = u.players.find { it.id == me }?.name ?: u.settings.name, content = text,
            timestamp = now(), replyToId = replyTo?.id,
            replyPreview = replyTo?.let { "${it.senderName}: ${if (it.type == "image") "[Image]" else it.content.take(40)}" },
        )
        // The message is shown locally at once instead of waiting for the server to echo it.
        _state.update { it.copy(chatMessages = it.chatMessages + msg) }
        send(SignalingEnvelope(type = "chat", chat = msg))
        return true
    }

    /**
     * Removes the message only from this device's list; nothing is sent.
     */
    fun deleteChat(id: String) = _state.update { s -> s.copy(chatMessages = s.chatMessages.filterNot { it.id == id }) }

    fun recallChat(id: String): RecallChatResult {
        val u = _state.value
        val msg = u.chatMessages.find { it.id == id }
        // Unavailable covers a message that is missing, already recalled or sent by another
        // player.
        if (msg == null || msg.recalled || msg.senderId != u.playerId) return RecallChatResult.Unavailable
        // For example, a message sent at 0 can still be recalled at 120,000, but at 120,001 the
        // result is Expired.
        if (now() - msg.timestamp > RECALL_WINDOW_MS) return RecallChatResult.Expired
        send(SignalingEnvelope(type = "recall", targetId = id))
        _state.update { s -> s.copy(chatMessages = s.chatMessages.map { if (it.id == id) it.copy(recalled = true) else it }) }
        return RecallChatResult.Success
    }

    fun saveChatImageToGallery(imageBase64: String?, onResult: (Boolean) -> Unit) {
        // A null payload, invalid Base64 or bytes that are not an image all report false without
        // starting a save.
        val bmp = imageBase64?.let { runCatching { Base64.decode(it, Base64.DEFAULT) }.getOrNull() }
            ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        if (bmp == null) onResult(false) else saveBitmapToGallery(bmp, onResult)
    }

    /** Saves a PNG into Pictures/MCTier; [onResult] runs on the main thread. */
    fun saveBitmapToGallery(bitmap: Bitmap, onResult: (Boolean) -> Unit) {
        scope.launch {
            val name = "MCTier_${System.currentTimeMillis()}.png"
            val ok = runCatching {
                // From Android 10 the image goes through MediaStore with a relative path; earlier
                // versions write straight into the public Pictures folder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val values = ContentValues().apply {
                        put(MediaStore.Images.Media.DISPLAY_NAME, name)
                        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                        put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/MCTier")
                    }
                    // A null uri or stream throws through !!, and runCatching turns that into
                    // false.
                    val uri = appContext.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
                    // The Boolean that compress returns becomes the result.
                    appContext.contentResolver.openOutputStream(uri)!!.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                } else {
                    @Suppress("DEPRECATION")
                    val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MCTier").apply { mkdirs() }
                    File(dir, name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
            }.getOrDefault(false)
            // onResult always runs on the main thread, for a failure as well as a success.
            main.post { onResult(ok) }
        }
    }

    // ── room tools ─────────────────────────────────────────────────────

    fun addTodo(text: String) = _state.update { it.copy(todos = it.todos + TodoItem(System.nanoTime(), text)) }

    fun toggleTodo(id: Long) = _state.update { s -> s.copy(todos = s.todos.map { if (it.id == id) it.copy(done = !it.done) else it }) }

    fun removeTodo(id: Long) = _state.update { s -> s.copy(todos = s.todos.filterNot { it.id == id }) }

    fun clearDoneTodos() = _state.update { s -> s.copy(todos = s.todos.filterNot { it.done }) }

    fun startCountdown(totalSeconds: Int) {
        // Starting a countdown again cancels the one that is running.
        countdownJob?.cancel()
        // For example, 60 seconds started at 1,000,000 ends at 1,060,000.
        val end = System.currentTimeMillis() + totalSeconds * 1000L
        _state.update { it.copy(countdownEndsAt = end) }
        countdownJob = scope.launch {
            delay(totalSeconds * 1000L)
            // The countdown is cleared only if the end time is still this timer's, so an older job
            // that was not cancelled in time cannot clear a newer countdown.
            _state.update { if (it.countdownEndsAt == end) it.copy(countdownEndsAt = null) else it }
        }
    }

    fun stopCountdown() {
        // Cancelling first stops the job from clearing the countdown later.
        countdownJob?.cancel()
        _state.update { it.copy(countdownEndsAt = null) }
    }

    // ── voice, screen sharing and file shares ──────────────────────────

    fun toggleMic() = voice.toggleMic()

    /**
     * The voice and sharing calls below pass straight to their parts and do not change state here.
     */
    fun setPlayerVolume(playerId: String, volume: Float) = voice.setVolume(playerId, volume)

    fun reconnectPlayerVoice(playerId: String) = voice.reconnect(playerId)

    fun setMyVoiceGroup(group: Int) = voice.setGroup(group)

    /** The capture permission's result starts this player's share. */
    fun startScreenCapture(resultData: Intent, password: String?) = screen.startSharing(resultData, password)

    fun stopScreenCapture() = screen.stopSharing()

    fun startViewingScreen(info: ScreenShareInfo, password: String?) = screen.startViewing(info, password)

    fun refreshShares() = files.refresh()

    fun downloadFile(context: Context, entry: RemoteShareEntry, filePath: String, fileName: String, password: String, onError: (Throwable) -> Unit) =
        files.download(context, entry, filePath, fileName, password, onError)

    fun cancelFileDownload(entry: RemoteShareEntry, file: RemoteFileInfo) = files.cancel(entry, file)
}
