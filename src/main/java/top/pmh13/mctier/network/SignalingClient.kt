/*
 * Wraps a WebSocket that carries the lobby's signaling messages as JSON. Each incoming text frame
 * is decoded to a SignalingEnvelope and handed to onEnvelope, and send encodes one envelope per
 * frame. A close reaches onClosed, while open and error events are ignored.
 */
package top.pmh13.mctier.network

import java.net.URI
import kotlinx.serialization.json.Json
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import top.pmh13.mctier.data.SignalingEnvelope

/**
 * Unknown keys are skipped when decoding, and null fields are left out when encoding.
 */
val SignalingJson = Json { ignoreUnknownKeys = true; explicitNulls = false }

/** The lobby's signaling connection: one [SignalingEnvelope] as JSON per WebSocket text frame. */
class SignalingClient(
    url: String,
    private val onEnvelope: (SignalingEnvelope) -> Unit,
    private val onClosed: () -> Unit = {},
) : WebSocketClient(URI(url)) {
    override fun onOpen(handshake: ServerHandshake) = Unit

    override fun onMessage(message: String) {
        // A frame that fails to decode is dropped and never reaches onEnvelope.
        runCatching { SignalingJson.decodeFromString<SignalingEnvelope>(message) }.getOrNull()?.let(onEnvelope)
    }

    override fun onClose(code: Int, reason: String?, remote: Boolean) = onClosed()

    override fun onError(ex: Exception) = Unit

    fun send(envelope: SignalingEnvelope) {
        // Nothing is sent while the socket is not open, and the envelope is not queued.
        if (isOpen) send(SignalingJson.encodeToString(SignalingEnvelope.serializer(), envelope))
    }
}
