/*
 * Callback that reports a gallery save result as a long toast. It names the Pictures/MCTier folder
 * when the flag is true and shows a short failure message when it is false.
 */
package top.pmh13.mctier.ui

import android.content.Context
import android.widget.Toast

internal class SaveQrResultToast(
    private val ctx: Context,
) : (Boolean) -> Unit {

    override fun invoke(ok: Boolean) {
        Toast.makeText(
            ctx,
            L(
                if (ok) {
                    "二维码海报已保存到相册 Pictures/MCTier"
                } else {
                    "保存失败"
                },
                if (ok) {
                    "QR poster saved to Pictures/MCTier"
                } else {
                    "Save failed"
                },
            ),
            Toast.LENGTH_LONG,
        ).show()
    }
}
