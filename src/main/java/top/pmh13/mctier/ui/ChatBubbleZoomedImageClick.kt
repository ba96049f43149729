package top.pmh13.mctier.ui

/**
 * Second do-nothing callback, identical in behaviour to ChatBubbleNoOpA.
 */
internal object ChatBubbleNoOpB : () -> Unit {
    override fun invoke() = Unit
}
