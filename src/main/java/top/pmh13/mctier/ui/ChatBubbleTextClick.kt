package top.pmh13.mctier.ui

/**
 * A tap on a bubble without an image does nothing; the long press opens its actions.
 */
internal object ChatBubbleTextClick : () -> Unit {
    /**
     * combinedClickable needs an onClick, so this no-op fills it.
     */
    override fun invoke() = Unit
}
