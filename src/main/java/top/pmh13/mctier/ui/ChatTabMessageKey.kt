/*
 * Uses a message's id as its list item key.
 */
package top.pmh13.mctier.ui

import top.pmh13.mctier.data.ChatMessage

internal object ChatTabMessageKey : (ChatMessage) -> Any {
    override fun invoke(it: ChatMessage) = it.id
}
