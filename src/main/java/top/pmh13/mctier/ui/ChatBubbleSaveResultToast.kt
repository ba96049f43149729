/*
 * Shows a short toast for a gallery save result: a saved-to-Pictures/MCTier message when ok is
 * true, a failure message otherwise.
 */
package top.pmh13.mctier.ui

import android.content.Context
import android.widget.Toast

internal class ChatBubbleSaveResultToast(private val context: Context) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        Toast.makeText(
            context,
            if (ok) L("已保存到相册 Pictures/MCTier", "Saved to Pictures/MCTier")
            else L("保存失败", "Save failed"),
            Toast.LENGTH_SHORT,
        ).show()
    }
}
