/*
 * Callback that asks the repository to view one share, sending the typed password, or null when it
 * is blank, e.g. "  " gives null.
 */
package top.pmh13.mctier.ui

import androidx.compose.runtime.MutableState

import top.pmh13.mctier.MctierRepository
import top.pmh13.mctier.data.ScreenShareInfo

internal class StartViewingAction(
    private val repository: MctierRepository,
    private val info: ScreenShareInfo,
    private val pwd: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        repository.startViewingScreen(
            info,
            pwd.value.takeIf(String::isNotBlank)
        )
    }
}
