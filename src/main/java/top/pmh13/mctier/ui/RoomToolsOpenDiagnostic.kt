/*
 * Adapter that forwards a no-argument call to the supplied diagnostic callback.
 */
package top.pmh13.mctier.ui

internal class RoomToolsOpenDiagnostic(private val onOpenDiagnostic: () -> Unit) : () -> Unit {
    override fun invoke() = onOpenDiagnostic()
}
