/*
 * Switch callback that saves invertedD as the opposite of the switch value, so a checked switch
 * means not inverted, copying the other fields from the captured state.
 */
package top.pmh13.mctier.ui

import top.pmh13.mctier.MctierRepository
import top.pmh13.mctier.MctierUiState

internal class InvertedDSettingAction(
    private val repository: MctierRepository,
    private val state: MctierUiState,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        repository.updateSettings(state.settings.copy(invertedD = !it))
    }
}
