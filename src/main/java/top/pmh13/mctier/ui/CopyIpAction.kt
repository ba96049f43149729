/*
 * Copies a fixed IP text to the clipboard and shows a short toast. The text is captured when the
 * action is built, not read at click time.
 */
package top.pmh13.mctier.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal class CopyIpAction(
    private val clipboard: ClipboardManager,
    private val ipText: String,
    private val ctx: Context,
) : () -> Unit {

    override fun invoke() {
        clipboard.setText(AnnotatedString(ipText))
        Toast.makeText(ctx, L("已复制", "Copied"), Toast.LENGTH_SHORT).show()
    }
}
