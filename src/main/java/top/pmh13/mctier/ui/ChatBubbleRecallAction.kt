/*
 * Recalls a chat message: it first closes the bubble's action menu by setting showActions to
 * false, then passes the repository, message and context to recallMessage.
 */
package top.pmh13.mctier.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import top.pmh13.mctier.MctierRepository
import top.pmh13.mctier.data.ChatMessage

internal class ChatBubbleRecallAction(
    private val showActions: MutableState<Boolean>,
    private val repository: MctierRepository,
    private val message: ChatMessage,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        showActions.value = false
        recallMessage(repository, message, context)
    }
}
