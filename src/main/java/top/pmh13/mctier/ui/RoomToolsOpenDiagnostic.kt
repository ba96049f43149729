package top.pmh13.mctier.ui

/**
 * Wraps the diagnostic callback as a reusable click handler.
 */
private class RoomToolsOpenDiagnostic(private val onOpenDiagnostic: () -> Unit) : () -> Unit {
    override fun invoke() = onOpenDiagnostic()
}
