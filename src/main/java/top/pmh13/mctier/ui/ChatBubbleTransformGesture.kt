/*
 * Applies a pinch-and-drag gesture to the zoomed image's shared scale and offset states; the
 * rotation value is accepted but ignored.
 */
package top.pmh13.mctier.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class ChatBubbleTransformGesture(
    private val scale: MutableState<Float>,
    private val offsetX: MutableState<Float>,
    private val offsetY: MutableState<Float>,
) : (Float, Offset, Float) -> Unit {
    override fun invoke(zoomChange: Float, panChange: Offset, rotationChange: Float) {
        // Zoom multiplies the current scale and is clamped to 1–5, so 4 × 1.5 = 6 becomes 5.
        scale.value = (scale.value * zoomChange).coerceIn(1f, 5f)
        offsetX.value += panChange.x
        offsetY.value += panChange.y
    }
}
