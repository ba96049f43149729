/*
 * Adapter that forwards a no-argument call to the supplied worlds callback.
 */
package top.pmh13.mctier.ui

internal class RoomToolsOpenWorlds(private val onOpenWorlds: () -> Unit) : () -> Unit {
    override fun invoke() = onOpenWorlds()
}
