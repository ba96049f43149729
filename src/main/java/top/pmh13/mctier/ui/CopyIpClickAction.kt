/*
 * Copies the stored IP string to the Compose clipboard and confirms with a short toast; it runs as
 * a no-argument click handler.
 */
package top.pmh13.mctier.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

/** "IP" 行点击 · 复制 IP 并提示. */
internal class CopyIpClickAction(
  val clipboard: ClipboardManager,
  val ipCopy: String,
  val context: Context
) : () -> Unit {
  override fun invoke() {
    clipboard.setText(AnnotatedString(ipCopy))
    Toast.makeText(context, L("已复制", "Copied"), Toast.LENGTH_SHORT).show()
  }
}
