// Stand-in for another player's desktop client (not served here) that shares one folder: it joins
// the lobby through the signaling server, answers share-list requests with that folder and serves
// it over HTTP on its virtual IP. chunkDelayMs paces the file bodies like a slow link.
package top.pmh13.mctier.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import easytier.EasyTierNode
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.builtins.ListSerializer
import top.pmh13.mctier.data.AppClientVersion
import top.pmh13.mctier.data.FileSharePort
import top.pmh13.mctier.data.RemoteFileInfo
import top.pmh13.mctier.data.RemoteShareEntry
import top.pmh13.mctier.data.SignalingEnvelope
import top.pmh13.mctier.network.SharePasswordHeader
import top.pmh13.mctier.network.SignalingClient
import top.pmh13.mctier.network.SignalingJson

class DesktopPeerStub(
    private val signalingUrl: String,
    private val lobbyName: String,
    private val lobbyPassword: String,
    private val folder: File,
    private val sharePassword: String? = null,
    private val chunkDelayMs: Long = 0,
) {
    private val instance = "desktop-" + System.nanoTime()
    private lateinit var signaling: SignalingClient
    private lateinit var http: HttpServer
    private lateinit var pool: ExecutorService
    lateinit var virtualIp: String
    var playerId: String? = null

    fun start() {
        virtualIp = EasyTierNode.start(EasyTierNode.Config(instance, lobbyName, lobbyPassword, "tcp://node.example:11010", 1380, emptyMap(), emptyMap()))
        pool = Executors.newCachedThreadPool()
        http = HttpServer.create(InetSocketAddress(virtualIp, FileSharePort), 0).apply {
            createContext("/") { ex -> ex.use { serve(it) } }
            executor = pool
            start()
        }
        signaling = SignalingClient(signalingUrl, ::onEnvelope)
        check(signaling.connectBlocking(10, TimeUnit.SECONDS))
        signaling.send(SignalingEnvelope(type = "join", lobbyName = lobbyName, password = lobbyPassword, name = "desktop", version = AppClientVersion, virtualIp = virtualIp))
    }

    fun stop() {
        runCatching { signaling.closeBlocking() }
        http.stop(0)
        pool.shutdownNow()
        EasyTierNode.stop(instance)
    }

    private fun onEnvelope(env: SignalingEnvelope) {
        when (env.type) {
            "joined" -> playerId = env.playerId
            "share-list-request" -> {
                val share = RemoteShareEntry("s-${folder.name}", playerId.orEmpty(), "desktop", virtualIp, folder.name, sharePassword != null)
                signaling.send(SignalingEnvelope(type = "share-list", to = env.from, shares = listOf(share)))
            }
        }
    }

    private fun serve(ex: HttpExchange) {
        val q = ex.requestURI.rawQuery.orEmpty().split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val path = q["path"].orEmpty()
        val file = File(folder, path)
        when {
            q["share"] != "s-${folder.name}" || ".." in path.split('/') || !file.exists() -> ex.sendResponseHeaders(404, -1)
            sharePassword != null && ex.requestHeaders.getFirst(SharePasswordHeader) != sharePassword -> ex.sendResponseHeaders(403, -1)
            ex.requestURI.path == "/list" && file.isDirectory -> {
                val items = file.listFiles().orEmpty().sortedBy { it.name }.map {
                    RemoteFileInfo(it.name, if (path.isEmpty()) it.name else "$path/${it.name}", it.isDirectory, if (it.isFile) it.length() else 0)
                }
                val body = SignalingJson.encodeToString(ListSerializer(RemoteFileInfo.serializer()), items).toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.write(body)
            }
            ex.requestURI.path == "/file" && file.isFile -> {
                ex.sendResponseHeaders(200, file.length())
                file.inputStream().use { input ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        ex.responseBody.write(buf, 0, n)
                        ex.responseBody.flush()
                        Thread.sleep(chunkDelayMs)
                    }
                }
            }
            else -> ex.sendResponseHeaders(404, -1)
        }
    }
}
