/*
 * Renders text as a QR code bitmap with ZXing and places such a bitmap on a larger white poster.
 * Every poster measurement derives from the QR width through one padding unit. The header band,
 * the QR, the lobby name and the password line therefore scale together with the code's size.
 */
package top.pmh13.mctier.network

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import top.pmh13.mctier.ui.L

/** QR codes for lobby invites and the poster saved to the gallery. */
object QrUtil {
    fun qrBitmap(text: String, size: Int): Bitmap {
        // Margin 1 keeps a one-module quiet zone; UTF-8 lets non-ASCII lobby names encode.
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1, EncodeHintType.CHARACTER_SET to "UTF-8"))
        // Row-major fill: index i maps to x = i % width, y = i / width, matching the pixel order
        // createBitmap expects.
        val px = IntArray(m.width * m.height) { if (m[it % m.width, it / m.width]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(px, m.width, m.height, Bitmap.Config.ARGB_8888)
    }

    /** Accent header band with the app name, the QR below it, then the lobby name and password. */
    fun buildPoster(qr: Bitmap, lobbyName: String, password: String, accentArgb: Int): Bitmap {
        // With a 400 px QR: pad 50, width 500, band 100, height 100 + 50 + 400 + 200 = 750.
        val pad = qr.width / 8
        val w = qr.width + pad * 2
        val band = pad * 2
        val h = band + pad + qr.height + pad * 4
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        c.drawColor(Color.WHITE)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accentArgb }
        c.drawRect(0f, 0f, w.toFloat(), band.toFloat(), p)
        p.apply { color = Color.WHITE; textSize = pad * 0.9f; textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD }
        // The baseline at 65% of the band puts the bold title roughly centred vertically in it.
        c.drawText("MCTier", w / 2f, band * 0.65f, p)
        c.drawBitmap(qr, pad.toFloat(), (band + pad).toFloat(), null)
        // With pad 50, the name's baseline sits at 625 and the password's at 685, leaving 65 px
        // below.
        val y = band + pad + qr.height + pad * 1.5f
        p.apply { color = Color.BLACK; textSize = pad * 0.8f }
        c.drawText(lobbyName, w / 2f, y, p)
        p.apply { color = Color.DKGRAY; textSize = pad * 0.6f; typeface = Typeface.DEFAULT }
        c.drawText(L("密码：", "Password: ") + password, w / 2f, y + pad * 1.2f, p)
        return out
    }
}
