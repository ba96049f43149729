/*
 * Handles a tap on a quoted reply by forwarding the message to jumpToReply, along with the UI
 * state, context, coroutine scope, highlightedMessageId holder and LazyListState captured when
 * this action was built.
 */
package top.pmh13.mctier.ui

import android.content.Context

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import top.pmh13.mctier.MctierUiState
import top.pmh13.mctier.data.ChatMessage

internal class ChatTabJumpToReplyAction(
    private val state: MctierUiState,
    private val context: Context,
    private val chatScope: CoroutineScope,
    private val highlightedMessageId: MutableState<String?>,
    private val listState: LazyListState,
) : (ChatMessage) -> Unit {
    override fun invoke(message: ChatMessage) {
        jumpToReply(
            state = state,
            context = context,
            scope = chatScope,
            highlightedMessageId = highlightedMessageId,
            listState = listState,
            message = message,
        )
    }
}
