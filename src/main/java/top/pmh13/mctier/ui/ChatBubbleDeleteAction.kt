/*
 * Deletes one chat message through the repository by its id, after first closing the bubble's
 * action menu by setting showActions to false.
 */
package top.pmh13.mctier.ui

import androidx.compose.runtime.MutableState

import top.pmh13.mctier.MctierRepository
import top.pmh13.mctier.data.ChatMessage

internal class ChatBubbleDeleteAction(
    private val repository: MctierRepository,
    private val message: ChatMessage,
    private val showActions: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showActions.value = false
        repository.deleteChat(message.id)
    }
}
