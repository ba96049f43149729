package top.pmh13.mctier.ui

import androidx.compose.runtime.MutableState

/**
 * Same as ChatBubbleHideZoomA: dismissing only resets showZoom to false.
 */
internal class ChatBubbleHideZoomB(private val showZoom: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showZoom.value = false
    }
}
