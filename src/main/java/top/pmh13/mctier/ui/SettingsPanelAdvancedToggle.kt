/*
 * Flips the shared Boolean state on each call, so two calls restore its starting value.
 */
package top.pmh13.mctier.ui

import androidx.compose.runtime.MutableState

internal class SettingsPanelAdvancedToggle(
    private val advancedOpenState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        advancedOpenState.value = !advancedOpenState.value
    }
}
