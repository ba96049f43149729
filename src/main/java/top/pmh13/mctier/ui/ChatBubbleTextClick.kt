package top.pmh13.mctier.ui

/**
 * Callback that does nothing, for handlers that must be supplied but have no action.
 */
internal object ChatBubbleNoOpA : () -> Unit {
    override fun invoke() = Unit
}
