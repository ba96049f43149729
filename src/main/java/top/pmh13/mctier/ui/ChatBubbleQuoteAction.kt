/*
 * Closes the bubble's action menu, then hands the message to the onQuote callback supplied by the
 * caller.
 */
package top.pmh13.mctier.ui

import androidx.compose.runtime.MutableState

import top.pmh13.mctier.data.ChatMessage

internal class ChatBubbleQuoteAction(
    private val onQuote: (ChatMessage) -> Unit,
    private val message: ChatMessage,
    private val showActions: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showActions.value = false
        onQuote(message)
    }
}
