/*
 * Adapter that forwards a no-argument call to the supplied HUD toggle callback.
 */
package top.pmh13.mctier.ui

internal class RoomToolsToggleHud(private val onToggleHud: () -> Unit) : () -> Unit {
    override fun invoke() = onToggleHud()
}
