/*
 * Adapter that forwards a no-argument call to the supplied quick-connect callback.
 */
package top.pmh13.mctier.ui

internal class RoomToolsOpenQuickConnect(private val onOpenQuickConnect: () -> Unit) : () -> Unit {
    override fun invoke() = onOpenQuickConnect()
}
