package top.pmh13.mctier.network

import android.graphics.Bitmap

// SCAFFOLD: owned by the lobby helper, to be replaced.
object QrUtil {
    fun buildPoster(qr: Bitmap, lobbyName: String, password: String, accentArgb: Int): Bitmap = qr
}
