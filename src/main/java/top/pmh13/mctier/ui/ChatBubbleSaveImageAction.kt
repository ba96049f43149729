/*
 * Asks the repository to save an image message's base64 data to the gallery, passing a
 * ChatBubbleSaveResultToast built on the same context as its result callback.
 */
package top.pmh13.mctier.ui

import android.content.Context

import top.pmh13.mctier.MctierRepository
import top.pmh13.mctier.data.ChatMessage

internal class ChatBubbleSaveImageAction(
    private val repository: MctierRepository,
    private val message: ChatMessage,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        repository.saveChatImageToGallery(
            message.imageBase64,
            ChatBubbleSaveResultToast(context),
        )
    }
}
