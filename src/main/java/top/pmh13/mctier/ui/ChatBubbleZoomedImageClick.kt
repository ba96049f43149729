package top.pmh13.mctier.ui

/**
 * A tap on the zoomed image itself does nothing, so only a tap beside it closes the view.
 */
internal object ChatBubbleZoomedImageClick : () -> Unit {
    /**
     * This clickable takes the tap first, so the backdrop never receives it.
     */
    override fun invoke() = Unit
}
