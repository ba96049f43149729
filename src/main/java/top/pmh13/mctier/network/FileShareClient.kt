package top.pmh13.mctier.network

import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import top.pmh13.mctier.MctierUiState
import top.pmh13.mctier.data.FileSharePort
import top.pmh13.mctier.data.RemoteFileInfo
import top.pmh13.mctier.data.RemoteShareEntry
import top.pmh13.mctier.data.SignalingEnvelope
import top.pmh13.mctier.ui.L

/** Header that carries a share's password on every request. */
const val SharePasswordHeader = "X-Share-Password"

/**
 * Other members' file shares: "share-list-request" asks the lobby, each sharing member answers
 * "share-list" to the asker. A share is served by its owner over HTTP on ownerIp:[FileSharePort]:
 * GET /list?share=ID&path=P gives a JSON List<RemoteFileInfo>, GET /file?share=ID&path=P the bytes;
 * a wrong password gives 403.
 */
class FileShareClient(
    private val context: Context,
    private val state: MutableStateFlow<MctierUiState>,
    private val send: (SignalingEnvelope) -> Unit,
    private val scope: CoroutineScope,
) {
    /**
     * onError callbacks are posted here, so callers may touch UI in them.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Keyed "shareId|path", the same key used in fileDownloads and by cancel. There is at most one
     * job per key.
     */
    private val jobs = ConcurrentHashMap<String, Job>()
    /**
     * Kept so that stop can disconnect from another thread. Cancelling alone does not end a
     * blocking read.
     */
    private val conns = ConcurrentHashMap<String, HttpURLConnection>()

    fun handle(env: SignalingEnvelope) {
        // An envelope without a sender is dropped before its type is looked at.
        val owner = env.from ?: return
        if (env.type != "share-list") return
        state.update { s ->
            // the answer replaces that owner's entries; entries of players who left go too
            val kept = s.remoteShares.filter { it.ownerId != owner && s.players.any { p -> p.id == it.ownerId } }
            s.copy(remoteShares = kept + env.shares.orEmpty())
        }
    }

    fun reset() {
        // stop only cancels. Each job's finally removes its own key, which the concurrent map
        // allows during this iteration.
        jobs.keys.forEach(::stop)
        state.update { it.copy(remoteShares = emptyList(), fileDownloads = emptyMap()) }
    }

    fun refresh() {
        // The list is cleared first, so only answers to this request show.
        state.update { it.copy(remoteShares = emptyList()) }
        send(SignalingEnvelope(type = "share-list-request"))
    }

    private fun open(entry: RemoteShareEntry, what: String, path: String, password: String): HttpURLConnection {
        // Both values are form-encoded, so a path such as "a b/c" is sent as "a+b%2Fc".
        val q = "share=${URLEncoder.encode(entry.shareId, "UTF-8")}&path=${URLEncoder.encode(path, "UTF-8")}"
        val conn = URL("http://${entry.ownerIp}:$FileSharePort/$what?$q").openConnection() as HttpURLConnection
        conn.connectTimeout = 5_000
        conn.readTimeout = 15_000
        conn.setRequestProperty(SharePasswordHeader, password)
        // Reading responseCode performs the request and blocks, so open must run off the main
        // thread.
        val code = conn.responseCode
        if (code == 200) return conn
        // Any status but 200 closes the connection and throws. 403 gets its own message.
        conn.disconnect()
        throw IOException(if (code == 403) L("密码错误", "Wrong password") else "HTTP $code")
    }

    /** The folder [path] ("" is the share's root) of a share. */
    suspend fun list(entry: RemoteShareEntry, path: String, password: String): List<RemoteFileInfo> = withContext(Dispatchers.IO) {
        // The whole body is read before disconnecting, even when reading fails.
        val text = open(entry, "list", path, password).run { try { inputStream.bufferedReader().readText() } finally { disconnect() } }
        SignalingJson.decodeFromString(ListSerializer(RemoteFileInfo.serializer()), text)
    }

    /**
     * Streams a file into the app's downloads folder, with its progress in state.fileDownloads;
     * [onError] runs on the main thread. The bytes go to a ".part" file beside it that replaces the
     * file only once complete, so a failed or cancelled download leaves an earlier copy as it was.
     */
    fun download(context: Context, entry: RemoteShareEntry, filePath: String, fileName: String, password: String, onError: (Throwable) -> Unit) {
        val key = "${entry.shareId}|$filePath"
        // A second request for the same file while it is running is ignored.
        if (jobs.containsKey(key)) return
        // Falls back to internal storage when external storage is unavailable and the call returns
        // null.
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: File(context.filesDir, "downloads")
        // Only the last path segment of fileName is kept: "sub/x.zip" is saved as "x.zip" in dir.
        val out = File(dir.apply { mkdirs() }, File(fileName).name)
        val part = File(out.path + ".part")
        // -1 means progress is unknown, before the response and whenever there is no length.
        state.update { it.copy(fileDownloads = it.fileDownloads + (key to -1)) }
        // Started lazily so that jobs[key] is set before the body runs. Otherwise an early finally
        // could remove the key first and leave a stale job that blocks new downloads.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            var done = false
            try {
                val conn = open(entry, "file", filePath, password).also { conns[key] = it }
                // Catches a cancel that arrived while connecting.
                ensureActive()
                // -1 when the server sends no Content-Length.
                val total = conn.contentLengthLong
                conn.inputStream.use { input ->
                    part.outputStream().use { o ->
                        val buf = ByteArray(64 * 1024)
                        var got = 0L
                        var last = -1
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            ensureActive()
                            o.write(buf, 0, n)
                            got += n
                            // Example: total 1,000,000 and got 65,536 give 6. State is updated
                            // only when the percentage changes, so at most about 101 times.
                            val pct = if (total > 0) (got * 100 / total).toInt() else -1
                            if (pct != last) {
                                last = pct
                                state.update { it.copy(fileDownloads = it.fileDownloads + (key to pct)) }
                            }
                        }
                    }
                }
                // If the rename fails, done stays false and the part file is removed.
                done = part.renameTo(out)
            } catch (e: Exception) {
                // After a cancel, isActive is false, so a user's cancel reports no error.
                if (isActive) main.post { onError(e) }
            } finally {
                if (!done) part.delete()
                conns.remove(key)?.disconnect()
                jobs.remove(key)
                state.update { it.copy(fileDownloads = it.fileDownloads - key) }
            }
        }
        jobs[key] = job
        job.start()
    }

    /**
     * file.path must be the same filePath that was given to download, or the key won't match.
     */
    fun cancel(entry: RemoteShareEntry, file: RemoteFileInfo) = stop("${entry.shareId}|${file.path}")

    // closing the connection too wakes a read that waits on a stalled peer
    private fun stop(key: String) {
        jobs[key]?.cancel()
        conns[key]?.disconnect()
    }
}
