/*
 * Builds a chat line from the name in settings, the rolled number and the current side count, then
 * sends it through the repository.
 */
package top.pmh13.mctier.ui

import androidx.compose.runtime.MutableIntState
import top.pmh13.mctier.MctierRepository
import top.pmh13.mctier.MctierUiState

/** Roll callback that posts the result to chat. */
internal class RoomToolsSendRollChat(
    private val repository: MctierRepository,
    private val state: MctierUiState,
    private val diceSides: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(r: Int) {
        // With r = 4 and 6 sides, the message ends in "4 点（d6）".
        repository.sendChat("🎲 ${state.settings.name} 掷出了 $r 点（d${diceSides.intValue}）")
    }
}
