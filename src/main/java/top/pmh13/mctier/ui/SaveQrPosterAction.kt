/*
 * Turns the current QR bitmap into a poster that carries the lobby name, password and an accent
 * colour. It then asks the repository to save the poster to the gallery.
 */
package top.pmh13.mctier.ui

import android.content.Context
import android.graphics.Bitmap

import top.pmh13.mctier.MctierRepository
import top.pmh13.mctier.data.Lobby
import top.pmh13.mctier.network.QrUtil

internal class SaveQrPosterAction(
    private val qrBitmap: Bitmap?,
    private val lobby: Lobby,
    private val accentArgb: Int,
    private val repository: MctierRepository,
    private val ctx: Context,
) : () -> Unit {

    override fun invoke() {
        // A null bitmap means no poster is built, nothing is saved and no toast appears.
        qrBitmap?.let { bmp ->
            val poster = QrUtil.buildPoster(
                bmp,
                lobby.name,
                lobby.password,
                accentArgb,
            )
            // The outcome comes back through SaveQrResultToast.
            repository.saveBitmapToGallery(poster, SaveQrResultToast(ctx))
        }
    }
}
