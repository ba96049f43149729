/*
 * Closes the zoomed image view by setting showZoom to false.
 */
package top.pmh13.mctier.ui

import androidx.compose.runtime.MutableState

internal class ChatBubbleZoomDismiss(private val showZoom: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showZoom.value = false
    }
}
