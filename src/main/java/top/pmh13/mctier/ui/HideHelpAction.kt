/*
 * Click handler that hides the help view by setting the shared help flag to false.
 */
package top.pmh13.mctier.ui

import androidx.compose.runtime.MutableState

internal class HideHelpAction(
    private val showHelpDelegate: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        showHelpDelegate.value = false
    }
}
