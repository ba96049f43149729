/*
 * When the effect leaves composition, it marks the repository as no longer being in the chat room.
 */
package top.pmh13.mctier.ui

import androidx.compose.runtime.DisposableEffectResult

import top.pmh13.mctier.MctierRepository

class ChatTabDisposeEffect(private val repository: MctierRepository) : DisposableEffectResult {
    override fun dispose() {
        repository.inChatRoom = false
    }
}
