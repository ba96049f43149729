/*
 * Click handler that shows the help view by setting the shared help flag to true.
 */
package top.pmh13.mctier.ui

import androidx.compose.runtime.MutableState

internal class ShowHelpAction(
    private val showHelpDelegate: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        showHelpDelegate.value = true
    }
}
