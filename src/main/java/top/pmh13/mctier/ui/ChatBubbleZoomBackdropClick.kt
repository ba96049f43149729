package top.pmh13.mctier.ui

import androidx.compose.runtime.MutableState

/**
 * A tap beside the zoomed image: like ChatBubbleZoomDismiss, it only resets showZoom to false.
 */
internal class ChatBubbleZoomBackdropClick(private val showZoom: MutableState<Boolean>) : () -> Unit {
    /**
     * The dialog leaves composition, so its zoom and pan reset.
     */
    override fun invoke() {
        showZoom.value = false
    }
}
