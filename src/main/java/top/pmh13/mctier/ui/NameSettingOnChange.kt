/*
 * Builds the player name handler, which removes all whitespace and saves the result through the
 * repository only if it has at most eight characters.
 */
package top.pmh13.mctier.ui

import androidx.compose.runtime.Composable
import top.pmh13.mctier.MctierRepository
import top.pmh13.mctier.MctierUiState

@Composable
internal fun NameSettingOnChange(repository: MctierRepository, state: MctierUiState): (String) -> Unit {
    return {
        // Example: "Ab c" becomes "Abc", which has length 3 and is saved. Nine non-space
        // characters fail the check, so the settings stay unchanged.
        val clean = it.replace(Regex("\\s+"), "")
        if (clean.length <= 8) {
            repository.updateSettings(state.settings.copy(name = clean))
        }
    }
}
