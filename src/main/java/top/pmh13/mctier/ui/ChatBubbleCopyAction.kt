/*
 * Copies a chat message's text to the clipboard, confirms with a short toast, then sets
 * showActions to false to close the bubble's action menu.
 */
package top.pmh13.mctier.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import top.pmh13.mctier.data.ChatMessage

internal class ChatBubbleCopyAction(
    private val clipboard: ClipboardManager,
    private val message: ChatMessage,
    private val context: Context,
    private val showActions: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // For type "image" a fixed label is copied instead of any image data; every other type is
        // passed through visibleChatContent first.
        clipboard.setText(
            AnnotatedString(
                if (message.type == "image") L("[图片]", "[Image]") else visibleChatContent(message.content),
            ),
        )
        Toast.makeText(context, L("消息已复制", "Message copied"), Toast.LENGTH_SHORT).show()
        showActions.value = false
    }
}
