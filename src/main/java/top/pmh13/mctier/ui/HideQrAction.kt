/*
 * Click handler that hides the QR view by clearing the shared flag.
 */
package top.pmh13.mctier.ui

import androidx.compose.runtime.MutableState

internal class HideQrAction(
    private val showQrDelegate: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        showQrDelegate.value = false
    }
}
