/*
 * Stores the chosen message in the shared replyTo state, replacing any earlier choice.
 */
package top.pmh13.mctier.ui

import androidx.compose.runtime.MutableState

import top.pmh13.mctier.data.ChatMessage

internal class ChatTabReplyAction(private val replyTo: MutableState<ChatMessage?>) : (ChatMessage) -> Unit {
    override fun invoke(message: ChatMessage) {
        replyTo.value = message
    }
}
